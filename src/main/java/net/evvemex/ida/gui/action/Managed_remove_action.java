/*
 * Removes a child document from a parent's named relation. doExecute throws
 * IllegalArgumentException when parent_id is missing, the relation parameter is empty, or the
 * parent has no such relation. It loads the parent, then the child for the progress text, removes
 * the child by id and re-transforms the parent.
 */
package net.evvemex.ida.gui.action;

import managed_data.ManagedRelationDescription;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

public class Managed_remove_action extends Managed_abstract_action
{
  
  /**
   * These parameters carry Managed_document_id values, not strings; doExecute casts them.
   */
  public static String IDA_PARENT_ID_PARAMETER_KEY = "parent_id";
  public static String IDA_CHILD_ID_PARAMETER_KEY = "child_id";

  public Managed_remove_action()
  {
    super("cmd_remove");
    getFace().setProgressText("Entfernen ...");
  }
  
  @Override
  protected boolean doExecute() throws Throwable
  {
    Managed_document_id parentId = (Managed_document_id) getParameter(IDA_PARENT_ID_PARAMETER_KEY);
    Managed_document_id childId  = (Managed_document_id) getParameter(IDA_CHILD_ID_PARAMETER_KEY);
    String relationName = (String) getParameter(IDA_RELATION_PARAMETER_KEY);
    ManagedRelationDescription relationInfo;
    Managed_document parent;
    Managed_document child; 

    if (parentId == null) {
      throw new IllegalArgumentException("IDARemoveAction - no document id is given");
    }

    if (relationName == null || relationName.length() == 0) {
      throw new IllegalArgumentException("IDARemoveAction - no relationName given");
    }

    parent = Managed_document.load(parentId);
    relationInfo = parent.relation_info(relationName);

    if (relationInfo == null) {
      throw new IllegalArgumentException("invalid relationName: " + relationName);
    }

    // The child is loaded only to describe it in the progress text; the removal itself uses the
    // id.
    child = Managed_document.load(childId);

    setProgressDescription(child.description() + " wird entfernt.");
    relationInfo.removeObject(parent, childId, false);
    parent.transform(true);
    return true;
  }

}
