/*
 * Captures platform facts once at construction: the user home as a Path, the JVM version parsed
 * from java.version, and the default file system. The getPath overloads join a base and extra
 * segments through that file system. The nested enum pairs a system property key with its current
 * value.
 */
package appKit;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import galteza.core.Version;

public class Platform extends galteza.core.Platform
{
  private final FileSystem fileSystem;
  private final Version jvmVersion;
  private final Path userHomePath;

  public Platform()
  {
    System.getProperty("os.name").toLowerCase();
    String userHome = System.getProperty("user.home");
    System.getProperty("os.version");
    System.getProperty("os.arch").toLowerCase();
    this.jvmVersion = new Version(System.getProperty("java.version"));
    this.fileSystem = FileSystems.getDefault();
    // An empty segment array yields the home folder path itself.
    this.userHomePath = this.fileSystem.getPath(userHome, new String[0]);
  }

  public Path getPath(Path path, String... more)
  {
    return this.fileSystem.getPath(path.toString(), more);
  }

  public Path getPath(String path, String... more) {
    return this.fileSystem.getPath(path.toString(), more);
  }

  public Path getUserHomePath() {
    return this.userHomePath;
  }

  public final Version getJvmVersion()
  {
    return this.jvmVersion;
  }

  public static enum Standard_System_property
  {
    JAVA_HOME("java.home");

    private final String key;

    private Standard_System_property(String key) {
      this.key = key;
    }

    public String key()
    {
      return this.key;
    }

    public String value()
    {
      // Read on each call, so later changes to the property show up; toString then gives
      // "java.home=" followed by that value.
      return System.getProperty(this.key);
    }

    public String toString()
    {
      return key() + "=" + value();
    }
  }
}
