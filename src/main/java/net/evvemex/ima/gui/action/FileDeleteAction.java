/*
 * Deletes the file named by the "file" parameter and returns whether File.delete succeeded.
 */
package net.evvemex.ima.gui.action;

import fad.lang.Types;
import fad.swingXt.action.Swing_action_base;

public class FileDeleteAction extends Swing_action_base {

  public FileDeleteAction() {
    setActionCommand("cmd_file_delete");
  }

  @Override
  protected boolean doExecute() {
    final String file = (String) getParameter("file");
    return Types.decode_file(file).delete();
  }

}
