/*
 * Declares a subclass of IDAHistoryPage with no members of its own.
 */
package net.evvemex.ida.gui;

public class IDAMainHistoryPage extends IDAHistoryPage {

}
