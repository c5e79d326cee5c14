/*
 * Contributes no entries, so init and uninit pass an empty array and leave UIManager unchanged.
 */
package fad.swingXt.plaf;

import fad.swingXt.INSplitPane;

import java.util.List;

public class INSplitPaneAddon extends Component_laf_addon_base
{
    @Override
    public String name()
    {
        return INSplitPane.class.getName();
    }
    
    @Override
    protected void add_defaults(Swing_laf_addon_registry pointer, List<Object> defaults)
    {
        super.add_defaults(pointer, defaults);
    }
}
