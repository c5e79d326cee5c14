/*
 * Opens the fund redeployment's UI document. If the parent window has a parent UI document, that
 * document is stored first, and it is passed on as the parent of the new view.
 */
package net.evvemex.ima.gui.action;

import ima.controller.Fonds_redeployment;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Open_action;

public class Fonds_redeployment_open_action extends Open_action 
{
  
    public Fonds_redeployment_open_action() {
        setActionCommand( "cmd_open_fonds_redeployment" );
        // Open_action starts disabled; the fund's view runs this one through the dispatcher, which skips it then
        setEnabled( true );
    }
    
    @Override
    protected boolean doExecute() throws Throwable {
      Fonds_redeployment fonds_redeployment = Fonds_redeployment.instance();
      // The result is checked for both null and empty before the parent document is stored.
      Optional parent = getParentDocument( parent_window() );
      if ( parent != null && parent.isPresent() )
          ((Managed_ui_document) parent.get()).getMNDocument().store( File_line.file_line("Fonds_redeployment_open_action") );
      show_document( fonds_redeployment.create_ui_document(), null, null, parent );
      return true;
    }
}
