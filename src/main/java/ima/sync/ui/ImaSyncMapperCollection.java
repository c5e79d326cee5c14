/*
 * Registers the ImaSyncCounters markup name and maps it to the counters node and model classes.
 */
package ima.sync.ui;

import fad.markup.Mapper;

import ima.sync.IMA_sync_counters_model;

public class ImaSyncMapperCollection {

    public static final Mapper ImaSyncCounterDataProvider = new Mapper("ImaSyncCounters", IMA_sync_counters_model_markup_node.class, IMA_sync_counters_model.class);
}
