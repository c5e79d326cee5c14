/*
 * Contract for combo box delegates exposing a single refresh operation.
 */
package fad.swingXt.plaf;

public interface INComboBoxUI
{
    public void refresh();
}
