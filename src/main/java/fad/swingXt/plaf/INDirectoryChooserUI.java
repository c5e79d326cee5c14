/*
 * Empty marker interface for directory chooser delegates.
 */
package fad.swingXt.plaf;

public interface INDirectoryChooserUI
{

}
