/*
 * Extends User with an email address, a reset nonce and the time that nonce was set. It keeps
 * these in step between the object and its RecoverUserTable row, keyed by username. Each write
 * opens its own connection and runs one parameterized statement. The object's fields change only
 * when exactly one row was updated, and SQL errors are rethrown as RuntimeException.
 */
package simplewebserver.application.A9_18;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import simplewebserver.application.User;
import simplewebserver.application.UserTable;

public class RecoverUser extends User {

	public static final String COL_EMAIL = "email";
	public static final String COL_NONCE = "nonce";
	public static final String COL_TIMESTAMP = "noncets";

	/**
	 * Column order shared by the insert here and the select in RecoverUserTable, which reads
	 * result columns by position 1 to 5.
	 */
	public final static String FIELDS = "username, password, " + COL_EMAIL + ", " + COL_NONCE + ", "
			+ COL_TIMESTAMP;

	public final String email;
	public String nonce;
	public Timestamp timestamp;

	public RecoverUser(String username, String password, String email) {
		// New accounts start with an empty nonce and the epoch timestamp, so no nonce checks out
		// for them until setNonce runs.
		this(username, password, email, "", new Timestamp(0));
	}

	public RecoverUser(String username, String password, String email, String nonce, Timestamp timestamp) {
		super(username, password);
		this.email = email;
		this.nonce = nonce;
		this.timestamp = timestamp;
	}

	@Override
	public boolean addTo(UserTable table) {
		// This check runs only when assertions are enabled; getConnection and name come from
		// UserTable.
		assert table instanceof RecoverUserTable;

		try (Connection con = table.getConnection()) {
			PreparedStatement p = con
					.prepareStatement(String.format("insert into %s (%s) values (?, ?, ?, ?, ?)", table.name, FIELDS));
			p.setString(1, name);
			p.setString(2, password);
			p.setString(3, email);
			p.setString(4, nonce);
			p.setTimestamp(5, timestamp);

			// Returns true only if exactly one row was inserted.
			return p.executeUpdate() == 1;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean setNonce(RecoverUserTable table, String nonce) {
		try (Connection con = table.getConnection()) {
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			PreparedStatement p = con.prepareStatement(
					String.format("update %s set %s = ?, %s = ? where %s = ?", table.name, COL_NONCE, COL_TIMESTAMP, "username"));
			p.setString(1, nonce);
			p.setTimestamp(2, ts);
			p.setString(3, name);

			if (p.executeUpdate() == 1) {
				this.nonce = nonce;
				this.timestamp = ts;
				return true;
			} else
				return false;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean setPassword(RecoverUserTable table, String password) {
		try (Connection con = table.getConnection()) {
			// Resetting the timestamp to the epoch makes any stored nonce count as expired by the
			// one-minute age test.
			Timestamp ts = new Timestamp(0);
			PreparedStatement p = con.prepareStatement(
					String.format("update %s set %s = ?, %s = ? where %s = ?", table.name, "password", COL_TIMESTAMP, "username"));
			p.setString(1, password);
			p.setTimestamp(2, ts);
			p.setString(3, name);

			if (p.executeUpdate() == 1) {
				this.password = password;
				this.timestamp = ts;
				return true;
			} else
				return false;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

}
