package ima.controller;

import java.util.Map;
import java.util.Optional;

import galteza.text.Strings;

import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

/**
 * Printing choice that takes over the seal of its parent's model document,
 * if that model document supplies one.
 */
public class Printing_choice extends IMA_managed_document implements Seal_supplier {

	@Override
	public Printing_choice model_document() {
		return (Printing_choice) super.model_document();
	}
	
	/**
	 * The seal is reset and then taken again from the parent's model each time a UI document is
	 * created.
	 */
	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document parent, String name, Map<Object, Object> params) throws Managed_exception {
		final Managed_ui_document ui_doc = new Printing_choice_ui(name, parent, this);
		this.seal = Optional.empty();
		if(parent.model_document() instanceof Seal_supplier) {
			// A null or empty seal from the parent counts as no seal.
			String seal = Strings.nullToEmpty( ((Seal_supplier) parent.model_document()).seal());
			this.seal = seal.isEmpty() ? Optional.empty() : Optional.of(seal);
		}
		ui_doc.putParameters(params);
		// kept for its printings (mv_ids of a Maklervertrag, Printing.printUsingRelation)
		put_default_parameters(params);
		return ui_doc;
	}
	
	/**
	 * Null until the first create_ui_document call. Both accessors treat null as no seal.
	 */
	private Optional<String> seal;
	@Override
	public String seal() {
		return this.seal != null && this.seal.isPresent() ? this.seal.get() : null;
	}
	
	@Override
	public boolean has_seal() {
		return this.seal == null || !this.seal.isPresent() ? false : true;
	}
	
}
