/*
 * A Saxon resource collection for one entity name, set up with the shared XSL 2.0 transformer
 * configuration.
 */
package net.evvemex.ima;

import fad.collection.Iterators;
import fad.xml.dom.XSL_20_transformer;

import java.util.Iterator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.resource.AbstractResourceCollection;

public class XMLDB_resource_collection
	extends AbstractResourceCollection {

	private final String entity_name;

	public XMLDB_resource_collection (String entity_name) {
		super (XSL_20_transformer.config);
		this.entity_name = entity_name;
	}

	/**
	 * Both iterators return null from computeNext on every call, whatever the context and the
	 * entity name.
	 */
	@Override public Iterator <String> getResourceURIs (XPathContext context) {
		return new Iterators.Iterator_base <String> () {
			@Override protected String computeNext () {
				return null;
			}
		};
	}

	@Override public Iterator <? extends Resource> getResources (XPathContext context) {
		return new Iterators.Iterator_base <Resource> () {
			@Override protected Resource computeNext () {
				return null;
			}
		};
	}
}
