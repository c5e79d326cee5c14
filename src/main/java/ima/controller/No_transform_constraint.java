package ima.controller;

import managed_data.Managed_document;
import managed_data.Managed_transformation_chain;
import managed_data.Transform_constraint;

/**
 * This constraint disables the document transformation although the transform
 * mark is set
 */
public class No_transform_constraint<E extends Managed_document> extends Transform_constraint<E> {

	/**
	 * Wraps the document without adding state of its own.
	 */
	public No_transform_constraint( E document ) {
		super(document);
	}

	
	/**
	 * Returns false for every chain and document.
	 */
	@Override
	protected boolean transformation_required( Managed_transformation_chain chain, E document ) {
		return false;
	}

}
