package ima.upgrade;

import fad.app.impl.Application_boot_properties;
import fad.timemachine.INTimeMachine;

import net.evvemex.ima.IMA_app_advisor;

/**
 * From time machine version 20 to 21, once the database runs: the documents are written into the
 * time machine anew from the database. The rebuild is asked for through the boot properties and
 * runs when the main window opens (and then rebuilds the database from the time machine); the time
 * machine is marked as version 21.
 */
public class IMA_Upgrade_db20_to_db21 extends IMA_Upgrade {

    static final int FROM = 20;
    static final int TO = 21;

    public IMA_Upgrade_db20_to_db21(IMA_app_advisor advisor) {
        super(true);
    }

    @Override
    protected boolean required(IMA_app_advisor advisor) {
        return advisor.timemachine().getVersion() == FROM;
    }

    @Override
    protected void run(IMA_app_advisor advisor) throws Exception {
        Application_boot_properties boot_properties = new Application_boot_properties(advisor);
        boot_properties.rebuild_tm_enabled(true);
        boot_properties.store();
        INTimeMachine timemachine = advisor.timemachine();
        timemachine.set_version(TO);
    }
}
