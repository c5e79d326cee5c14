package ima.sync.adapter.soap.impl;

import ima.sync.adapter.soap.ClientId;
import ima.sync.adapter.soap.UserContext;

import ixrerix.XmlDocument;

/**
 * Every hook either does nothing or returns null. Sync, Insert, Update, Delete and
 * ModificationSucceeded therefore have no effect, and GetNextModification always answers empty.
 */
public class MultiEntityImaSyncSoapController extends AbstractImaSyncSoapController<UserContext> {

	@Override
	public String getName() {
		return null;
	}

	@Override
	protected UserContext getUser(String adapterName) {
		return null;
	}

	@Override
	protected XmlDocument popNextModification(UserContext user, String entityName) throws Exception {
		return null;
	}

	@Override
	protected void entityAdded(UserContext user, XmlDocument entity) throws Exception {

	}

	@Override
	protected void entityModified(UserContext user, XmlDocument entity) throws Exception {

	}

	@Override
	protected void entityDeleted(UserContext user, ClientId clientId) throws Exception {

	}

	@Override
	protected XmlDocument getCount(UserContext user, String entityName) throws Exception {
		return null;
	}

	@Override
	protected void modificationSucceeded(UserContext user, ClientId clientId, boolean skip, String transactionId) throws Exception {

	}

	@Override
	protected XmlDocument getEntity(UserContext user, ClientId key) throws Exception {
		return null;
	}

	@Override
	protected void sync(UserContext user) throws Throwable {

	}

}
