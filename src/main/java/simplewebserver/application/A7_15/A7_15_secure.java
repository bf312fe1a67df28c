package simplewebserver.application.A7_15;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import simplewebserver.SimpleWebServer;

/**
 * This class demonstrates the OWASP Top Ten A7 issue using a user table that supports salted passwords.
 * Password hashes are salted using a random salt and hashed many times.
 */
public class A7_15_secure extends A7_15_insecure {
    /** Number of iterations the password is hashed in a row */
    private static final int HASH_ITERATIONS = 1000;

    public A7_15_secure(SimpleWebServer server) {
        super(server);
    }

    /** Initialize the users and corresponding user database */
    @Override
    protected void init() {
        userDB = new SaltedUserTable("a7_15_secure");
        SaltedUserTable userDB = (SaltedUserTable) this.userDB;
        // create two example users, each with its own salt
        try {
            String salt = getSalt();
            new SaltedUser("user_15", getHash("test_15", salt), salt).addTo(userDB);
            salt = getSalt();
            new SaltedUser("admin", getHash("root", salt), salt).addTo(userDB);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A7_15/secure");
    }

    /** Get a hash of the given String `password` using the given salt */
    @Override
    protected String getHash(String password, String salt) throws NoSuchAlgorithmException {
        // use SHA-256 to strengthen the password
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        digest.update(salt.getBytes());

        // repeatedly hash the salted password
        byte[] input = digest.digest(password.getBytes());
        for (int i = 0; i < HASH_ITERATIONS; i++) {
            digest.reset();
            input = digest.digest(input);
        }
        return new BigInteger(1, input).toString(16);
    }

    /**
     * Generate a new random salt.
     */
    @Override
    protected String getSalt() throws NoSuchAlgorithmException {
        byte[] salt = new byte[40];
        SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
        return new String(salt);
    }
}
