/*
 * Base class for dialog pages: a View_base that keeps title, description, message, error message
 * and image as plain mutable fields. The setters do no checks and fire no events, so whatever
 * shows the page must read the values again.
 */
package fad.app.impl.dialog;

import fad.app.impl.view.View_base;

import java.awt.Image;

/**
 * Holds the title, description, message, error message and image of a dialog page.
 */
public abstract class AbstractDialogPage extends View_base implements DialogPage {

	private String title;
	private String description;
	private String message;
	private String errorMessage;
	private Image image;

	protected AbstractDialogPage() {
		super();
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Not an override like the other getters.
	 */
	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}
}
