package fusion.lang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * File and path helpers. Wildcards use '*' for any run of characters and '?' for one character,
 * matched against the file name (not the path).
 */
public class Files {
  /** The directory of temporary files (java.io.tmpdir). */
  public static String tempDir = System.getProperty("java.io.tmpdir");

  protected Files() {
  }

  /** Accepts files whose name matches one of the wildcards, with the system's case rule. */
  public static class WildcardPredicate implements Functions.Predicate<File> {
    private final String[] wildcards;

    public WildcardPredicate(String... wildcards) {
      this.wildcards = wildcards == null ? new String[0] : wildcards.clone();
    }

    @Override
    public boolean apply(File file) {
      return file != null && matchesAny(file.getName(), wildcards);
    }
  }

  /** Accepts directories. */
  public static class DirectoryPredicate implements Functions.Predicate<File> {
    private static final DirectoryPredicate INSTANCE = new DirectoryPredicate();

    public static DirectoryPredicate instance() {
      return INSTANCE;
    }

    @Override
    public boolean apply(File file) {
      return file != null && file.isDirectory();
    }
  }

  /**
   * Joins path parts with the system separator, with exactly one separator between two parts:
   * concat("a/", "/b") gives "a/b". Null parts are skipped.
   */
  public static String concat(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (part == null || part.isEmpty()) {
        continue;
      }
      if (sb.length() == 0) {
        sb.append(part);
        continue;
      }
      boolean endsWithSep = isSeparator(sb.charAt(sb.length() - 1));
      int start = 0;
      while (start < part.length() && isSeparator(part.charAt(start))) {
        start++;
      }
      if (!endsWithSep) {
        sb.append(File.separatorChar);
      }
      sb.append(part, start, part.length());
    }
    return sb.toString();
  }

  private static boolean isSeparator(char c) {
    return c == '/' || c == '\\';
  }

  /** A byte count for people: "512 B", "1.5 KB", "2.0 MB" (units of 1024). */
  public static String getReadableBytes(long bytes) {
    if (bytes < 1024 && bytes > -1024) {
      return bytes + " B";
    }
    String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
    double value = bytes;
    int unit = -1;
    while (Math.abs(value) >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format("%.1f %s", value, units[unit]);
  }

  /** Every file (not directory) below dir, at any depth; a missing dir gives an empty list. */
  public static Collection<File> listFiles(File dir) {
    List<File> result = new ArrayList<>();
    listFiles(dir, result, File::isFile, true);
    return result;
  }

  /** The files in dir and below it, at any depth, whose name matches one of the wildcards. */
  public static File[] listFiles(File dir, String[] wildcards) {
    return listFiles(dir, true, wildcards);
  }

  /** The files in dir (and below it when recursive) whose name matches one of the wildcards. */
  public static File[] listFiles(File dir, boolean recursive, String... wildcards) {
    List<File> result = new ArrayList<>();
    listFiles(dir, result, recursive, wildcards);
    return result.toArray(new File[0]);
  }

  public static File[] listFiles(String dir, boolean recursive, String... wildcards) {
    return listFiles(new File(dir), recursive, wildcards);
  }

  /** Adds to result the files in dir (and below when recursive) matching one of the wildcards. */
  public static void listFiles(File dir, List<File> result, boolean recursive, String[] wildcards) {
    final String[] patterns = wildcards == null ? new String[0] : wildcards;
    listFiles(dir, result, f -> f.isFile() && matchesAny(f.getName(), patterns), recursive);
  }

  /** Adds to result the entries of dir (and below when recursive), files or directories, that the predicate accepts. */
  public static void listFiles(File dir, List<File> result, Functions.Predicate<File> predicate, boolean recursive) {
    File[] children = dir == null ? null : dir.listFiles();
    if (children == null) {
      return;
    }
    Arrays.sort(children);
    for (File child : children) {
      if (predicate.apply(child)) {
        result.add(child);
      }
      if (recursive && child.isDirectory()) {
        listFiles(child, result, predicate, true);
      }
    }
  }

  static boolean matchesAny(String name, String[] wildcards) {
    for (String wildcard : wildcards) {
      if (wildcard != null && FilenameUtils.wildcardMatch(name, wildcard, IOCase.SYSTEM)) {
        return true;
      }
    }
    return false;
  }

  /** Wildcard match of the whole name: '*' any run, '?' one character. */
  public static boolean matchWildcard(String name, String wildcard, boolean caseSensitive) {
    return FilenameUtils.wildcardMatch(name, wildcard, caseSensitive ? IOCase.SENSITIVE : IOCase.INSENSITIVE);
  }

  /**
   * The path of file relative to base, with system separators; both are made canonical first.
   * A file outside base gives a path with ".." parts.
   */
  public static String getRelativePath(File base, File file) throws IOException {
    return base.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString();
  }

  public static String separatorsToUnix(String path) {
    return FilenameUtils.separatorsToUnix(path);
  }

  public static String separatorsToWindows(String path) {
    return FilenameUtils.separatorsToWindows(path);
  }

  public static String separatorsToSystem(String path) {
    return FilenameUtils.separatorsToSystem(path);
  }

  /** Creates the file (and its parent directories) when missing, else sets its modification time to now. */
  public static void touch(File file) throws IOException {
    FileUtils.touch(file);
  }

  /** The extension without the dot, "" when there is none. */
  public static String getExtension(String fileName) {
    return FilenameUtils.getExtension(fileName);
  }

  public static String getExtension(File file) {
    return getExtension(file.getName());
  }

  public static String getTempDir() {
    return tempDir;
  }

  /** A file in the temp directory named prefix, a unique part and suffix; it is not created. */
  public static File getTempFile(String prefix, String suffix) {
    File file;
    do {
      file = new File(getTempDir(), prefix + Long.toHexString(System.nanoTime()) + suffix);
    } while (file.exists());
    return file;
  }

  public static String toString(File file, Charset charset) throws IOException {
    return FileUtils.readFileToString(file, charset);
  }

  public static byte[] toByteArray(File file) throws IOException {
    return FileUtils.readFileToByteArray(file);
  }

  /** The lines of the file, read as UTF-8. */
  public static List<String> readLines(File file) throws IOException {
    return FileUtils.readLines(file, StandardCharsets.UTF_8);
  }

  /** Writes the bytes to the file, creating its parent directories. */
  public static void write(byte[] data, File file) throws IOException {
    FileUtils.writeByteArrayToFile(file, data);
  }

  /** True when both files hold the same bytes (or neither exists). */
  public static boolean equal(File a, File b) throws IOException {
    return FileUtils.contentEquals(a, b);
  }

  /**
   * Copies source to target; a target that is a directory receives a file of the same name.
   * An existing file is replaced. Returns the number of bytes copied.
   */
  public static long copy(File source, File target, boolean preserveFileDate) throws IOException {
    File dest = target.isDirectory() ? new File(target, source.getName()) : target;
    File parent = dest.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      throw new IOException("cannot create directory " + parent);
    }
    if (preserveFileDate) {
      java.nio.file.Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    } else {
      java.nio.file.Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return dest.length();
  }
}
