/*
 * Base class for sync log managers over a Query_persistent_store, with the storage of log entries
 * left to subclasses. It keeps per-session state in stored_remote_id_set, which
 * on_store_remote_xml_string fills and on_end_session empties, and a set of ids passed to
 * ignore_id. The three-argument log turns Insert and Update requests into operation objects and
 * passes them to the abstract log(Operation). log_items lets callers choose the item type through
 * a LogFactory.
 */
package ima.sync;

import fad.collection.Lists;
import fad.syncml.Sync_report;

import ima.sync.log.Insert_operation;
import ima.sync.log.Operation;
import ima.sync.log.Update_operation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import managed_data.File_line;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Query_persistent_store;

import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

public abstract class
	IMA_sync_log_mgr
{
	public interface Log_item extends Comparable<Log_item>
	{
		enum LogItemType{ UPDATE, INSERT, DELETE, CONFLICT }
		LogItemType type();
		Managed_document_id document_id();
		Managed_document_id id();
		String description();
		File_line context();
		Lists.ImmutableList<Managed_document_id> references();
		default int compareTo(Log_item o)
		{
			// Orders items alphabetically by type name rather than by enum order, giving CONFLICT,
			// DELETE, INSERT, UPDATE; two items of the same type compare equal.
			return this.type().name().compareTo(o.type().name());
		}
	}
	public interface Log_entry extends Log_item
	{
		Managed_document_id document_id();
		Managed_document_id id();
		Operation operation();
		boolean operation( Operation operation ) throws Managed_exception;
		String
			description();
		Lists.ImmutableList<Managed_document_id>
			references();
		void remove();
		@Override
		default LogItemType type()
		{
			// The type comes from the operation name; any name other than delete, update or insert
			// throws IllegalStateException, so an entry never reports CONFLICT.
			switch ( operation().getName() )
			{
				case "delete"  : return LogItemType.DELETE;
				case "update"  : return LogItemType.UPDATE;
				case "insert"  : return LogItemType.INSERT;
				default                :  throw new IllegalStateException();
			}
		}
		void store() throws Managed_exception;
	}



	/** the factory producing log items returned by the {@see #log_items(LogFactory) method}. */
	public interface LogFactory< E extends Log_item >
	{
		Optional<E> log(Managed_document_id document_id, Managed_document_id id, Log_item.LogItemType type, String description, File_line context, Lists.ImmutableList<Managed_document_id> references );
	}

	static public String INITIATOR_SYNC = "idaSync";
	static public String INITIATOR_ARCHIVE = "idaArchive";

	private Query_persistent_store store;
	protected final Set< Managed_document_id > stored_remote_id_set;
	/**
	 * Only added to by ignore_id; it is protected so subclasses can read it.
	 */
	protected final Set< String > ids_to_ignore;
	{
		stored_remote_id_set = new HashSet<Managed_document_id> ();
		ids_to_ignore = new HashSet<String> ();
	}

	public void on_store_remote_xml_string( Managed_document_id id )
	{
		stored_remote_id_set. add( id );
	}

	abstract public Log_entry
		create_log_entry( Object xml_string ) throws XMLDBException, Managed_exception, SAXException;

	protected void
		on_start_session()
	{
	}

	protected void
		on_end_session( Sync_report sync_report )
	{
		// Clears only the remote id set; ids added through ignore_id carry over into later
		// sessions.
		this.stored_remote_id_set. clear();
	}

	public enum OperationType {
		/**
		 * Any maps to "*"; the three-argument log does nothing for it.
		 */
		Any("*"),
		Delete("delete"),
		Insert("insert"),
		Update("update");
		private String name;
		OperationType(String name){this.name=name;}
		public String                     getName(){return name;}
	};

	@Deprecated protected
		IMA_sync_log_mgr( Query_persistent_store query_persistent_store )
	{
		store = query_persistent_store;
	}

	public Query_persistent_store
		persistent_store()
	{
		return  store;
	}

	public void
		ignore_id( String id )
	{
		this.ids_to_ignore.add(id);
	}

	public abstract <E extends Log_item> Collection< E >
		log_items( LogFactory<E> factory );

	public abstract Optional< Log_entry >
		existing_log_entry(Managed_document_id managed_document_id)throws Managed_exception;

	public abstract void
		clear();

	public void
		log( Managed_document_id managed_document_id, File_line context, OperationType operation_type) throws Managed_exception
	{
		switch ( operation_type )
		{
			case Insert : log( new Insert_operation( managed_document_id, context ));break;
			case Update : log( new Update_operation( managed_document_id, context ));break;
			// Delete and Any create no operation, so only inserts and updates reach log(Operation)
			// through this method.
			case Delete : break;
			case Any    : break;
		}

	}
	public abstract void
		log( Operation operation );

	public abstract int
		log_item_count();

	public String
		getBaseCollection()
	{
		this. persistent_store();
		// Returns the static root path of Query_persistent_store, which is the same for every
		// manager whatever store it holds.
		return Query_persistent_store.root_path;
	}
}
