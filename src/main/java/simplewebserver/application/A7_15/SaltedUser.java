package simplewebserver.application.A7_15;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import simplewebserver.application.User;
import simplewebserver.application.UserTable;

/**
 * This class is used to store a password salt with the user name and password hash.
 */
public class SaltedUser extends User {
    /** The name of the column who stores the salt of the password */
    public static final String COL_SALT = "salt";
    /** A string containing all table field names */
    public static final String FIELDS = "username, password, salt";
    /** The salt for this user  */
    public final String salt;

    public SaltedUser(String username, String password, String salt) {
        super(username, password);
        this.salt = salt;
    }

    /** Add this user to the given user table.
      */
    @Override
    public boolean addTo(UserTable table) {
        assert table instanceof SaltedUserTable;
        try (Connection con = table.getConnection()) {
            PreparedStatement statement = con.prepareStatement(String.format(
                        "insert into %s (%s) values (?, ?, ?)",
                        table.name, FIELDS));
            statement.setString(1, name);
            statement.setString(2, password);
            statement.setString(3, salt);
            return statement.executeUpdate() == 1;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
