/*
 * Runs the cost stylesheet as a normal XSL chain element and falls back to the configuration's
 * check template when that fails. Any exception from the first transform is logged with
 * Assert.debug and then triggers the fallback. The fallback output keeps the check result but
 * replaces its cost element with an error marker. If the check template fails as well, the scope
 * is returned as it was passed in.
 */
package ima.controller;

import de.zendavio.util.Assert;

import fad.xml.dom.XSLException;

import java.util.function.Function;

import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Transformation_scope;
import managed_data.Xsl_transformation_chain_element;

import ixrerix.XML_element;
import ixrerix.Xml;

public class Generate_costs_transformation_chain_element
    extends Xsl_transformation_chain_element {
	public Generate_costs_transformation_chain_element(
	                                                   Managed_stylesheet xsl_stylesheet) {
		super(xsl_stylesheet);
	}

	public Generate_costs_transformation_chain_element(
	                                                   Managed_stylesheet xsl_stylesheet,
	                                                   Function<Transformation_scope, Boolean> scope_predicate) {
		super(xsl_stylesheet, scope_predicate);
	}

	/*** Schlägt die Kostenberechnung fehl, wird das "check"-Template angewendet
	 * und die Kosten durch einen Error-Knoten ersetzt. */
	@Override
	protected Transformation_scope transform(Transformation_scope scope) {
		// Catches Exception broadly, so any failure of the cost stylesheet, including runtime
		// errors, leads to the fallback below.
		try {
			return super.transform(scope);
		}
		catch (Exception ex) {
			Assert.debug(ex);
		}
		try {
			// The template is looked up by the name check in the configuration of the scope's
			// managed document.
			Managed_stylesheet template =
			    ((Managed_document) scope.managed_document).configuration().getTemplate("check");
			Xsl_transformation_chain_element chain_element =
			    new Xsl_transformation_chain_element(template);
			// The check result is requested as a JAXP_TREE document, on which the xpath lookups
			// and child edits below operate.
			Transformation_scope check_scope = chain_element.transform(scope, Xml.DocumentType.JAXP_TREE);
			XML_element kosten = check_scope.document.xpath_elem("/Note/Kosten");
			// The existing Kosten element is removed before a new one is appended, so the output
			// shows an Error child under Kosten instead of the computed costs.
			check_scope.document.remove_child(kosten);
			check_scope.document.xpath_elem("/Note").append_element("Kosten").append_element("Error");
			return check_scope;
		}
		catch (XSLException ex) {
			Assert.debug(ex);
		}
		// Reached only when the check transform throws XSLException; other exceptions from the
		// fallback propagate to the caller.
		return scope;
	}
}
