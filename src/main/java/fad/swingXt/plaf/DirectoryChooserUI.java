/*
 * Empty component delegate type with no behaviour beyond ComponentUI.
 */
package fad.swingXt.plaf;

import javax.swing.plaf.ComponentUI;

public class DirectoryChooserUI extends ComponentUI {

}
