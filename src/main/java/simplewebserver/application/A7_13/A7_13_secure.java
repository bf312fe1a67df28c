/*
 * Reuses the inherited login flow but keeps MD5 hex digests in the user table instead of
 * clear-text passwords. init stores the digests, and doApplication hashes the submitted password
 * before login runs its query, so a digest is compared with a digest. The result page therefore
 * lists the stored digests, not the passwords.
 */
package simplewebserver.application.A7_13;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.User;
import simplewebserver.application.UserTable;
import simplewebserver.cookie.Cookie;

/**
 * This class demonstrates the OWASP Top Ten A7 issue, storing password hashes instead of clear text.
 */
public class A7_13_secure extends A7_13_insecure {

    /**
     * The superclass constructor calls init, so the override below builds the hashed table before
     * this constructor body runs.
     */
    public A7_13_secure(SimpleWebServer server) {
        super(server);
    }

    /** Create the user database */
    @Override
    protected void init() {
        // create two example users

        userDB = new UserTable("a7_13_secure",
            new User("user_13", getHash("test_13")),
                new User("admin", getHash("root")));
    }

    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A7_13/secure/");
    }

    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
        if (params.containsKey("submit") && params.containsKey("user") && params.containsKey("password")) {
            login(responseStream, params.get("user"), getHash(params.get("password")));
        } else {
            printLoginScreen(responseStream, false);
        }
    }

    /** Get the md5 hash of the given String `text` */
    protected String getHash(String text) {
        try {
            byte[] md5hash = new byte[40];
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] textBytes = text.getBytes();
            md.update(textBytes, 0, textBytes.length);
            md5hash = md.digest();
            // Signum 1 reads the digest as a non-negative number, and its hex form drops leading
            // zero digits. This stays consistent because stored and submitted values both pass
            // through this method.
            return new BigInteger(1, md5hash).toString(16);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
