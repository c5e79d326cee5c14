/*
 * Checks the phase selection and error handling of IMA_Upgrade.upgrade through three small upgrade
 * subclasses that the tests only construct, never pass anywhere, so construction alone must make
 * them known to upgrade. The boolean given to super picks the phase, and it matches the second
 * argument of upgrade. Every subclass appends its tag to the shared static list ran when it runs.
 * The tests expect upgrade to return true when a required upgrade of the phase ran, false when
 * none did, and an IMA_upgrade_error when one throws.
 */
package ima.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.evvemex.ima.IMA_app_advisor;

import org.junit.Test;

/**
 * Upgrades run in their phase only, only when their data needs them, and a failing one stops the
 * start with an upgrade error.
 */
public class IMA_UpgradeTest {

    /**
     * Static and shared by every upgrade class and test; only the first test clears it before use.
     */
    static final List<String> ran = new ArrayList<>();

    static class Before_database extends IMA_Upgrade {
        /**
         * A field rather than a constant, so the test can switch an already constructed upgrade
         * off.
         */
        boolean required = true;
        Before_database() { super(false); }
        @Override protected boolean required(IMA_app_advisor advisor) { return required; }
        @Override protected void run(IMA_app_advisor advisor) { ran.add("before"); }
    }

    static class With_database extends IMA_Upgrade {
        With_database() { super(true); }
        @Override protected boolean required(IMA_app_advisor advisor) { return true; }
        @Override protected void run(IMA_app_advisor advisor) { ran.add("with"); }
    }

    static class Failing extends IMA_Upgrade {
        static boolean broken;
        Failing() { super(true); }
        /**
         * Follows the static flag, so the test can make this upgrade required after constructing
         * it and switch it off again.
         */
        @Override protected boolean required(IMA_app_advisor advisor) { return broken; }
        /**
         * A checked exception whose message the test expects to find as the cause of the upgrade
         * error.
         */
        @Override protected void run(IMA_app_advisor advisor) throws Exception { throw new java.io.IOException("disk full"); }
    }

    @Test
    public void runs_the_required_upgrades_of_a_phase() throws Exception {
        ran.clear();
        Before_database before = new Before_database();
        // Constructed in the other phase, so the false-phase call must not run it, and ran holds
        // only "before".
        new With_database();
        // A null advisor is enough, since none of these upgrades reads it.
        assertTrue(IMA_Upgrade.upgrade(null, false));
        assertEquals(List.of("before"), ran);

        before.required = false;
        // With this second instance also switched off, the false result shows that no required
        // upgrade of this phase remained and nothing new was appended.
        new Before_database().required = false;
        assertFalse(IMA_Upgrade.upgrade(null, false));
        assertEquals(List.of("before"), ran);
    }

    @Test
    public void a_failing_upgrade_is_an_upgrade_error() {
        new Failing();
        Failing.broken = true;
        try {
            // fail() is reached only when upgrade returns without throwing the wrapped error.
            IMA_Upgrade.upgrade(null, true);
            fail();
        } catch (IMA_Upgrade.IMA_upgrade_error e) {
            assertEquals("disk full", e.getCause().getMessage());
        } finally {
            // Reset in finally, so later true-phase calls in the same JVM do not find the failing
            // upgrade required.
            Failing.broken = false;
        }
    }
}
