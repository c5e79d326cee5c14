/*
 * Message subclass that holds the parts of an error report: a title, short and detailed message
 * texts, a category and the causing Throwable. All of these are set through plain setters after
 * construction.
 */
package fad.app.error;

import fad.app.impl.dialog.Message;
import fad.util.LogUtils;

public class ErrorInfo extends Message {
	private String title;
	private String basicErrorMessage;
	private String detailedErrorMessage;
	private String category;
	private Throwable errorException;

	/**
	 * The level passed up is always LogUtils.INFO, whatever error the fields later describe. Every
	 * other field starts null until its setter is called.
	 */
	public ErrorInfo(String message) {
		super(message, LogUtils.INFO.intValue());
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBasicErrorMessage() {
		return basicErrorMessage;
	}

	public void setBasicErrorMessage(String basicErrorMessage) {
		this.basicErrorMessage = basicErrorMessage;
	}

	public String getDetailedErrorMessage() {
		return detailedErrorMessage;
	}

	public void setDetailedErrorMessage(String detailedErrorMessage) {
		this.detailedErrorMessage = detailedErrorMessage;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Throwable getErrorException() {
		return errorException;
	}

	public void setErrorException(Throwable errorException) {
		this.errorException = errorException;
	}
}
