package ima.upgrade;

import java.util.ArrayList;
import java.util.List;

import net.evvemex.ima.IMA_app_advisor;

/**
 * An upgrade of the data of an older release, run at start. Each upgrade registers itself when it
 * is made (IMA_app_advisor.initialize_upgrades) and belongs to one of two phases: before the
 * database is opened (false) or once it runs (true). upgrade runs those of a phase that their data
 * still needs, in the order they were made.
 */
public abstract class IMA_Upgrade {

    /** An upgrade failed; the program can't go on with the old data. */
    public static class IMA_upgrade_error extends Exception {
        public IMA_upgrade_error(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final List<IMA_Upgrade> upgrades = new ArrayList<>();

    private final boolean with_database;

    protected IMA_Upgrade(boolean with_database) {
        this.with_database = with_database;
        synchronized (upgrades) {
            upgrades.removeIf(upgrade -> upgrade.getClass() == getClass());
            upgrades.add(this);
        }
    }

    /** Whether the data still needs this upgrade. */
    protected abstract boolean required(IMA_app_advisor advisor);

    protected abstract void run(IMA_app_advisor advisor) throws Exception;

    /**
     * Runs the upgrades of the phase that are required. Returns whether any ran.
     */
    public static boolean upgrade(IMA_app_advisor advisor, boolean with_database) throws IMA_upgrade_error {
        List<IMA_Upgrade> phase = new ArrayList<>();
        synchronized (upgrades) {
            for (IMA_Upgrade upgrade : upgrades) {
                if (upgrade.with_database == with_database) {
                    phase.add(upgrade);
                }
            }
        }
        boolean any = false;
        for (IMA_Upgrade upgrade : phase) {
            if (!upgrade.required(advisor)) {
                continue;
            }
            try {
                upgrade.run(advisor);
            } catch (Exception e) {
                throw new IMA_upgrade_error(upgrade.getClass().getSimpleName() + " failed", e);
            }
            any = true;
        }
        return any;
    }
}
