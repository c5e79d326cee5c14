/*
 * Names the SOAP service and supplies the "sync" prefix and the namespace URI that the controllers
 * and the message translation use for its elements.
 */
package ima.sync.adapter.soap.impl;

import ima.sync.adapter.soap.AbstractSoapService;

public class ImaSyncSoapService extends AbstractSoapService {


	public static final String NAME = "ImaSyncService";

	public static final String NAMESPACE_PREFIX = "sync";
	public static final String NAMESPACE_URI = "http://www.evvemex.net/sync";


	@Override
	public String getName() {
		return NAME;
	}


	@Override
	public String getDefaultNamespacePrefix() {
		return NAMESPACE_PREFIX;
	}


	@Override
	public String getDefaultNamespaceUri() {
		return NAMESPACE_URI;
	}
}
