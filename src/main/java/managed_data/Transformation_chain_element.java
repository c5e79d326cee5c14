package managed_data;

import java.io.IOException;
import java.util.function.Function;

import ixrerix.Xml;

/**
 * One step of a Managed_transformation_chain. A step runs only when its criterion accepts the
 * scope; otherwise the scope goes on unchanged.
 */
public abstract class Transformation_chain_element implements Function<Transformation_scope, Transformation_scope>
{
	private final Function<Transformation_scope, Boolean> transformation_criterion;
	private Xml.DocumentType document_result_type = Xml.DocumentType.JAXP_TREE;

	protected Transformation_chain_element(Function<Transformation_scope, Boolean> transformation_criterion)
	{
		this.transformation_criterion = transformation_criterion;
	}

	/// true if this step is to run on the given scope
	public boolean isEnabled(Transformation_scope transformation_scope)
	{
		Boolean enabled = transformation_criterion.apply(transformation_scope);
		return enabled != null && enabled;
	}

	@Override
	public Transformation_scope apply(Transformation_scope transformation_scope)
	{
		return isEnabled(transformation_scope) ? transform(transformation_scope) : transformation_scope;
	}

	protected abstract Transformation_scope transform(Transformation_scope transformation_scope);

	/// true if what the step reads (e.g. its stylesheet file) changed since it was last run; a step
	/// that reads nothing of its own is never modified
	protected boolean wasModified() throws IOException
	{
		return false;
	}

	/// the tree type of the result of this step
	public Xml.DocumentType document_result_type()
	{
		return document_result_type;
	}

	public void document_result_type(Xml.DocumentType document_result_type)
	{
		this.document_result_type = document_result_type;
	}
}
