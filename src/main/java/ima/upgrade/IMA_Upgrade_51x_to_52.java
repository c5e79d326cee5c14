package ima.upgrade;

import fad.xml.db.IDADatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.evvemex.ima.IMA_app_advisor;

/**
 * From 5.1.x to 5.2, before the database opens: 5.1 kept the database files directly in the
 * database folder, 5.2 keeps them in the folder of its database version ("2.2"). The old files are
 * moved into the folder "5.1" beside it; the time machine stays, and the new, empty database is
 * then built from it, as for any new database with a time machine.
 */
public class IMA_Upgrade_51x_to_52 extends IMA_Upgrade {

    static final String OLD_DATABASE = "5.1";

    public IMA_Upgrade_51x_to_52() {
        super(false);
    }

    @Override
    protected boolean required(IMA_app_advisor advisor) {
        File db = advisor.getDBLocation();
        return new File(db, "dom.dbx").isFile() && !new File(db, IDADatabase.STANDARD_DB_VERSION).exists();
    }

    @Override
    protected void run(IMA_app_advisor advisor) throws IOException {
        File db = advisor.getDBLocation();
        File old = new File(db, OLD_DATABASE);
        old.mkdirs();
        File[] files = db.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            boolean database_file = file.isFile() && (name.endsWith(".dbx") || name.endsWith(".log") || name.endsWith(".lck"));
            if (database_file || (file.isDirectory() && "journal".equals(name))) {
                Files.move(file.toPath(), new File(old, name).toPath());
            }
        }
    }
}
