/*
 * License that always reports itself valid, always passes check_license, and grants only the
 * "versicherung" topic.
 */
package net.evvemex.ima;

import ima.license.IMA_license;

import managed_data.Managed_document_id;

public class IMA_server_license extends IMA_license {

	public IMA_server_license(Managed_document_id doc_id) {
		super(doc_id);
	}

	@Override
	public boolean is_valid() {
		return true;
	}

	@Override
	public boolean has_permission(String topic) {
		// Switching on a null topic throws NullPointerException, and every other string is
		// refused.
		switch (topic) {
		case "versicherung":
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean check_license() {
		return true;
	}


}
