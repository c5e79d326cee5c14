package ima.sync.adapter.app;

import ima.sync.adapter.soap.UserContext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for user configurations. Holds a {@link UserContext} object for
 * every currently handled user.
 * 
 * 
 */
public class UserContainer {

  /**
   * Directory in which the user directories with user modifications will be
   * stored
   */
  protected final File                    usersDirectory;

  /**
   * Container for user configurations
   */
  protected final Map<String, UserContext> users;

  /**
   * Constructor
   * 
   * @param usersDirectory
   *          Directory in which the user directories with user modifications
   *          will be stored
   */
  public UserContainer(File usersDirectory) throws IOException {
    this.usersDirectory = usersDirectory;
    users = new HashMap<String, UserContext>();

    // Read all existing users
    loadUsers();
  }

  /**
   * Loads all users that are present in the storage directory and stores all
   * user configuration in a hash.
   */
  protected void loadUsers() throws IOException {
    // Only subdirectories count as users, and each directory name becomes the user name.
    File[] userDirectories = usersDirectory.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });
    // listFiles returns null when the directory is missing or cannot be read. The container then
    // starts empty instead of failing.
    if (userDirectories == null)
      return;

    for (File userDir : userDirectories) {
      String userName = userDir.getName();
      users.put(userName, new UserContext(usersDirectory, userName));
    }
  }

  public UserContext addUser() throws IOException {
    // A null key is allowed by HashMap, so only one nameless user can exist. A second call returns
    // null.
    return addUser(null);
  }

  /**
   * Adds a new user
   * 
   * @param userName
   * @return The {@link UserContext} if the user was added to the set of users.
   *         Returns null while userName is already present.
   * @throws IOException
   */
  public UserContext addUser(String userName) throws IOException {
    // An existing user is never replaced. The caller receives null and the old context stays.
    if (users.containsKey(userName))
      return null;

    UserContext user = new UserContext(usersDirectory, userName);
    users.put(userName, user);
    return user;
  }

  /**
   * Removes a {@link UserContext} from the hash.
   * 
   * @param userName
   * @return {@code true} if the user was removed
   */
  public boolean removeUser(String userName) {
    // Only the in-memory entry is removed here.
    return users.remove(userName) != null;
  }

  /**
   * Returns the {@link UserContext} from the hash
   * 
   * @param userName
   * @return
   */
  public UserContext getUser(String userName) {
    return users.get(userName);
  }

  /**
   * Returns all {@link UserContext} from the hash
   * 
   * @return
   */
  public Collection<UserContext> getUsers() {
    // The returned collection is a live view of the map. Adding or removing users changes it, and
    // removing from it removes users.
    return users.values();
  }
}
