package ima.sync;

import fad.syncml.Sync_item;
import fad.syncml.Sync_source;

import java.util.List;

/**
 * Funktionssicherstellung im Falle von Synchronisierungsfehlern (Dokumente werden
 * beim lokalen System nicht entfernt oder anderes...)
 *
 */
public interface Evvemex_slow_sync_source extends Sync_source {

    /**
     * Supplies extra items that correct local state left wrong by earlier sync failures.
     */
    public List<Sync_item> getCorrectionSyncItems(IMA_sync_mgr ima_sync_mgr);

    public List<String> createCorrectionGet();
}
