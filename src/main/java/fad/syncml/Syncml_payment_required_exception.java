/*
 * SyncException with code 402 that also supplies a dialog message; the text depends on whether
 * data_ext is empty, and data_ext keeps the raw value.
 */
package fad.syncml;

import fad.app.impl.dialog.Message_supplier;

public class Syncml_payment_required_exception extends SyncException implements Message_supplier {
 
  private String data_ext;
	Syncml_payment_required_exception(String pData_ext) {
		super(402, "".equals(pData_ext)?"Die Lizenz reicht nicht f\u00fcr die Anzahl der Vermittler in der Datenbank.":
		"Auf dem Server ist ein anderer Vermittler hinterlegt.");
		this.data_ext=pData_ext;
	}
	public String data_ext(){
		return this.data_ext;
	}

}
