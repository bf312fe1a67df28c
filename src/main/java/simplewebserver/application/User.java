/*
 * Holds a username and password, both required to be non-null, and can insert itself as one row
 * into a UserTable using the column names in FIELDS.
 */
package simplewebserver.application;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class User {

  public static final String COL_USERNAME = "username";
  public static final String COL_PASSWORD = "password";

  public static final String FIELDS = COL_USERNAME + ", " + COL_PASSWORD;

  public final String name;
  public String password;

  public User(String username, String password) {
    if (username == null || password == null) {
      throw new IllegalArgumentException("null values for username or password are not allowed!");
    }

    this.name = username;
    this.password = password;
  }

  /**
   * Hashes on name alone, the same key StaticUserDB uses to store users.
   */
  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("User { ")
        .append(COL_USERNAME).append(": ").append(name).append(", ")
        .append(COL_PASSWORD).append(": ").append(password)
        .append(" }");
    return sb.toString();
  }

  /**
   * The table name and column list are formatted into the SQL text, while the two values are bound
   * as parameters; for a table named users the text is insert into users (username, password)
   * values (?, ?). Returns true when exactly one row changes. An SQLException is rethrown as a
   * RuntimeException, and try-with-resources closes the connection.
   */
  public boolean addTo(UserTable table) {
    try (Connection con = table.getConnection()) {
      PreparedStatement statement = con.prepareStatement(
          String.format("insert into %s (%s) values (?, ?)",
              table.name, FIELDS));

      statement.setString(1, name);
      statement.setString(2, password);

      return (statement.executeUpdate() == 1);
    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

}
