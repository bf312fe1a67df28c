/*
 * Keeps users in memory, keyed by name, with lookup, add, remove and a password check.
 */
package simplewebserver.application;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A simple StaticDB class to help out in the practicals
 *
 */
public class StaticUserDB implements Iterable<User> {

  private final HashMap<String, User> users = new HashMap<>();

  /**
   * When two given users share a name, the later one replaces the earlier.
   */
  public StaticUserDB(User... users) {
    for (User u : users) {
      this.users.put(u.name, u);
    }
  }
  /**
   * User's constructor throws for a null username or password.
   */
  public StaticUserDB(String username, String password) {
    this(new User(username, password));
  }

  /**
   * Order follows the HashMap and is not defined.
   */
  @Override
  public Iterator<User> iterator() {
    return users.values().iterator();
  }

  public User find(String username) {
    return users.get(username);
  }

  /**
   * Refuses a name that is already present and returns false, leaving the stored user unchanged.
   */
  public boolean add(User user) {
    if (users.containsKey(user.name)) {
      return false;
    }
    users.put(user.name, user);
    return true;
  }

  public void remove(User user) {
    if (user != null) users.remove(user.name);
  }

  /**
   * An unknown name gives false; the password must match exactly under String.equals.
   */
  public boolean login(String username, String password) {
    User u = find(username);
    if (u != null && u.name.equals(username) && u.password.equals(password)) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("StaticUserDB {\n");
    for (User u : this) {
      sb.append("  " + u + "\n");
    }
    sb.append("}");
    return sb.toString();
  }

}
