package simplewebserver.application.A7_14;

import java.math.BigInteger;
import java.security.MessageDigest;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.A7_13.A7_13_secure;
import simplewebserver.application.User;
import simplewebserver.application.UserTable;

/**
 * This class demonstrates the OWASP Top Ten A7 complete broken authentication
 * and session management - storing SHA-256 password hashes instead of a self implemented encryption.
 */
public class A7_14_secure extends A7_13_secure {
    public A7_14_secure(SimpleWebServer server) {
        super(server);
    }

    /** Create the user database */
    @Override
    protected void init() {
        // create two example users

        userDB = new UserTable("a7_14_secure",
                    new User("user_14", getHash("test_14")),
                    new User("admin", getHash("root")));
    }

    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A7_14/secure/");
    }

    /** Get the SHA-256 hash of the given String `text`. Overwrites super classes method to return sha256 instead of md5
    */
    @Override
    protected String getHash(String text) {
        try {
            byte[] sha256hash = new byte[40];
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] textBytes = text.getBytes();
            md.update(textBytes, 0, textBytes.length);
            sha256hash = md.digest();
            return new BigInteger(1, sha256hash).toString(16);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
