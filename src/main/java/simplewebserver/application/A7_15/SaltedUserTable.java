/*
 * Extends the user table with a salt column per user. init creates the table with username as
 * primary key, and find reads one row back as a SaltedUser, or null when the name is absent.
 */
package simplewebserver.application.A7_15;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import simplewebserver.application.UserTable;

public class SaltedUserTable extends UserTable {
    public SaltedUserTable(String tableName, SaltedUser... users) {
        super(tableName);
        // the given users are not added here
    }

    /** Overwrites base implementation - create the user table */
    @Override
    protected void init() throws Exception {
        // The password column holds 64 characters, the length of a full SHA-256 hex digest. The
        // salt column allows up to 128 characters.
        executeUpdate(new StringBuilder("create table ")
                      .append(name).append(" (")
                      .append("username").append(" varchar(64) NOT NULL, ")
                      .append("password").append(" char(64) NOT NULL, ")
                      .append(SaltedUser.COL_SALT).append(" varchar(128) NOT NULL, ")
                      .append("PRIMARY KEY (").append("username").append("))")
                      .toString());
    }

    @Override
    public SaltedUser find(String username) {
        try (Connection con = getConnection()) {
            PreparedStatement statement = con.prepareStatement(String.format(
                        "select %s from %s where %s = ?",
                        SaltedUser.FIELDS,
                        name,
                        "username"));
            statement.setString(1, username);
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                // Columns come back in FIELDS order, so indices 1 to 3 are username, password and
                // salt. The primary key means at most one row matches.
                return new SaltedUser(res.getString(1), res.getString(2), res.getString(3));
            }
            return null;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
