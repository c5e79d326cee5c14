/*
 * Static helpers built on fusion.lang.Files for moving, copying, deleting, sizing and hashing
 * files and directory trees, packing and unpacking zip archives, writing text, and building or
 * cleaning file names. Moves try a rename first and fall back to the copy routines followed by a
 * delete, so move and moveDirectory rely on copyFile, copyDirectory and delete_directory. The zip
 * and unzip methods stream through fixed buffers and name entries relative to a root directory.
 * The name helpers work only on strings and treat both '/' and '\\' as separators. The only shared
 * state is the public, non-final EXTENSION_SEPARATOR, which indexOfExtension and so getBaseName
 * read.
 */
package fad.util.io;

import fad.util.Assert;
import fad.util.SystemUtil;

import fusion.lang.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import galteza.text.CharsMatcher;

public class Files extends fusion.lang.Files {
  /**
   * indexOfExtension searches for this string; because it is public and not final, any code can
   * change it for every caller.
   */
  public static String EXTENSION_SEPARATOR = ".";

  /**
   * zip calls this with each file just before that file is opened and added to the archive.
   */
  public interface FileListener {
    void handleFile(File file);
  }

  public static long getFreeSpaceBytes(String path) {
    return new File(path).getFreeSpace();
  }

  public static boolean isDirectory(String path) {
    return new File(path).isDirectory();
  }

  /**
   * Returns true when dst is src or lies anywhere below it. Both are made canonical first, so '..'
   * and symbolic links are resolved, and dst is then walked up parent by parent until it equals
   * src or runs out. For example, src /a and dst /a/b/../c become /a and /a/c, whose parent /a
   * matches.
   */
  public static boolean is_sub_directory(File src, File dst) throws IOException {
    src = src.getCanonicalFile();
    dst = dst.getCanonicalFile();
    while (dst != null) {
      if (src.equals(dst)) {
        return true;
      }
      dst = dst.getParentFile();
    }
    return false;
  }

  /**
   * Moves a single file, refusing a missing source, a directory source or an existing target. A
   * plain rename is tried first; when it fails, as File.renameTo can across file systems, the
   * content is copied without keeping the date and the source is deleted. A failed delete throws
   * and leaves both copies in place.
   */
  public static void move(File source, File target) throws IOException {
    if (!source.exists()) {
      String message = Strings.join("source directory '", source, "' does not exist");
      throw new FileNotFoundException(message);
    }
    if (source.isDirectory()) {
      String message = Strings.join("source file '", source, "' is a directory");
      throw new IOException(message);
    }

    if (target.exists()) {
      String message = Strings.join("destination '" + target + "' already exists");
      throw new IOException(message);
    }
    if (target.isDirectory()) {
      String message = Strings.join("destination '", target, "' is a directory");
      throw new IOException(message);
    }

    if (!source.renameTo(target)) {
      copyFile(source, target);

      if (!source.delete()) {
        String message = Strings.join("Failed to delete original file '", source, "' after copy to '", target, "'");
        throw new IOException(message);
      }
    }
  }

  /**
   * Moves a directory tree with the same rename-first approach as move. If the rename fails, the
   * tree is copied with file dates kept and the source is then deleted; if the source still exists
   * afterwards, an IOException is thrown and the copy stays at target.
   */
  public static void moveDirectory(File source, File target) throws IOException {
    if (!source.exists()) {
      String message = Strings.join("source directory '", source, "' does not exist");
      throw new FileNotFoundException(message);
    }
    if (!source.isDirectory()) {
      String message = Strings.join("source '", source, "' is not a directory");
      throw new IOException(message);
    }

    if (target.exists()) {
      String message = Strings.join("destination '" + target + "' already exists");
      throw new IOException(message);
    }

    if (!source.renameTo(target)) {
      copyDirectory(source, target);

      delete_directory(source);
      if (source.exists()) {
        String message = Strings.join("Failed to delete original directory '", source, "' after copy to '", target, "'");
        throw new IOException(message);
      }
    }
  }

  public static void delete_directory(String filename) throws IOException {
    delete_directory(new File(filename));
  }


  public static byte[] md5_digest(File srcFile) throws NoSuchAlgorithmException, IOException {
    // Hashes the whole file content with MD5 through Streams.md5Digest; try-with-resources closes
    // the stream even when hashing fails.
    try (InputStream bis = new FileInputStream(srcFile)) {
      return Streams.md5Digest(bis);
    }
  }

  public static String md5_digest_string(File file) throws IOException, NoSuchAlgorithmException {
    byte[] digest = md5_digest(file);
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < digest.length; i++) {
      // Adding 0x100 forces a three-digit hex string whose first digit is dropped, giving exactly
      // two lowercase digits per byte: byte 0x0a gives 266, then "10a", then "0a".
      builder.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
    }
    return builder.toString();
  }

  public static long getSizeOfDirectory(File directory) {
    return getSizeOfDirectory(directory, false);
  }

  /**
   * Sums file lengths recursively. Only a missing top directory with ignoreMissing set yields -1;
   * subdirectories go through the one-argument overload, so the flag applies only at the top
   * level.
   */
  public static long getSizeOfDirectory(File directory, boolean ignoreMissing) {
    if (!directory.exists()) {
      String message = directory + " doesn't exist";
      if (ignoreMissing) {
        return -1;
      }

      throw new IllegalArgumentException(message);
    }

    if (!directory.isDirectory()) {
      String message = directory + " is not a directory";
      throw new IllegalArgumentException(message);
    }

    long size = 0;

    File[] files = directory.listFiles();
    for (int i = 0; i < files.length; i++) {
      File file = files[i];

      if (file.isDirectory()) {
        size += getSizeOfDirectory(file);
      } else {
        size += file.length();
      }
    }

    return size;
  }


  /**
   * The directory must exist and be a directory, otherwise an IOException is thrown before
   * anything is deleted.
   */
  public static void delete_directory(File directory) throws IOException {
    if (!directory.exists()) {
      String message = directory + " does not exist";
      throw new IOException(message);
    }

    if (!directory.isDirectory()) {
      String message = directory + " is not a directory";
      throw new IOException(message);
    }

    // deepest paths first, so that directories are empty when deleted
    for (Path p : java.nio.file.Files.walk(directory.toPath())
        .sorted(Comparator.reverseOrder())
        .collect(Collectors.toList())) {
      // deleteIfExists tolerates a path that vanished between the walk and the delete, but it
      // throws on a directory that is still not empty.
      java.nio.file.Files.deleteIfExists(p);
    }
  }


  public static Boolean fileExists(String filePath) {
    return (new File(filePath)).exists();
  }

  public static boolean mkdirs(String path) {
    return new File(path).mkdirs();
  }


  public static long copyFileToDirectory(String filePath, String destFilePath, boolean preserveFileDate) throws FileNotFoundException, IOException {
    return copyFileToDirectory(new File(filePath), new File(destFilePath), preserveFileDate);
  }

  public static boolean equals(File srcFile, File dstFile) throws IOException {
    return equal(srcFile, dstFile);
  }

  public static long copyFileToDirectory(File srcFile, File dstPath, boolean preserveFileDate) throws FileNotFoundException, IOException {
    // Same path as copyFile(File, File, boolean): both go straight to the inherited copy with the
    // target exactly as given.
    return copy(srcFile, dstPath, preserveFileDate);
  }


  public static void copyDirectory(String srcPath, String dstPath, boolean preserveFileDate) throws IOException {
    copyDirectory(new File(srcPath), new File(dstPath), preserveFileDate);
  }

  public static void copyDirectory(File srcDir, File destDir) throws IOException {
    copyDirectory(srcDir, destDir, true);
  }


  /**
   * Copies a whole directory to a new location.
   * <p>
   *
   * @param srcDir           an existing directory to copy, must not be {@code null}
   * @param destDir          the new directory, must not be {@code null}
   * @param preserveFileDate true if the file date of the copy
   *                         should be the same as the original
   *
   * @throws NullPointerException  if source or destination is {@code null}
   * @throws IOException           if source or destination is invalid
   * @throws IOException           if an IO error occurs during copying
   * @see #copyDirectory(File, File)
   */
  public static void copyDirectory(File srcDir, File destDir, boolean preserveFileDate) throws IOException {
    // The destination may already exist as a directory, in which case copied entries are merged
    // into it; otherwise mkdirs creates it along with any missing parents.
    if (destDir.exists()) {
      if (destDir.isDirectory() == false) {
        throw new IOException("Destination '" + destDir + "' exists but is not a directory");
      }
    } else {
      if (!destDir.mkdirs()) {
        throw new IOException("Destination '" + destDir + "' directory cannot be created");
      }
    }

    if (destDir.canWrite() == false) {
      throw new IOException("Destination '" + destDir + "' cannot be written to");
    }

    // recurse
    final File[] files = srcDir.listFiles();
    if (files == null) {  // null if the directory cannot be listed
      throw new IOException("Failed to list contents of " + srcDir);
    }
    // Each child keeps its name under destDir. Subdirectories recurse with the same flag and files
    // go through copyFile, so the tree is reproduced depth first.
    for (int i = 0; i < files.length; i++) {
      final File copiedTo = new File(destDir, files[i].getName());
      if (files[i].isDirectory()) {
        copyDirectory(files[i], copiedTo, preserveFileDate);
      } else {
        Files.copyFile(files[i], copiedTo, preserveFileDate);
      }
    }
  }

  public static long copyFile(File source, File target) throws FileNotFoundException, IOException {
    return copyFile(source, target, false);
  }

  public static long copyFile(String source, String target, boolean preserveFileDate) throws FileNotFoundException, IOException {
    return copyFile(new File(source), new File(target), preserveFileDate);
  }

  public static long copyFile(File source, File targetFileOrDirectory, boolean preserveFileDate) throws IOException {
    return copy(source, targetFileOrDirectory, preserveFileDate);
  }


  public static boolean canWrite(File file) {
    // For an existing directory, the check is a real write: a file named test is touched inside
    // it. That file is removed afterwards only if it did not exist before, so an existing file of
    // that name survives. Any other path, including a missing one, falls back to File.canWrite.
    if (file.exists() && file.isDirectory()) {
      File testFile = new File(file, "test");
      boolean existed = testFile.exists();
      try {
        touch(testFile);
      } catch (Exception e) {
        return false;
      }
      if (!existed) {
        testFile.delete();
      }
      return true;
    } else {
      return file.canWrite();
    }
  }


  public static String readFile(String fileName) throws FileNotFoundException, IOException {
    return readFile(new File(fileName));
  }

  public static byte[] copyToByteArray(File resource) throws IOException {
    Assert.notNull(resource, "No input File specified");
    return toByteArray(resource);
  }

  public static String readFile(File file) throws FileNotFoundException, IOException {
    // Decodes with the platform default charset, so the same bytes can read differently on
    // machines with different defaults.
    return toString(file, Charset.defaultCharset());
  }

  /**
   * A file is empty when its length is zero and a directory when it lists no entries. A path that
   * is neither, such as a missing one, also counts as empty.
   */
  public static boolean isEmpty(File directory) {
    if (directory.isFile()) {
      return directory.length() == 0;
    } else if (directory.isDirectory()) {
      return directory.list().length == 0;
    }

    return true;
  }


  public static void zip(File directory, File root, Collection<File> entries) throws FileNotFoundException, IOException {
    zip(directory, root, entries, null);
  }

  /**
   * Writes every file in entries into one new archive at file. Each entry is named by
   * getRelativePath(root, f) in '/' form. Only file content is read, so each element must be a
   * readable file rather than a directory.
   */
  public static void zip(File file, File root, Collection<File> entries, FileListener fileListener) throws FileNotFoundException, IOException {
    FileOutputStream dest = null;
    touch(file);
    dest = new FileOutputStream(file);
    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));


    int bufSize = 4096;
    byte data[] = new byte[bufSize];

    try {
      for (File f : entries) {
        if (null != fileListener) {
          // A listener that throws aborts the whole archive; the outer finally still closes the
          // zip stream.
          fileListener.handleFile(f);
        }

        FileInputStream fi = new FileInputStream(f);
        BufferedInputStream origin = new BufferedInputStream(fi, bufSize);
        try {
          String relativeName = separatorsToUnix(getRelativePath(root, f));
          ZipEntry entry = new ZipEntry(relativeName);
          out.putNextEntry(entry);
          int count;
          while ((count = origin.read(data, 0, bufSize)) != -1) {
            out.write(data, 0, count);
          }
        } finally {
          origin.close();
        }
      }
    } finally {
      // Closing the zip stream writes the archive's central directory and closes the buffered file
      // stream beneath it.
      out.close();
    }
  }


  /**
   * Extracts every entry of the archive below extractFolder, creating directories as needed and
   * overwriting existing files at the same path.
   */
  public static void unzip(File zipFile, String extractFolder) throws IOException {
    ZipEntry entry;


    int bufSize = 2048;
    String globalPrefix = extractFolder + "/";


    ZipFile zf = new ZipFile(zipFile);
    try {
      Enumeration e = zf.entries();
      while (e.hasMoreElements()) {
        entry = (ZipEntry) e.nextElement();

        // The entry name is joined to the folder and then converted to platform separators; for
        // example, folder out and entry a/b.txt give out/a/b.txt.
        String entryPath = new File(globalPrefix, entry.getName()).getPath();
        entryPath = separatorsToSystem(entryPath);

        // reject entries that would be written outside the extract folder
        if (!is_sub_directory(new File(globalPrefix), new File(entryPath))) {
          // Canonical resolution turns a name such as ../x.txt into a path in the folder's parent,
          // which fails the check and stops the extraction; entries extracted before it stay on
          // disk.
          throw new IOException("Entry is outside of the target directory: " + entry.getName());
        }


        if (entry.isDirectory()) {
          File newObj = new File(entryPath);
          newObj.mkdirs();
        } else {
          int count;
          byte data[] = new byte[bufSize];
          // Write the files to the disk
          int pos = entryPath.lastIndexOf(File.separatorChar);
          // The parent folder, taken up to the last separator, is created first because an archive
          // may hold a file without a separate entry for its directory, or list the file before
          // the directory.
          String dirPerformanceRoot = entryPath.substring(0, pos);
          File dirPerformance = new File(dirPerformanceRoot);
          dirPerformance.mkdirs();

          BufferedInputStream is;
          is = new BufferedInputStream(zf.getInputStream(entry));
          try {
            FileOutputStream fos = new FileOutputStream(entryPath);
            BufferedOutputStream dest = new BufferedOutputStream(fos, bufSize);
            try {
              while ((count = is.read(data, 0, bufSize)) != -1) {
                dest.write(data, 0, count);
              }
              dest.flush();
            } finally {
              dest.close();
            }
          } finally {
            is.close();
          }
        }
      }
    } finally {
      zf.close();
    }
  }


  /**
   * Archives the tree at dir2zip into zos and then closes zos, so the caller cannot add further
   * entries. The root itself serves as the base for entry names.
   */
  public static void zipDir(String dir2zip, ZipOutputStream zos) throws Exception {
    zipDir(dir2zip, dir2zip, zos);
    // закрыть поток
    zos.close();
  }

  //рекурсивный метод на вход которого надо подавать корневую папку архива, текущую папку
//и поток zip архива куда будут грузиться файлы
  private static void zipDir(String rootPath, String dir2zip, ZipOutputStream zos) throws Exception {
    //создаем объект класса File, то есть представление каталога,
    //который мы будем рассматривать
    File zipDir = new File(dir2zip);
    
    // получаем список файлов и папок текущего каталога
    String[] dirList = zipDir.list();
    byte[] readBuffer = new byte[2156];
    int bytesIn = 0;
    // перебираем в цикле файлы и папки расположенные в текущем каталоге
    for (int i = 0; i < dirList.length; i++) {
      File f = new File(zipDir, dirList[i]);
      // Directories get no entry of their own, so an empty subdirectory is absent from the
      // archive.
      if (f.isDirectory()) {
        String filePath = f.getPath();
        zipDir(rootPath, filePath, zos);

        continue;
      }
      //создаем поток для чтения с файла
      FileInputStream fis = new FileInputStream(f);
      String filePath = f.getPath();

      // For rootPath /data/docs, the last separator is at 5 and rSize is 5, so names start at
      // index 5: /data/docs/a/x.txt becomes /docs/a/x.txt, which keeps its leading separator.
      int homeDirLength = rootPath.lastIndexOf(File.separatorChar);
      int rSize = (rootPath.length() - homeDirLength);

      //кладем очередной  ZIP Entry в поток zip архива.
      //Имя записи берется начиная с последнего разделителя в корневом пути,
      //то есть начинается с имени сжимаемого каталога,
      //а не с корня файловой системы
      ZipEntry anEntry = new ZipEntry(filePath.substring(rootPath.length() - rSize, filePath.length()));

      try {
        zos.putNextEntry(anEntry);

        //читаем из файла в массив байтов
        while ((bytesIn = fis.read(readBuffer)) != -1) {
          // пишем из массива байтов в поток архива
          zos.write(readBuffer, 0, bytesIn);
        }
      } finally {
        //закрываем файл
        fis.close();
      }
    }
  }


  /**
   * Only this overload is synchronized, on the Files class, so it excludes concurrent calls to
   * itself but not calls to the File overloads.
   */
  public static synchronized void writeFile(String fileName, String content) throws FileNotFoundException, IOException {
    writeFile(new File(fileName), content);
  }

  public static void writeFile(File file, byte[] content) throws IOException {
    write(content, file);
  }

  public static void writeFile(File outThis, String thisMuch) throws FileNotFoundException, IOException {
    writeFile(outThis, thisMuch, null);
  }

  /**
   * A null charEncoding uses the platform default through String.getBytes(). An unknown encoding
   * name throws UnsupportedEncodingException before anything is written, but by then the stream
   * has already created or truncated the file.
   */
  public static void writeFile(File outThis, String thisMuch, String charEncoding) throws FileNotFoundException, IOException {
    FileOutputStream os = new FileOutputStream(outThis);

    try {
      if (charEncoding == null) {
        os.write(thisMuch.getBytes());
      } else {
        os.write(thisMuch.getBytes(charEncoding));
      }
    } finally {
      os.close();
      os.flush();
    }
  }

  /////////// NAME UTILS //////////////

  public static int index_of_last_separator(String filename) {
    if (filename == null) {
      return -1;
    }
    // Both separators count, so mixed paths work: a/b\\c gives 3. A null name, or one with no
    // separator, gives -1.
    int lastUnixPos = filename.lastIndexOf('/');
    int lastWindowsPos = filename.lastIndexOf('\\');
    return Math.max(lastUnixPos, lastWindowsPos);
  }


  public static int indexOfExtension(String filename) {
    if (filename == null) {
      return -1;
    }
    int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
    int lastSeparator = index_of_last_separator(filename);
    // A dot counts only after the last separator: a.b/c returns -1, while a/b.c returns 3.
    return lastSeparator > extensionPos ? -1 : extensionPos;
  }

  public static String filename(String path) {
    // Returns the last path element after converting to '/' form and trimming trailing '/'
    // characters, so a\\b\\ gives b. With no separator left, the index is -1 and the whole string
    // is returned.
    String unix = separatorsToUnix(path);
    unix = CharsMatcher.character('/').trim_trailing_from(unix).toString();

    int index = index_of_last_separator(unix);

    return unix.substring(index + 1);
  }

  public static String getBaseName(String fileName) {
    // Cuts at the extension dot found by indexOfExtension, so archive.tar.gz gives archive.tar and
    // a dot inside a directory name is left alone.
    int index = indexOfExtension(fileName);
    if (index == -1) {
      return fileName;
    } else {
      return fileName.substring(0, index);
    }
  }


  public static String getExtension(String fileNamePhoto) {
    // Takes everything after the last '.', so photo.jpeg gives jpeg and a name with no dot gives
    // an empty string. Unlike indexOfExtension, it does not look at separators.
    int i = fileNamePhoto.lastIndexOf('.');
    String extension = "";
    if (i >= 0) {
      extension = fileNamePhoto.substring(i + 1);
    }
    return extension;
  }


  public static String getExtension(File file) {
    return getExtension(file.getName());
  }

  public static String getWithoutExtension(String realFileName) {
    // Cuts at the last '.', so archive.tar.gz gives archive.tar.
    int i = realFileName.lastIndexOf('.');
    String extension = "";
    if (i >= 0) {
      extension = realFileName.substring(0, i);
    }
    return extension;
  }

  public static File appendCurrentDate(File file) {
    // The timestamp is appended after the full absolute path, extension included, and its time
    // part uses '-' rather than ':'.
    String postfix = new SimpleDateFormat(" yyyy-MM-dd HH-mm-ss").format(System.currentTimeMillis());
    return new File(file.getAbsolutePath() + postfix);
  }


  /**
   * Tries fileName, then "fileName - 1", "fileName - 2" and so on, and returns the first path that
   * does not exist. Nothing is created, and the loop ends only when such a name is found.
   */
  public static File findEmptyFile(String fileName) {
    File result;
    for (int i = 0; ; i++) {
      String name = fileName;
      if (i > 0) {
        name += " - " + i;
      }
      result = new File(name);
      if (!result.exists()) {
        break;
      }
    }
    return result;
  }


  public static void renameTo(File from, File to) {
    try {
      // Demands an atomic move. If the file system cannot do one, or the move fails for any other
      // reason, the IOException is rethrown unchecked.
      java.nio.file.Files.move(
          FileSystems.getDefault().getPath(from.getAbsolutePath()),
          FileSystems.getDefault().getPath(to.getAbsolutePath()),
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static String addPrecedingSeparator(String path) {
    return addPrecedingSeparator(path, File.separatorChar);
  }


  public static String addPrecedingSeparator(String path, char separator) {
    // An empty path becomes the separator alone; a path that already starts with the separator is
    // returned unchanged.
    if (path.length() == 0 || path.charAt(0) != separator) {
      path = separator + path;
    }

    return path;
  }

  public static String addTrailingSeparator(String path) {
    return addTrailingSeparator(path, File.separatorChar);
  }

  public static String addTrailingSeparator(String path, char separator) {
    // An empty path becomes the separator alone; a path that already ends with the separator is
    // returned unchanged.
    if (path.length() == 0 || path.charAt(path.length() - 1) != separator) {
      return path + separator;
    }

    return path;
  }


  public static File getTempFileName(String fileName) {
    // Only builds the path: the sanitized name is placed in getTempDir() and marked for deletion
    // at JVM exit, but the file itself is not created.
    fileName = SystemUtil.sanitize_filename(fileName);

    File file = new File(getTempDir(), fileName);
    file.deleteOnExit();

    return file;
  }


  public static File createTempFile(String prefix, String suffix, File dir) throws IOException {
    File file = File.createTempFile(prefix, suffix, dir);
    file.deleteOnExit();

    return file;
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    File file = File.createTempFile(prefix, suffix);
    file.deleteOnExit();

    return file;
  }

  public static File createTempDir(String prefix) throws IOException {
    File file = java.nio.file.Files.createTempDirectory(prefix).toFile();
    // deleteOnExit removes a directory only if it is empty at exit, so files placed inside it must
    // be deleted first or marked for deletion themselves.
    file.deleteOnExit();

    return file;
  }

  private static final String convertChar(char ch) {
    // Gives the replacement for a character that escapeToFileSystemSafeName does not keep. Space
    // and ':' become '-', German umlauts and ß get two-letter spellings, and anything else becomes
    // '#' followed by its hex code, so '@' gives #40.
    switch (ch) {
      case ' ':
      case ':':
        return "-";
      case 'Ä':
        return "Ae";
      case 'Ö':
        return "Oe";
      case 'Ü':
        return "Ue";
      case 'ß':
        return "ss";
      case 'ä':
        return "ae";
      case 'ö':
        return "oe";
      case 'ü':
        return "ue";
    }

    return '#' + Integer.toHexString(ch);
  }

  public static String escapeToFileSystemSafeName(String name, boolean allowPaths, int maxLength) {
    final int length = name.length();
    final StringBuffer buf = new StringBuffer(length * 2);

    int origLength = length;

    // Keeps ASCII letters, digits, '_', '-', '.', '#' and, when allowPaths is set, both slashes;
    // every other character goes through convertChar, so "Größe 1:2" becomes "Groesse-1-2".
    for (int i = 0; i < origLength; i++) {
      final char ch = name.charAt(i);

      final boolean lowerCase = ch >= 'a' && ch <= 'z';
      final boolean upperCase = ch >= 'A' && ch <= 'Z';
      final boolean digit = ch >= '0' && ch <= '9';

      boolean allowedSymbols = (lowerCase || upperCase || digit || ch == '_' || ch == '-' || ch == '.' || ch == '#'
          || allowPaths && (ch == '/' || ch == '\\'));

      if (allowedSymbols) {
        buf.append(ch);
      } else {
        buf.append(convertChar(ch));
      }
    }

    String result = buf.toString();

    if (result.length() > maxLength) {
      // cut result to legal size, use tail

      result = result.substring(result.length() - maxLength, result.length());
    }

    return result;
  }
}
