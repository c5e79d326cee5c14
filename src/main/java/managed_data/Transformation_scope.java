package managed_data;

import fad.xml.xslt.resolve.Managed_xsl_output_resolver;

import java.util.Map;

import ixrerix.XmlDocument;

/**
 * What one step of a transformation chain works on: the document being transformed, the current
 * XML (the input of the step, or the result after it), the stylesheet parameters, the resolvers,
 * the hash generator and the chain itself. Each step hands on a new scope with its result.
 */
public class Transformation_scope
{
	public final Abstract_document managed_document;
	public final XmlDocument document;
	public final Map<Object, Object> parameters;
	public final Managed_xsl_output_resolver outputResolver;
	public final Managed_xsl_uri_resolver uriResolver;
	public final Receiving_hash_generator receiving_hash_generator;
	public final Managed_transformation_chain transformationChain;

	public Transformation_scope(
		Abstract_document managed_document,
		XmlDocument document,
		Map<Object, Object> parameters,
		Managed_xsl_output_resolver outputResolver,
		Managed_xsl_uri_resolver uriResolver,
		Receiving_hash_generator receiving_hash_generator,
		Managed_transformation_chain transformationChain)
	{
		this.managed_document = managed_document;
		this.document = document;
		this.parameters = parameters;
		this.outputResolver = outputResolver;
		this.uriResolver = uriResolver;
		this.receiving_hash_generator = receiving_hash_generator;
		this.transformationChain = transformationChain;
	}
}
