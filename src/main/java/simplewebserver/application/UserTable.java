/*
 * Creates and queries a username/password table in an HSQLDB database reached through
 * DriverManager. The constructor loads the JDBC driver, drops any table with the given name,
 * recreates it via init and lets each initial User add itself, so each construction starts from
 * only those users. Each query opens its own connection through getConnection and closes it with
 * try-with-resources. find and login bind their values as statement parameters, while the table
 * name is spliced into the SQL text.
 */
package simplewebserver.application;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UserTable {
	public final String name;
		
	public UserTable(String name, User... initialUsers) {
		this.name = name;
		
		try {
			// Loading the driver class first lets DriverManager resolve the jdbc:hsqldb URL.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException e) {			
			throw new RuntimeException(e);
		}		
		
		try {
			// All instances use the same database, so two tables with the same name are one table,
			// and a later constructor wipes the earlier one's rows.
			executeUpdate("drop table if exists " + name);
			init();
			for (User u : initialUsers)
				u.addTo(this);
		} catch(Exception e) {
			throw new RuntimeException(e);
		} 
	}

	protected void init() throws Exception {		
		
		// username is the primary key, so a second row with the same name is rejected, which in
		// the constructor surfaces as a RuntimeException.
		executeUpdate("create table " + name + " (" +
				"username" + " varchar(64) NOT NULL, " +
				"password" + " char(64) NOT NULL, " +
				"PRIMARY KEY (" + "username" + "))");
	}

	protected void executeUpdate(String updateStatement) throws SQLException {
		try (Connection conn = getConnection()) {
			conn.createStatement().executeUpdate(updateStatement);
		}
	}

	public Connection getConnection() {
		Connection conn = null;
		try {
			// Every call opens a new connection to the same database, and the caller owns it and
			// must close it.
			conn =  DriverManager.getConnection(
					"jdbc:hsqldb:mydatabase", 	// database
					"SA", 						// user name
					"");                		// password
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return conn;
	}

	public User find(String username) {
		
		try (Connection conn = getConnection()) {			      
		      
		    PreparedStatement stmtCmd = conn.prepareStatement(String.format("select %s from %s where %s = ?", 
		    		"username, password",
		    		name,
		    		"username"
		    		));
		    stmtCmd.setString(1, username);

		    ResultSet res = stmtCmd.executeQuery();
		    // username is the key, so at most one row matches, and no match yields null rather
		    // than an exception.
		    if (res.next()) 
		    	return new User(res.getString("username"), res.getString("password"));
		    
		    return null;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
	}

	public boolean login(String username, String password) {
		try (Connection conn = getConnection()) {			      
		      
		    PreparedStatement stmtCmd = conn.prepareStatement(String.format("select 1 from %s where %s = ? and %s = ?", 
		    		name,
		    		"username",
		    		"password"));
		    stmtCmd.setString(1, username);
		    stmtCmd.setString(2, password);

		    ResultSet res = stmtCmd.executeQuery();
		    // True exactly when one row has both the given name and password, and the caller
		    // cannot tell which of the two failed.
		    return res.next();
		    
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}
		
}
