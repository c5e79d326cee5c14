/*
 * Collects document ids from the "documentIds" parameter and starts a TransferReferenceTask with
 * those ids and the old and new reference strings, either directly or inside a progress dialog.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Progress_dialog;
import fad.lang.Types;
import fad.swingXt.action.Swing_action_base;
import fad.xml.dom.Node;

import fusion.lang.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evvemex.ima.task.TransferReferenceTask;

public class TransferReferenceAction extends Swing_action_base
{
  
  
  public TransferReferenceAction() {
    setActionCommand("cmd_transfer_reference"); 
  }
  
  

  @Override
  protected boolean doExecute() throws Throwable
  {
    Object documentIds = getParameters().get("documentIds"); 
    
    List list;
    
    if(documentIds instanceof String) {
      // A string is split on semicolons, so "a;b" yields the two ids "a" and "b".
      list = Arrays.asList((((String)documentIds).split(";")));
    }
    else if(documentIds instanceof List<?>) {
      list = new ArrayList<Object>();
      // Only Node entries contribute, each through its value; other items are skipped without
      // notice.
      for(Object o : ((List<?>)documentIds)) {
        if(o instanceof Node) {
          list.add(((Node)o).getValue());
        }
      }
    }
    else {
      // A null parameter or any other type ends the action without starting a task.
      return false;
    }
    
    String old_reference = Objects.cast(getParameters().get("oldReference"));
    String new_reference = Objects.cast(getParameters().get("newReference"));
    boolean background = Types.bool(getParameter("background"), false);
    
    
    
    TransferReferenceTask task = new TransferReferenceTask(list, old_reference, new_reference);
    // When "background" is true, the task's execute is called without a progress dialog; the
    // default is false.
    if(background) {
      task.execute();
    }
    else {
      new Progress_dialog(task).showPage();
    }
    
    return true;
  }
  
  
}
