package fad.swingXt.binding.data;

/**
 * A value could not be converted between its text and its field's type.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}
}
