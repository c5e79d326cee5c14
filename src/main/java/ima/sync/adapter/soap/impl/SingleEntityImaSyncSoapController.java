/*
 * Adds nothing to its parent: the constructor passes the context and sync object on unchanged.
 */
package ima.sync.adapter.soap.impl;

import ima.sync.IMA_sync;
import ima.sync.adapter.app.ImaSyncContext;

public class SingleEntityImaSyncSoapController extends MultiEntityImaSyncSoapController {

	public SingleEntityImaSyncSoapController(ImaSyncContext context, IMA_sync ima_sync) {
		super(context, ima_sync);
	}
}
