package net.evvemex.ima.gui.action;

import managed_data.Managed_configuration;

import net.evvemex.ida.gui.action.Choose_as_overlay_action;

/**
 * Chooses a broker in an overlay ("cmd_choose_broker_as_overlay") and binds it to the calling
 * document under the relation "Broker", unless the markup names another configuration or relation.
 */
public class Choose_broker_as_overlay_action extends Choose_as_overlay_action {

    public static final String ENTITY = "Broker";

    public Choose_broker_as_overlay_action() {
        setActionCommand("cmd_choose_broker_as_overlay");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        if (getParameter("config") == null) {
            putParameter("config", Managed_configuration.forName(ENTITY).getConfigFileName());
        }
        if (getParameter("relation") == null) {
            putParameter("relation", ENTITY);
        }
        return super.doExecute();
    }
}
