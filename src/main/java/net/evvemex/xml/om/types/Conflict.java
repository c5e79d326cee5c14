package net.evvemex.xml.om.types;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

/**
 * {@link Conflict} is a {@link Managed_document} representation for inex conflicts.
 *
 */
public class Conflict extends Managed_document
{
	//== public methods ==========================================================

	/**
	 * Returns ID of the local document refered by this {@link Conflict} .
	 * @throws Invalid_document_id_error
	 */
	public Managed_document_id getLocalDocumentId() throws Invalid_document_id_error{
		// An id that is missing or malformed raises Invalid_document_id_error.
		return Managed_document_id.get(xpath_val("/Conflict/LocalDocument/@id"));
	}
	
	/**
	 * Returns local document refered by this {@link Conflict}.
	 * @throws Managed_exception or {@link Invalid_document_id_error}
	 */
	public Managed_document getLocalDocument() throws Managed_exception {
		return Managed_document.load(getLocalDocumentId());
	}
	
	/**
	 * This document type is never stored in the time machine.
	 */
	@Override 
	public boolean canStoreInTimemachine() {
		// Conflicts therefore never get a time machine history.
		return false;
	}

	public<T extends Managed_document> T remoteDocument() throws Managed_exception{
		// Builds the document from the child element of RemoteDocument. The caller chooses T, so a
		// mismatch surfaces as a ClassCastException where the result is used.
		return Managed_document.make(xpath_elem("/Conflict/RemoteDocument/*"));
	}
}
