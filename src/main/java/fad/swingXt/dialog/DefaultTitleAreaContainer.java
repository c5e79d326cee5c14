/*
 * Stacks a title band, a separator and a replaceable content pane, and implements the
 * TitleAreaContainer operations on them. The band, built once in the constructor, holds a bold
 * title, an HTML-wrapped message line and a banner image. Messages and errors share one message
 * label: while an error shows, new messages are only stored, and clearing the error restores the
 * stored message and its icon. The error and banner images are registered by key in the shared
 * image registry at class load.
 */
package fad.swingXt.dialog;

import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.resource.GUIResources;
import fad.swingXt.resource.impl.Image_registry;
import fad.util.SystemUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class DefaultTitleAreaContainer extends Swing_panel implements
		TitleAreaContainer {

	/**
	 * Read only by createTitleArea, which the constructor runs; when null the band is white.
	 */
	private Color titleAreaColor;
	private JLabel titleLabel;
	private JComponent titleArea;
	private JLabel titleImageLabel;
	/**
	 * Kept non-null, since setMessage stores null as an empty string and then calls equals on this
	 * field.
	 */
	private String message = "";
	private String errorMessage;
	private Image messageImage, errorMsgImage, titleImage;
	private JLabel messageLabel;
	private Container dialogArea;
	/**
	 * True while an error holds the message label; messages set meanwhile are stored but not
	 * shown.
	 */
	private boolean showingError = false;
	private JSeparator separator;

	public static final String IMG_TITLE_ERROR = "title_error_image";//$NON-NLS-1$
	public static final String IMG_TITLE_BANNER = "title_banner";//$NON-NLS-1$

	/**
	 * Title text is inset 6 from the top and 22 from the left; the message and the banner image
	 * use 4 and 44.
	 */
	private static final int VGAP_TITLE = 6;
	private static final int HGAP_TITLE = 22;
	private static final int VGAP_MESSAGE = 4;
	private static final int HGAP_MESSAGE = 44;

	static {
		// Runs once at class load, so both images are registered before any instance looks them up
		// by key.
		Image_registry reg = GUIResources.getImageRegistry();
		reg.put(IMG_TITLE_ERROR, SystemUtil.createImage(
				DefaultTitleAreaContainer.class, "images/title_error.gif"));//$NON-NLS-1$
		reg.put(IMG_TITLE_BANNER, SystemUtil.createImage(
				DefaultTitleAreaContainer.class, "images/title_banner.gif"));//$NON-NLS-1$
	}

	public DefaultTitleAreaContainer() {

		init();
	}

	private void init() {

		this.setOpaque(true);

		// Three rows: title band and separator at natural height, content filling the rest;
		// hidemode 3 keeps hidden rows out of the layout.
		this.setLayout(new MigLayout("hidemode 3, gap 0, ins 0",
				"[fill, grow]", "[][][fill,grow]"));
		this.add(getTitleArea(), "cell 0 0, growx, growy 0");
		separator = new JSeparator(SwingConstants.HORIZONTAL);

		int sep_h = separator.getPreferredSize().height;

		this.add(separator, "cell 0 1, growx, growy 0");
		this.setContentPane(new Swing_panel(new GridBagLayout()));
	}

	public void setContentPane(Container dialogArea) {

		// The previous content is removed first so cell 0 2 never holds two panels.
		if (this.dialogArea != null)
			remove(this.dialogArea);

		this.add(dialogArea, "cell 0 2, grow");
		this.dialogArea = dialogArea;

		Swing.revalidate_component(dialogArea);
	}

	public Container getContentPane() {

		return dialogArea;
	}

	public void setTitleAreaVisible(boolean visible) {
		if (getTitleArea() != null) {
			getTitleArea().setVisible(visible);
			separator.setVisible(visible);

			this.revalidate();
		}
	}

	public void setTitleAreaText(String text) {
		if (titleLabel == null)
			return;
		if (text == null)
			text = " ";//$NON-NLS-1$

		titleLabel.setText(text);
	}

	public void setTitleAreaColor(Color color) {
		this.titleAreaColor = color;
	}

	/**
	 * A null image is ignored and the current banner stays.
	 */
	public void setTitleAreaImage(Image image) {
		if (image != null) {
			this.titleImage = image;

			titleImageLabel.setIcon(new ImageIcon(titleImage));
			titleImageLabel.setVisible((titleImage != null));
		}
	}

	public void setMessage(String message, Image image) {

		// Images are compared by identity, so an equal but distinct Image still triggers an
		// update.
		if (this.message.equals(message) && this.messageImage == image)
			return;

		this.message = message;
		if (message == null)
			this.message = ""; //$NON-NLS-1$

		// With an icon, a leading space separates it from the text, e.g. "Saved" is shown as "
		// Saved".
		if (image != null) {
			message = " " + this.message; // insert space between image and message text //$NON-NLS-1$
		}

		this.messageImage = image;

		if (!showingError) {
			updateMessage(message);

			if (this.messageImage != null) {
				messageLabel.setIcon(new ImageIcon(this.messageImage));
			}

			setImageLabelVisible(this.messageImage != null);
		}
	}

	/**
	 * Clears the message icon when it should not be visible.
	 * 
	 * @param shouldVisible
	 */
	private void setImageLabelVisible(boolean shouldVisible) {
		if (!shouldVisible)
			messageLabel.setIcon(null);
	}

	/**
	 * Updates the message control with a new message.
	 */
	private void updateMessage(String message) {
		// Wrapping lets the label render the text as HTML, e.g. "Done" becomes
		// "<html>Done</html>"; text already starting with the tag is kept as is.
		if (message != null && !message.startsWith("<html>")) {
			message = "<html>" + message + "</html>";
		}
		if (messageLabel != null)
			messageLabel.setText(message);

	}

	public JComponent getTitleArea() {
		if (titleArea == null) {
			titleArea = createTitleArea();
		}
		return titleArea;
	}

	public void setMessage(String newMessage) {
		setMessage(newMessage, null);
	}

	public void setErrorMessage(String newErrorMessage) {
		// Null-safe equality makes repeating the current error, or clearing an absent one, a
		// no-op.
		if (this.errorMessage == null ? newErrorMessage == null : this.errorMessage
				.equals(newErrorMessage))
			return;

		this.errorMessage = newErrorMessage;
		// Clearing the error restores the stored message and its image.
		if (errorMessage == null) {
			if (showingError) {
				showingError = false;

			}
			if (newErrorMessage == null) {
				newErrorMessage = ""; //$NON-NLS-1$
			}
			// Restores the stored message with the same leading-space rule setMessage uses.
			updateMessage(messageImage != null ? " " + message : message); //$NON-NLS-1$
			messageLabel.setIcon(messageImage != null ? new ImageIcon(messageImage) : null);
		} else {
			// error message should have an image
			updateMessage(" " + errorMessage); // Add separator space //$NON-NLS-1$

			// Show the error message only if it isn't already showing
			if (!showingError) {
				showingError = true;

				// The error icon is fetched from the registry on entering the error state and
				// reused while it lasts.
				errorMsgImage = GUIResources.getImage(IMG_TITLE_ERROR);
			}

			messageLabel.setIcon(new ImageIcon(errorMsgImage));
		}
	}

	public void clearErrorMessage() {
		setErrorMessage(null);
	}

	protected JComponent createTitleArea() {

		Color bg;
		if (titleAreaColor != null)
			bg = titleAreaColor;
		else
			bg = Color.WHITE;

		this.titleLabel = new JLabel();
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		titleLabel.setText(" ");//$NON-NLS-1$

		this.titleImageLabel = new JLabel();
		titleImage = GUIResources.getImage(IMG_TITLE_BANNER);
		titleImageLabel.setIcon(new ImageIcon(titleImage));

		messageLabel = new JLabel();
		messageLabel.setOpaque(false);
		messageLabel.setText(" "); //$NON-NLS-1$

		titleArea = new Swing_panel(new GridBagLayout());
		titleArea.setBackground(bg);
		titleArea.setOpaque(true);

		// Grid: title in row 0 and message in row 1 of column 0, both stretching sideways; the
		// message row takes extra height.
		GridBagConstraints c = Swing.makeGBC(0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(VGAP_TITLE, HGAP_TITLE, 0, 0));
		c.weightx = 1;
		titleArea.add(titleLabel, c);

		Insets mInsets = new Insets(VGAP_MESSAGE, HGAP_MESSAGE, 0, 0);

		c = Swing.makeGBC(0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, mInsets);
		c.weightx = 1;
		c.weighty = 1;
		titleArea.add(messageLabel, c);

		// The banner sits in column 1 across both rows at its natural size.
		c = Swing.makeGBC(1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, mInsets);
		c.gridheight = 2;
		titleArea.add(titleImageLabel, c);

		int h = new ImageIcon(titleImage).getIconHeight();

		return titleArea;
	}

}
