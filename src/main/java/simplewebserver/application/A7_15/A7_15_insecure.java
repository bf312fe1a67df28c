package simplewebserver.application.A7_15;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.A7_13.A7_13_insecure;
import simplewebserver.cookie.Cookie;

/**
 * This class demonstrates the OWASP Top Ten A7 issue using a user table that supports salted passwords.
 * Password hashes are salted using a static salt.
 */
public class A7_15_insecure extends A7_13_insecure {
    /** The salt to use when hashing passwords, used as readable example, replace with random bytes in your real application */
    private static final String SALT = "x3s1!dfc$l3kj";

    public A7_15_insecure(SimpleWebServer server) {
        super(server);
    }

    /** Initialize the users and corresponding user database */
    @Override
    protected void init() {
        // create two example users
        userDB = new SaltedUserTable("a7_15_insecure");
        try {
            new SaltedUser("user_15", getHash("test_15", getSalt()), getSalt()).addTo(userDB);
            new SaltedUser("admin", getHash("root", getSalt()), getSalt()).addTo(userDB);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A7_15/insecure");
    }

    /**
     * If `user` and `password` are submitted, hash the password with the user's salt and try a login,
     * otherwise print the login screen.
     */
    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
        if (params.containsKey("submit") && params.containsKey("user") && params.containsKey("password")) {
            SaltedUser user = ((SaltedUserTable) userDB).find(params.get("user"));
            if (user != null) {
                login(responseStream, params.get("user"), getHash(params.get("password"), user.salt));
            } else {
                login(responseStream, params.get("user"), "dummy");
            }
        } else {
            printLoginScreen(responseStream, false);
        }
    }

    /** Get a hash of the given String `password` using the given salt */
    protected String getHash(String password, String salt) throws NoSuchAlgorithmException {
        // use SHA-256 to strengthen the password
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        // add salt and apply digest
        digest.update(salt.getBytes());

        return new BigInteger(1, digest.digest(password.getBytes())).toString(16);
    }

    /**
     * Return the salt for use in this application - the same static salt for every user.
     */
    protected String getSalt() throws NoSuchAlgorithmException {
        return SALT;
    }
}
