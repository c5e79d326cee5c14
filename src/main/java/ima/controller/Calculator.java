/*
 * Calculator document whose UI uses Calculator_ui_document. Before each transformation it adds the
 * current broker's absolute id as "current_broker_id", but only when the preferences name a
 * broker, and then defers to the superclass.
 */
package ima.controller;

import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

public class Calculator extends Managed_document
{
    @Override
    public Managed_ui_document create_ui_document(Managed_ui_document parent, String resId, Map<Object, Object> parameters) throws Managed_exception {
        Calculator_ui_document calculator_ui_document = new Calculator_ui_document(resId, parent, this);
        calculator_ui_document.putParameters(parameters);
        return calculator_ui_document;
    }

    @Override
    protected boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document sourceDoc, Map<Object, Object> parameters, boolean partialTransformation)
    {
        // With no current broker, the parameter is left out entirely rather than set to an empty
        // value.
        Optional<Broker> current_broker = Preferences.app_preferences().current_broker();
        if (current_broker.isPresent()) {
            parameters.put("current_broker_id", current_broker.get().id().absolute_id());
        }

        return super.on_pre_transform(chain, sourceDoc, parameters, partialTransformation);
    }

}
