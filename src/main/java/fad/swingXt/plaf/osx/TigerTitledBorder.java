/*
 * An empty class; TigerSplitPaneUI checks child borders against this type.
 */
package fad.swingXt.plaf.osx;

public class TigerTitledBorder {
}
