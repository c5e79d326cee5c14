/*
 * Pins down Files' path joining, whole-name wildcard matching, recursive and flat listing,
 * relative-path computation and copying into a directory. Each test builds its own files under a
 * JUnit temporary folder, which the rule removes afterwards.
 */
package fusion.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The path and wildcard rules that the file jobs (backup, time machine, updates) rest on. */
public class FilesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void concat_puts_exactly_one_separator_between_parts() {
    String s = File.separator;
    assertEquals("a" + s + "b", Files.concat("a", "b"));
    // Separators already present at the joint are merged, not doubled, and are kept as written
    // rather than turned into File.separator.
    assertEquals("a/b", Files.concat("a/", "/b"));
    assertEquals("x/update/ima", Files.concat("x/update/", "ima"));
    // Null and empty parts are skipped, so they add no extra separator.
    assertEquals("a" + s + "b" + s + "c", Files.concat("a", null, "b", "", "c"));
  }

  @Test
  public void wildcards_match_the_whole_name() {
    // The third argument chooses case sensitivity; "*,1*" needs ",1" somewhere in the name, which
    // "id,21" lacks.
    assertTrue(Files.matchWildcard("id,1", "*,1*", true));
    assertTrue(Files.matchWildcard("id,12", "*,1*", true));
    assertFalse(Files.matchWildcard("id,21", "*,1*", true));
    assertTrue(Files.matchWildcard("a.JAR", "*.jar", false));
    assertFalse(Files.matchWildcard("a.JAR", "*.jar", true));
    // "?" stands for exactly one character, so "abc" is one too long.
    assertTrue(Files.matchWildcard("ab", "a?", true));
    assertFalse(Files.matchWildcard("abc", "a?", true));
  }

  @Test
  public void listing_finds_matching_files_only_and_descends_when_asked() throws Exception {
    File root = tmp.getRoot();
    new File(root, "sub/deeper").mkdirs();
    // A directory whose name matches "*.jar", so the listings below show that directories are not
    // returned as files.
    new File(root, "dir.jar").mkdirs();
    for (String name : new String[] {"a.jar", "b.txt", "sub/c.jar", "sub/deeper/d.jar"}) {
      assertTrue(new File(root, name).createNewFile());
    }
    // With false the listing stays at the top level; the String[] form descends into sub and
    // sub/deeper.
    assertEquals(List.of("a.jar"), names(root, Files.listFiles(root, false, "*.jar")));
    assertEquals(List.of("a.jar", "sub/c.jar", "sub/deeper/d.jar"), names(root, Files.listFiles(root, new String[] {"*.jar"})));
    assertEquals(4, Files.listFiles(root).size());
    List<File> dirs = new ArrayList<>();
    // Collects only directories, without descending, so sub/deeper is not included.
    Files.listFiles(root, dirs, Files.DirectoryPredicate.instance(), false);
    assertEquals(List.of("dir.jar", "sub"), names(root, dirs.toArray(new File[0])));
    // A directory that does not exist yields an empty list instead of an exception.
    assertEquals(0, Files.listFiles(new File(root, "missing")).size());
  }

  @Test
  public void relative_paths_are_taken_after_resolving_dot_dot() throws Exception {
    File root = tmp.getRoot();
    File file = new File(root, "x/../y/z.xml");
    // "x/.." cancels out, leaving y/z.xml relative to root.
    assertEquals("y" + File.separator + "z.xml", Files.getRelativePath(root, file));
    assertEquals("..", Files.getRelativePath(new File(root, "y"), root));
  }

  @Test
  public void copy_into_a_directory_keeps_the_name_and_replaces() throws Exception {
    File src = tmp.newFile("s.bin");
    Files.write(new byte[] {1, 2, 3}, src);
    File dir = tmp.newFolder("out");
    Files.write(new byte[] {9}, new File(dir, "s.bin"));
    // The target is a directory, so the file lands as out/s.bin, replaces the one-byte file and
    // reports 3 bytes copied; the last check shows the source's modification time is kept.
    assertEquals(3, Files.copy(src, dir, true));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.toByteArray(new File(dir, "s.bin")));
    assertEquals(src.lastModified(), new File(dir, "s.bin").lastModified());
  }

  /**
   * Uses Unix separators so the expected paths hold on any platform; the order is that of the
   * given array.
   */
  private static List<String> names(File root, File[] files) throws Exception {
    List<String> names = new ArrayList<>();
    for (File f : files) {
      names.add(Files.separatorsToUnix(Files.getRelativePath(root, f)));
    }
    return names;
  }
}
