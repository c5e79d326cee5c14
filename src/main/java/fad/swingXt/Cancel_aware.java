package fad.swingXt;

/**
 * A dialog that remembers whether the user cancelled it.
 */
public interface Cancel_aware {

	boolean isDialogCancelled();

	void setDialogCancelled(boolean cancelled);
}
