/*
 * Sets user.home and the time machine repository to temporary folders and installs an advisor with
 * a fixed vendor and name, all once for the class. The test writes one revision file into the
 * repository, runs the backup action with a target folder, and checks that exactly one .iba zip
 * appears there and that it holds that revision with its bytes unchanged.
 */
package net.evvemex.ima.gui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_version;
import fad.timemachine.INTimeMachine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A backup holds every file of the time machine, in an .iba file of the chosen folder.
 */
public class BackupTimemachineTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static File repository;

    @BeforeClass
    public static void open() throws Exception {
        // the action runs headless, with no launcher and no window to hang its dialogs on
        System.setProperty("java.awt.headless", "true");
        // user.home is redirected so the action writes nothing under the real home folder.
        System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
        ApplicationServerAdvisor advisor = new ApplicationServerAdvisor() {
            @Override
            public String getVendor() {
                return "evvemex";
            }

            // The name is the title in the backup's file name, which the test checks at its end.
            @Override
            public String name() {
                return "ima";
            }
        };
        advisor.setVersion(new Application_version(new Properties()));
        Application.getInstance().setAdvisor(advisor);
        repository = tmp.newFolder("db");
        // The path must be set before getInstance is first called, since the test reads the
        // repository back through the instance.
        INTimeMachine.setRepositoryPath(repository.getAbsolutePath());
    }

    @Test
    public void backs_up_the_time_machine() throws Throwable {
        File repository = INTimeMachine.getInstance().getRepository();
        // A revision is stored as its id's file with ",1" appended, under the type and document
        // folders.
        File revision = new File(repository, "xml/Person/4711.xml,1");
        revision.getParentFile().mkdirs();
        Files.write(revision.toPath(), "<Person><Name>Mustermann</Name></Person>".getBytes(StandardCharsets.UTF_8));
        File backups = tmp.newFolder("backup");

        BackupTimemachine backup = new BackupTimemachine();
        Map<Object, Object> parameters = new HashMap<>();
        parameters.put("backup_path", backups.getAbsolutePath());
        // backup_path names the folder the .iba file is written to, and execute is expected to
        // return true.
        assertTrue(backup.execute(parameters));

        File[] iba = backups.listFiles((dir, name) -> name.endsWith(".iba"));
        // Exactly one .iba file is expected, so a backup must not write a second archive into the
        // folder.
        assertEquals(1, iba.length);
        // <time>-<vendor>-<title>.iba, the title being the application's name
        assertTrue(iba[0].getName(), iba[0].getName().endsWith("-evvemex-ima.iba"));
        try (ZipFile zip = new ZipFile(iba[0])) {
            // The entry is found by the end of its name, so the test does not fix the folder
            // prefix inside the zip.
            ZipEntry entry = zip.stream().filter(e -> e.getName().endsWith("4711.xml,1")).findFirst().orElse(null);
            assertNotNull(entry);
            assertEquals("<Person><Name>Mustermann</Name></Person>",
                         new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
