/*
 * Stores numbered revisions of documents as files under a repository directory, one subdirectory
 * per content type. Each identifier is encoded into nested directories, and each revision is a
 * file named "<base>,<n>". checkIn writes a stream as revision 1 or as the next number, and
 * checkOut rebuilds an older revision. To do that it starts from the latest stored file and walks
 * backwards, applying diff files with DeltaDiff or copying full files. A "version" file in the
 * repository holds a format number. One lazily created shared instance is available through
 * getInstance.
 */
package fad.timemachine;

import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.io.Charsets;

import fusion.lang.Files;
import fusion.lang.Functions;
import fusion.lang.Streams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class INTimeMachine {
    /**
     * Root directory of this instance: repositoryPath/repositoryName, or repositoryPath alone when
     * the name is null or empty.
     */
    private File repository;

    private static INTimeMachine INSTANCE;
    private static String repositoryPath;
    public static final int STANDARD_VERSION = 21;

    public static void setRepositoryPath(String repositoryPath) {
        INTimeMachine.repositoryPath = repositoryPath;
    }

    public INTimeMachine(String repositoryPath) {
        this(repositoryPath, "timemachine");
    }

    /**
     * Creates the root directory if it is missing and writes a version file only when none exists.
     * The version is STANDARD_VERSION (21) when the directory is empty and 20 when it already has
     * content, for example an older repository with no version file. Failures are only logged.
     */
    public INTimeMachine(String repositoryPath, String repositoryName) {
        File repoDir = new File(repositoryPath);
        if (repositoryName != null && repositoryName.length() > 0) {
            repositoryPath = Files.concat(repoDir.getAbsolutePath(),
                    repositoryName);
            this.repository = new File(repositoryPath);
        } else {
            this.repository = repoDir;
        }
        if (!this.repository.exists())
            this.repository.mkdirs();
        try {
          final File versionFile = new File(this.repository, "version");
          if (!versionFile.exists()) {
            fad.util.io.Files.write(
                String.valueOf((fad.util.io.Files.isEmpty(this.repository)) ? STANDARD_VERSION : STANDARD_VERSION
                    - 1).getBytes(), versionFile);
          }
        } catch (Exception e) {
            Assert.debug("ERROR: Could not make version file in time machine",
                    e);
        }
    }

    public File getRepository() {
        return repository;
    }

    /**
     * Reports the total size of the whole repository directory, not of a single document.
     */
    public long getTotalSize() {
        return fad.util.io.Files.getSizeOfDirectory(this.repository);
    }

    /**
     * Deletes every stored revision file of the identifier; the result of each delete is ignored.
     */
    public void clearRevision(String identifier, String contentType) {
        for (File file : getRevisions(identifier, contentType))
            file.delete();
    }

    /**
     * Only builds the path, so the file may not exist. For example, base path ".../pdf/x/y" and
     * revision 3 give ".../pdf/x/y,3".
     */
    public File getRevision(String identifier, String contentType, int revision) {
        return new File(getBasePath(identifier, contentType) + "," + revision);
    }

    /**
     * @return {@link #INSTANCE}
     */
    public static INTimeMachine getInstance() {
        // The shared instance is created from the static repositoryPath on the first call, so
        // setRepositoryPath must run before that. Later path changes do not affect the cached
        // instance.
        if (INSTANCE == null)
            INSTANCE = new INTimeMachine(repositoryPath);
        return INSTANCE;
    }

    /**
     * Creates the version file if it is missing and overwrites its contents with the number as
     * text.
     */
    public void set_version(int number) throws IOException {
        File file = new File(this.repository, "version");
        if (!file.exists())
            fad.util.io.Files.touch(file);
        fad.util.io.Files.writeFile(file, String.valueOf(number));
    }

    /**
     * Returns 0 when the version file is missing, unreadable or not an integer; parse errors are
     * logged, not thrown.
     */
    public int getVersion() {
        int number = 0;
        try {
            File file = new File(this.repository, "version");
            if (!file.exists())
                return number;
            number = Integer.parseInt(fad.util.io.Files.toString(file,
                    Charsets.US_ASCII));
        } catch (Exception e) {
            Assert.debug(e);
        }
        return number;
    }

    /**
     * The pieces returned by StringUtil.split for the encoded identifier are joined with "/" and
     * become nested directories under repository/contentType. The last piece becomes the file name
     * prefix that revisions share.
     */
    public String getBasePath(String identifier, String contentType) {
        final String[] dirs = StringUtil.split(encodeIdentifier(identifier), 4,
                false);
        return Files.concat(
                Files.concat(this.repository.getAbsolutePath(), contentType),
                StringUtil.implode(dirs, "/"));
    }

  /**
   * Reihenfolge von alten Versionen nach neuen Versionen wird beibehalten!
   */
  public List<File> getRevisions(final String identifier,
      final String contentType) {
    // The path of revision 1 is used only to find the directory and the shared name prefix; the
    // revision 1 file itself need not exist.
    final File base = getRevision(identifier, contentType, 1);
    final File parent = base.getParentFile();
    final List<File> files = new ArrayList<File>();
    Files.listFiles(parent, files, false, new String[]{StringUtil.split(
        base.getName(), ",")[0] + ",*"});
    // Sorts numerically on the part after the comma, so "a,2" comes before "a,10", which a plain
    // name sort would reverse.
    Collections.sort(files, new Comparator<File>() {
      public int compare(File o1, File o2) {
        return Integer.valueOf(o1.getName().split(",")[1]).compareTo(
            Integer.valueOf(o2.getName().split(",")[1]));
      }
    });
    return files;
  }

    /**
     * Lists and sorts revisions the same way as getRevisions and returns the highest number, or 0
     * when no revision file exists.
     */
    public int getLatestRevisionNumber(String identifier, String contentType) {
        int number = 0;

        File base = getRevision(identifier, contentType, 1);
        File parent = base.getParentFile();
        List<File> files = new ArrayList<File>();
        Files.listFiles(parent, files, false, new String[]{StringUtil.split(
                base.getName(), ",")[0] + ",*"});
        Collections.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return Integer.valueOf(o1.getName().split(",")[1]).compareTo(
                        Integer.valueOf(o2.getName().split(",")[1]));
            }
        });
        if (files.size() > 0) {
            String[] parts = StringUtil.split(files.get(files.size() - 1)
                    .getName(), ",");
            return Integer.valueOf(parts[1]);
        }

        return number;
    }

    /**
     * Reads only the first characters, up to the marker's length, and compares them with a fixed
     * marker that identifies diff files. A file shorter than the marker cannot match, and the
     * reader is always closed.
     */
    public boolean isDiff(File file) throws Exception {
        FileReader r = new FileReader(file);
        BufferedReader reader = new BufferedReader(r);
        String versionID = "%XDZ004%";
        CharBuffer buf = CharBuffer.allocate(versionID.length());
        try {
            reader.read(buf.array(), 0, buf.length());
            return buf.toString().equals(versionID);
        } finally {
            reader.close();
        }
    }

    /**
     * Returns a new temporary file holding the requested revision; the stored files are not
     * changed. A missing revision raises RevisionNotFoundException, and any other failure is
     * wrapped in IllegalArgumentException.
     */
    public File checkOut(String identifier, String contentType, int revision)
            throws RevisionNotFoundException {
        try {
            File file = getRevision(identifier, contentType, revision);
            File output = null;
            if (!file.exists())
                throw new RevisionNotFoundException("Revision '"
                        + file.getAbsolutePath() + "' doesn't exist.",
                        identifier, revision);
            int latest = getLatestRevisionNumber(identifier, contentType);
            // The latest revision is always stored in full, so a plain copy is enough.
            if (revision == latest) {
                File tmp_file = fad.util.io.Files.getTempFileName(
                        identifier.replace("/", "") + "." + contentType);
                fad.util.io.Files.copyFile(getRevision(identifier, contentType, latest), tmp_file);
                return tmp_file;
            }
            // Shortcut for revisions two or more behind the latest: a stored file that is not a
            // diff is already complete and is copied directly. A revision exactly one behind the
            // latest goes through the loop once.
            if (latest - revision > 1) {
                File revisionfile = getRevision(identifier, contentType,
                        revision);
                if (!isDiff(revisionfile)) {
                    File tmp = fad.util.io.Files.createTempFile("evvemex", "."
                            + contentType);
                    fad.util.io.Files.copyFile(revisionfile, tmp);
                    return tmp;
                }
            }
            // Walks back one step at a time. For example, with latest 3 and revision 1, step i=3
            // applies ",2" to ",3" to give tmpA, and step i=2 applies ",1" to tmpA to give tmpB.
            // tmpA is deleted and tmpB is returned. Full (non-diff) files replace the
            // reconstruction instead of patching it.
            for (int i = latest; i > revision; i--) {
                final File previous = output;
                final File patch = getRevision(identifier, contentType, i - 1);
                final File revisionfile = (output != null) ? output : getRevision(
                        identifier, contentType, i);
                if (isDiff(patch)) { // Ist Patch-Datei
                    output = fad.util.io.Files.createTempFile("evvemex", "." + contentType);
                    DeltaDiff.patch(patch, revisionfile, output);
                } else {
                    output = fad.util.io.Files.createTempFile("evvemex", "." + contentType);
                    fad.util.io.Files.copyFile(patch, output);
                }
                // An empty result, such as a failed patch, is replaced by a copy of the newer
                // reconstruction so the caller still gets content.
                if (output.length() == 0) {
                    SystemUtil.logger
                            .severe("Timemachine Fallback: show latest revision");
                    fad.util.io.Files.copyFile(revisionfile, output);
                }
                // Each intermediate temp file is deleted once the next step has been built from
                // it, so only the returned file remains.
                if (previous != null)
                    previous.delete();
            }
            return output;
        } catch (RevisionNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String temporary_filename(String path, int revision) {
        StringBuffer filename = new StringBuffer();
        filename.append(path);
        filename.append(revision);
        return String.valueOf(filename.toString().hashCode());
    }

    /**
     * Turns "/" into "$" and strips a trailing ".xml". For example, "a/b.xml" becomes "a$b".
     * Identifiers that already contain "$" are rejected because decoding could not tell them
     * apart.
     */
    public static String encodeIdentifier(String identifier) {
        if (identifier.contains("$"))
            throw new IllegalArgumentException(
                    "identifier contains $-character");
        if (identifier.endsWith(".xml")) {
            identifier = identifier.substring(0, identifier.length() - 4);
        }
        return identifier.replace("/", "$");
    }

    /**
     * Always appends ".xml". For example, "a$b" becomes "a/b.xml", even when the original
     * identifier had no such suffix.
     */
    public static String decodeIdentifier(String identifier) {
        return identifier.replace("$", "/") + ".xml";
    }

    /**
     * Overwrites any existing file of that revision. Parent directories are created only when
     * reapplyDestination is true. The output stream is closed here, and the input stream is left
     * for the caller.
     */
    public File saveRevision(InputStream is, String identifier,
            String contentType, int revision, boolean reapplyDestination)
            throws IOException {
        File file = getRevision(identifier, contentType, revision);
        if (reapplyDestination)
            file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        try {
            Streams.copy(is, os);
        } finally {
            os.close();
        }
        return file;
    }

    public int checkIn(InputStream is, String identifier, String contentType) {
        return checkIn(is, identifier, contentType, true);
    }

    public int checkIn(InputStream is, String identifier, String contentType,
            boolean is_latest) {
        return checkIn(is, identifier, contentType, is_latest, -1);
    }

  /**
   * Returns the revision number written, or -1 after logging any failure.
   */
  public int checkIn(InputStream is, String identifier, String contentType,
      boolean is_latest, int newRevisionNew) {
        int newRevision = -1;
        try {
      // With no revision 1 yet, or when is_latest is false, the stream overwrites revision 1 and
      // the result is 1.
      if (!getRevision(identifier, contentType, 1).exists() || !is_latest) {
                File path = getRevision(identifier, contentType, 1);
                path.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(path);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                newRevision = 1;
                try {
                    Streams.copy(new BufferedInputStream(is), bos);
                } finally {
                    bos.close();
                }
            } else {
        File base = getRevision(identifier, contentType, 1);
        File parent = base.getParentFile();
        List<File> files = new ArrayList<File>();
        Files.listFiles(parent, files, false, new String[]{StringUtil.split(
            base.getName(), ",")[0]
            + ",*"});
        int count = files.size();
        Collections.sort(files, (File o1, File o2) -> (Integer.valueOf(o1.getName().split(",")[1]).compareTo(Integer.valueOf(o2.getName().split(",")[1]))));
        // The list is never empty here because revision 1 exists, so the next number is the
        // highest existing number plus one.
        int newRevisionX = Integer.valueOf(StringUtil.split(files.get(count - 1).getName(), ",")[1]) + 1;

                // An explicit number is used only in the range 0 to the highest existing number,
                // and it overwrites that revision. For example, with revisions 1 to 3,
                // newRevisionNew=2 writes ",2", while -1 or 5 writes ",4".
                if (newRevisionNew < newRevisionX && newRevisionNew > -1)
                    newRevision = newRevisionNew;
                else
                    newRevision = newRevisionX;
                saveRevision(is, identifier, contentType,
                        newRevision, false);
            }
        } catch (Exception e) {
            Assert.debug(e);
            return -1;
        }
        return newRevision;
    }

    /**
     * Filters repository files of one content type and collects the decoded identifiers that match
     * a wildcard as a side effect. The collected list keeps growing across calls and is never
     * cleared.
     */
    private class IdentifierFilter implements Functions.Predicate<File> {
        private String matchString = "*";
        private String contentType;
        private File repository;
        private List<String> matchingIdentifiers = new ArrayList<String>();

        public IdentifierFilter(String matchString, String contentType) {
            super();
            this.contentType = contentType;
            this.matchString = matchString;
            this.repository = new File(Files.concat(
                    INTimeMachine.this.repository.getAbsolutePath(), contentType));
        }

        public List<String> getMatchingIdentifiers() {
            return matchingIdentifiers;
        }

        public boolean apply(File file) {
            if (file.isDirectory()) {
                return false;
            }
            try {
                final String relName = Files.getRelativePath(
                        repository, file);
                // The pattern "*,1" accepts only the revision 1 file, so each identifier is added
                // once.
                if (!Files.matchWildcard(relName, "*,1", true))
                    return false;
                final String[] parts = StringUtil.split(relName, "/");

                StringBuffer identifier = new StringBuffer();
                // Joins the directory segments without a separator, which undoes the "/" join done
                // in getBasePath and restores the encoded identifier before it is decoded.
                for (int i = 0; i < parts.length - 1; i++) {
                    identifier.append(parts[i]);
                }
                identifier.append(StringUtil.split(parts[parts.length - 1],
                        ",")[0]);
                String ident = decodeIdentifier(identifier.toString());
                if (!Files.matchWildcard(ident, matchString, true))
                    return false;
                matchingIdentifiers.add(ident);
            } catch (IOException e) {
                // IOException is wrapped because Predicate.apply cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
            return true;
        }

    }

    /**
     * Demo: checks in two files under a fresh unique identifier as revisions 1 and 2. It then
     * checks out revision 1, which goes through the reconstruction loop once, and prints the temp
     * file path and size.
     */
    public static void main(String[] args) {
        try {
            INTimeMachine tm = new INTimeMachine("/tmp/tm");
            String id = StringUtil.uniqid(null);
            tm.checkIn(new FileInputStream(new File("/home/jdoe/first.pdf")),
                    id, "pdf");
            tm.checkIn(new FileInputStream(new File("/home/jdoe/last.pdf")),
                    id, "pdf");
            File out = tm.checkOut(id, "pdf", 1);
            System.out.println(out.getAbsolutePath());
            System.out.println("size: " + out.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
