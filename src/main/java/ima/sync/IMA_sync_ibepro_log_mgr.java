/*
 * Log manager that records nothing: log and clear do nothing, the count is always 0 and no
 * existing entry is ever found. Both log_items and create_log_entry return null rather than an
 * empty result, so callers must handle null.
 */
package ima.sync;

import ima.sync.log.Operation;

import java.util.Collection;
import java.util.Optional;

import managed_data.Managed_context;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Query_persistent_store;

import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

public class
	IMA_sync_ibepro_log_mgr
	extends IMA_sync_log_mgr
{
	/**
	 * Casts the context's default store to Query_persistent_store; a store of any other type
	 * throws ClassCastException.
	 */
	IMA_sync_ibepro_log_mgr( Managed_context managed_context) throws Managed_exception
	{ super((Query_persistent_store)
					managed_context.getDefaultPersistentStore());
	}

	@Override
	public <E extends Log_item>
		Collection< E >
			log_items( LogFactory< E > factory )
	{
		return null;
	}

	@Override
	public Optional< Log_entry >
		existing_log_entry(Managed_document_id managed_document_id) throws Managed_exception
	{
		return Optional.empty();
	}

	@Override
	public void clear() {}

	@Override
	public void log(Operation operation) {}

	@Override
	public int log_item_count()
	{
		return 0;
	}

	@Override
	public Log_entry create_log_entry(Object source) throws XMLDBException, Managed_exception, SAXException {
		return null;
	}
}
