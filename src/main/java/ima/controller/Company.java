/*
 * Company customer that acts as its own customer supplier. It reads name, zip code and city from
 * the document and uses its own UI document class. Its transformation chain runs an optional
 * "generate_discount_releases" stylesheet, gated by a parameter, and then the "check" stylesheet.
 */
package ima.controller;

import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Transformation_scope;
import managed_data.Xsl_transformation_chain_element;

public class Company
	extends Contact_base
	implements Customer, Customer_supplier
{

	@Override
	public String full_name() {	return (String) get("Name");	}

	public String zip_code() {
		return (String) get("PLZ");
	}

	public String city() {
        // A city that is missing or not a String yields "", so location never shows a stray value.
        if (!(get("Ort") instanceof String)) return "";
		return (String) get("Ort");
	}

	@Override
	public String location() {
        // zip_code can be null; skipNull leaves it out of the joined text.
        return galteza.text.StringBuilder.separator(" ").skipNull().join(zip_code(), city());
    }

	@Override
	public Optional<Customer> customer() {
		return Optional.of(this);
	}

	@Override
    public Managed_ui_document create_ui_document(Managed_ui_document parent, String resId, Map<Object, Object> parameters) throws Managed_exception {
        Company_ui_document company_ui_document = new Company_ui_document(resId, parent, this, ima_history_mgr());
        company_ui_document.putParameters(parameters);
        return company_ui_document;
    }

    @Override
    protected boolean on_pre_transform(Managed_transformation_chain	transformationChain,
                                       Abstract_document				sourceDoc,
                                       Map<Object,Object>				parameters,
                                       boolean							partialTransformation)
    {
        // The result of the superclass is discarded; this hook always reports true.
        super.on_pre_transform(transformationChain, sourceDoc, parameters, partialTransformation);

        return true;
    }

    /**
     * Enabled only when the "on_show_discounts" parameter is the String "true"; a Boolean true or
     * a missing value disables it.
     */
    protected boolean gen_discount_releases_xsl_enabled(Transformation_scope transformation_scope) {
        return "true".equals(transformation_scope.parameters.get("on_show_discounts"));
    }

    @Override
    protected Managed_transformation_chain create_default_transformation_chain()   {
        return create_default_transformation_chain(new Managed_transformation_chain(this));
    }

    /**
     * Stylesheet order matters: discount releases are generated before "check" runs.
     */
    protected Managed_transformation_chain create_default_transformation_chain(Managed_transformation_chain tc)
    {
        Managed_configuration config = configuration();
        Managed_stylesheet generate_discount_releases_xsl_template = config.getTemplate("generate_discount_releases");

        // The discount step is added only when the configuration defines that template.
        if (generate_discount_releases_xsl_template != null) {
            tc.add(new Xsl_transformation_chain_element(generate_discount_releases_xsl_template, this::gen_discount_releases_xsl_enabled));
        }

        Managed_stylesheet check_xsl_template = config.getTemplate("check");
        tc.add(new Xsl_transformation_chain_element(check_xsl_template));

        return tc;
    }

}
