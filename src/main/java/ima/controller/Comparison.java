package ima.controller;

import java.net.CookieManager;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import managed_data.Abstract_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

public class Comparison
	extends Insurance_base
{
    /**
     * Starts as true; set_transformation_allowed toggles it for this instance.
     */
    private boolean transformation_allowed;

	public Comparison() {
        transformation_allowed = true;
    }

    public void set_transformation_allowed(boolean val) {
        transformation_allowed = val;
    }

    @Override
    public Comparison_ui_document create_ui_document(Managed_ui_document parent, String resId, Map<Object, Object> parameters) throws Managed_exception {
        Comparison_ui_document comparison_ui_document = new Comparison_ui_document(resId, parent, this, ima_history_mgr());
        comparison_ui_document.putParameters(parameters);
        return comparison_ui_document;
    }

    @Override
    protected boolean on_pre_transform(Managed_transformation_chain transformationChain,
                                       Abstract_document sourceDoc,
                                       Map<Object, Object> parameters,
                                       boolean partialTransformation)
    {
        // Returns before the superclass hook runs, so a blocked comparison does no pre-transform
        // work at all.
        if (!transformation_allowed) return false;
        super.on_pre_transform(transformationChain, sourceDoc, parameters, partialTransformation);

        List<?> selections  = sourceDoc.model_document().xpath("/*/Rating/Product/Selection");
        Set<?> changed_nodes_set = sourceDoc.model_document().changed_nodes();
        // Copying into a HashSet and calling retainAll keeps the Selection nodes that are also in
        // the changed set. For example, with 3 selections of which 1 changed, the size is 1 and
        // the result is false.
        Set<Object> intersection  = new HashSet<>(selections);
        intersection.retainAll(changed_nodes_set);

        return (intersection.size() == 0);
    }

    /**
     * One CookieManager per comparison, created with the instance and returned by every call to
     * cookie_mgr.
     */
    private final CookieManager cookie_mgr = new CookieManager();

    public CookieManager cookie_mgr()
    {
        return cookie_mgr;
    }

}
