/*
 * A checked exception meaning a contract is incomplete; it supplies its own fixed message, two
 * parts split by a newline.
 */
package net.evvemex.ima.gui.node;

import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_supplier;

public class Contract_incomplete_exception extends Exception implements Message_supplier {

  public Message message () {
    return new Message ("Der Antrag ist unvollständig\nDer Antrag ist unvollständig. Der Antrag muss vollständig ausgefüllt sein.");
  }
}
