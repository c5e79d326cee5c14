/*
 * Operations for a panel showing a title, message or error above a replaceable content pane;
 * DefaultTitleAreaContainer implements them and TitleAreaDialog forwards to it.
 */
package fad.swingXt.dialog;

import java.awt.Container;
import java.awt.Image;

public interface TitleAreaContainer {
	
	public void setMessage(String message, Image image);
	public void setMessage(String newMessage);
	public void setErrorMessage(String newErrorMessage);
	public void setTitleAreaText(String newTitle);
	public void setTitleAreaImage(Image image);
	public void setContentPane(Container dialogArea);
	public Container getContentPane();
	public void setTitleAreaVisible(boolean visible);

}
