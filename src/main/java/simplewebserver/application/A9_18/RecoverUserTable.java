/*
 * Creates and queries the table behind RecoverUser. init defines five columns, with username as
 * the primary key. Both lookups, by username or by email, go through one private find. That find
 * returns the first matching row as a new RecoverUser, or null.
 */
package simplewebserver.application.A9_18;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import simplewebserver.application.UserTable;

public class RecoverUserTable extends UserTable {

	public RecoverUserTable(String tableName, RecoverUser... users) {
		super(tableName, users);
	}

	@Override
	protected void init() throws Exception {
		// user, password, email, nonce, timestamp
		executeUpdate("create table " + name + " (username varchar(64) NOT NULL, password char(64) NOT NULL, "
				+ RecoverUser.COL_EMAIL + " varchar(256) NOT NULL, " + RecoverUser.COL_NONCE + " char(128), "
				+ RecoverUser.COL_TIMESTAMP + " timestamp, PRIMARY KEY (username))");
	}
	
	@Override
	public RecoverUser find(String user) {
		return find("username", user);
	}

	public RecoverUser getFromEmail(String email) {
		return find(RecoverUser.COL_EMAIL, email);
	}

	private RecoverUser find(String column, String val) {
		// A null value returns null without opening a connection, so callers can pass absent
		// request parameters straight in.
		if (val == null)
			return null;
		try (Connection con = getConnection()) {
			PreparedStatement p = con.prepareStatement(
					String.format("select %s from %s where %s = ?", RecoverUser.FIELDS, name, column));
			p.setString(1, val);
			ResultSet res = p.executeQuery();
			// Only the first row is read. Email is not declared unique, so a repeated email
			// returns whichever matching row the database yields first.
			return res.next() ? new RecoverUser(res.getString(1), res.getString(2), res.getString(3), res.getString(4),
					res.getTimestamp(5)) : null;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
