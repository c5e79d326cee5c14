/*
 * Supplies this view's archive object: the document whose id is in the object_id filter under
 * Temp/Filters, or empty when that id is missing, blank or fails to load.
 */
package ima.controller;

import fad.util.Assert;

import java.util.Optional;

import galteza.text.Strings;

import managed_data.Managed_document;
import managed_data.Managed_exception;

import net.evvemex.data.Archive_object_supplier;

public class Archive_main_view extends IMA_managed_document implements Archive_object_supplier {
    @Override
    public Optional<Managed_document> object() {
        final String object_id = Strings.nullToEmpty(xpath_text("/*/Temp/Filters/Filter[@name='object_id']"));
        if (!object_id.isEmpty()) {
            Managed_document result = null;
            try {
                result = Managed_document.load(object_id);
                return Optional.of(result);
            } catch (Managed_exception e) {
                Assert.debug(e);
            }
        }
        return Optional.empty();
    }
}
