package fad.app;

import managed_data.Managed_ui_document;

/**
 * A view that shows a managed document and hands out its ui document.
 */
public interface Managed_ui_document_aware {

	Managed_ui_document ui_document();
}
