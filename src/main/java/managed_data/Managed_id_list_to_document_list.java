/*
 * Read-only list view that turns a list of document ids into documents on access: size follows the
 * backing id list, and each get resolves its id through Managed_document.existingDocument,
 * rethrowing failures unchecked.
 */
package managed_data;

import fad.collection.Lists;

import fusion.lang.Assert;

import java.util.List;

public class Managed_id_list_to_document_list extends Lists.ImmutableList<Managed_document> {
    private final List<Managed_document_id> backend;

    Managed_id_list_to_document_list(List<Managed_document_id> backend) {
        super(new Managed_document[0]);
        this.backend = Assert.checkNotNull(backend);
    }

    @Override
    public Managed_document get(int index) {
        Managed_document_id id = backend.get(index);
        try {
            return Managed_document.existingDocument(id);
        } catch (Managed_exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int size() {
        return backend.size();
    }

}
