package fad.swingXt.binding;

/**
 * A binding of a component to one column of a data model: the binding path names the column.
 */
public interface SimpleBinding extends NewBinding {

	void setColumnIdentifier(String identifier);
}
