/*
 * Registers the basic directory chooser delegate class name under DirectoryChooserUI, appending it
 * after the entries the base class adds.
 */
package fad.swingXt.plaf;

import fad.swingXt.INDirectoryChooser;

import java.util.Arrays;
import java.util.List;

public class INDirectoryChooserAddon extends Component_laf_addon_base
{

    @Override
    public String name()
    {
        return INDirectoryChooser.class.getName();
    }
    
    @Override
    protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
    {
    	super.add_defaults(addon, defaults);
    	
    	// One key/value pair; the value is a class name string, so the delegate class is not
    	// loaded here.
    	defaults.addAll(Arrays.asList(
    	 
    		"DirectoryChooserUI", "fad.swingXt.plaf.basic.BasicINDirectoryChooserUI"
    	
    	));
    	
    }
}
