/*
 * Backs a read-only table that compares, for each entity, the number of documents in the local
 * store with the number on the server. Its loader first fills a shared counter list from the
 * counts cached in the sync source memento, replacing each cached local value with a live count.
 * It then asks the server for its counts, adds them to the list, writes them to the memento and
 * persists the memento. loadData copies the list into the backing table rows made in the
 * constructor, and CounterRecord exposes each row with a display label as its id.
 */
package ima.sync;

import fad.app.impl.Application;
import fad.swingXt.binding.data.Array_table_data_model;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.String_id;
import fad.swingXt.task.Task_base;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galteza.container.Array_table;
import galteza.container.api.Map;

import managed_data.Managed_exception;
import managed_data.Persistent_store;

import net.evvemex.ima.IMA_app_advisor;

import ixrerix.XML_element;

public class
	IMA_sync_counters_model
	extends Array_table_data_model< String, String, Integer >
{
	private final IMA_sync_source syncSource;

	private class
		IMA_sync_counters_model_loader
		extends Data_model_loader
	{
		/**
		 * Filled by readData and read by loadData, and only ever appended to, so one entity can
		 * appear several times; loadData writes entries in list order, so the last entry for a
		 * name wins in the table, and CopyOnWriteArrayList lets that iteration run over a snapshot
		 * while readData appends.
		 */
		private final List< Counters > aranngingCounters;
		/**
		 * Reported by isLoaded; cleared at the start of each readData and set again only in
		 * load_data_finished.
		 */
		private       boolean isLoaded;
		{
			aranngingCounters = new CopyOnWriteArrayList<>();
			isLoaded = false;
		}

		@Override
		public boolean shouldReload()
		{
			// Always reports that a reload is needed, so each load request runs readData and
			// queries the server again.
			return true;
		}

		@Override
		protected void loadMetaData( Data_model data_model )
		{
			data_model.addField( new Meta_data( "entity_name" )	);
			data_model.addField( new Meta_data( "local"       )	);
			data_model.addField( new Meta_data( "remote"      )	);
			data_model.addField( new Meta_data( "difference"  )	);
		}

		@Override
		protected Task_base create_background_task( Data_model data_model )
		{
			final Task_base task_base = super.create_background_task( data_model );

			// The only change to the base loader's task is that exclusive execution is turned off.
			task_base.exclusive_execution( false );

			return task_base;
		}

		@Override
		protected void readData( Data_model data_model ) throws IOException
		{
			isLoaded = false;
			fireProgressStarted(-1,-1);

			for( String entityName : Managed_document_sync_source.entitiyNamesToSynchronize )
			{
				// These are the values cached by the previous run; a missing value becomes 0, so
				// an entity never seen before starts at 0 and 0.
				Integer localValue  = syncSource.memento().getChildById( "counters", entityName, true ).getInteger( "local" );
				Integer remoteValue = syncSource.memento().getChildById( "counters", entityName, true ).getInteger( "remote" );

				Integer local  = localValue  == null ? 0 : localValue .intValue();
				Integer remote = remoteValue == null ? 0 : remoteValue.intValue();

				final Counters counters = new Counters( entityName, local, remote );

				aranngingCounters.add( counters );

				try
				{
					// The cached local value is replaced by a live count right after the entry is
					// listed; a store failure aborts the whole load as an unchecked exception.
					counters.local = localCount( entityName );
				}
				catch( Managed_exception managed_exception) {
					throw new RuntimeException( managed_exception );
				}

				// Schedules a table update after each entity instead of once after the loop.
				scheduleLoad( data_model );
			};

			scheduleLoad( data_model, true, false );

			final IMA_sync_mgr ima_sync_mgr = ((IMA_app_advisor) Application.app_advisor()).ima_sync().sync_mgr();

			// With no sync manager, no configuration or, further down, no implementation element
			// in the reply, readData stops early: the table keeps the cached values and the
			// memento is not persisted.
			if( null == ima_sync_mgr ) return;

			if( null == ima_sync_mgr.getConfiguration() ) return;

			final String user = ima_sync_mgr.getConfiguration().getUser();

			syncSource.oldOnPreSync( ima_sync_mgr );

			final XML_element implementation = syncSource.requestTypeCount( user, ima_sync_mgr ).getImplementation ();

			if( implementation == null ) return;

			for ( Iterator<XML_element> elements = implementation.element_iterator(); elements.hasNext(); )
			{
				final XML_element xml_element = elements.next();
				final String                         localName = xml_element. getLocalName();

				try
				{
					// Each reply element's local name is used as the entity name and its text as
					// the server count; non-numeric text throws NumberFormatException, which this
					// catch does not handle.
					final int remote = Integer. valueOf(xml_element. text());

					final int local = localCount(localName);

					final Counters counters = new Counters( localName, local, remote );

					aranngingCounters.add( counters );

					syncSource.memento().getChildById( "counters", localName, true ).putInteger( "local",      local );
					syncSource.memento().getChildById( "counters", localName, true ).putInteger( "remote",    remote );
					// The difference is stored without sign: local 40 and remote 43 give 3, the
					// same value that loadData computes.
					syncSource.memento().getChildById( "counters", localName, true ).putInteger( "difference", Math.abs(remote - local) );
				}
				catch ( Managed_exception managed_exception) {
					throw new RuntimeException( managed_exception );
				}
			}
			scheduleLoad( data_model, true );

			// Reached only after every reply element has been read, so an exception in the loop
			// leaves the memento changes unpersisted.
			syncSource.persist_memento();
		}

		@Override
		public boolean isLoaded()
		{
			return isLoaded;
		}

		@Override
		protected void load_data_finished( Data_model data_model )
		{
			// The flag is set before the copy, so isLoaded is already true when
			// fireDataModelChanged reaches listeners.
			isLoaded = true;
			loadData(data_model);
		}

		@Override
		protected void loadData( Data_model data_model )
		{
			final Array_table array_table = ((IMA_sync_counters_model) data_model).backing_array_table;

			for( final Counters counters : aranngingCounters )
			{
				// Only rows made in the constructor from entitiyNamesToSynchronize are updated;
				// server entities outside that list are kept in the memento but never shown.
				if(array_table. containsRow( counters .entityName ))
				{
					array_table. set( counters .entityName, "local"     , counters. local      );
					array_table. set( counters .entityName, "remote"    , counters. remote     );
					array_table. set( counters .entityName, "difference", Math.abs(counters.local - counters.remote) );
				}
			}
			IMA_sync_counters_model.this.fireDataModelChanged();
		}
	}

	/**
	 * Equality and hash use entityName alone, so two counters for the same entity compare equal
	 * whatever their numbers.
	 */
	static class Counters
	{
		String entityName;
		int remote;
		int local;
		Counters(String entityName, int local, int remote) {
			this.remote     = remote;
			this.local      = local;
			this.entityName = entityName;
		}

		@Override
		public boolean equals(Object o) {if (o instanceof Counters) {return ((Counters) o).entityName.equals(entityName);} else {return false;}}

		@Override
		public int hashCode() {return entityName.hashCode();}
	}

	private int
		localCount( final String entityName ) throws Managed_exception
	{
		// If the RSS.xml document exists, the Config count is lowered by one, so 6 Config
		// documents are reported as 5; every other entity uses the store count unchanged.
		int count = this. persistentStore.documentCount( entityName );

		switch ( entityName )
		{
			case "Config":	if( this. persistentStore. xml_string("/db/ima/Config/RSS.xml") != null )
							{
								count -= 1;
							}
							// no break
		}

		return count;
	}
	@Override
	public Data_model_loader
		create_loader()
	{
		return new IMA_sync_counters_model_loader();
	}

	/**
	 * A record holds only a row index; the row key is looked up again on every call, so a record
	 * follows whatever row currently sits at that index.
	 */
	private class
		CounterRecord
		extends Data_model_base.AbstractRecord
	{
		public
			CounterRecord( int index )
		{
			super( index );
		}

		@Override
		public Map<String,Integer>
			getData()
		{
			final String key = IMA_sync_counters_model.this.getDomainData().rowKeys().at( getIndex() );

			return IMA_sync_counters_model.this.getDomainData().row( key );
		}

		private String
			rowKey()
		{
			// Known entity keys map to display labels and any other key is returned unchanged;
			// getId and the entity_name column both show this label, not the raw key.
			final String key = IMA_sync_counters_model.this.getDomainData().rowKeys().at( getIndex() );

			switch ( key )
			{
				case "Broker"    : return "Vermittler";
				case "Company"   : return "Firma";
				case "Asset"     : return "Eigentum";
				case "Supplier"  : return "Anbieter";
				case "Product"   : return "Produkt";
				case "FollowUp"  : return "Wiedervorlage";
				case "Note"      : return "Notiz/Beratung";
				case "Document"  : return "Archiv";
				case "Damage"    : return "Sch\u00e4den";
				case "Contract"  : return "Antrag/Vertrag";
				case "Template"  : return "Vorlage";
				case "Config"    : return "Einstellung";
				case "Mail"      : return "Brief/Nachricht";
				default          : return key;
			}
		}

		@Override
		public ID
			getId()
		{
			return new String_id( rowKey() );
		}

		@Override
		public Class
			getDomainObjectClass()
		{
			return Counters.class;
		}

		@Override
		public Object
			getDomainObject()
		{
			return getData();
		}

		@Override
		public Object
			getValue( Meta_data meta_data )
		{
			switch ( meta_data. getName() )
			{
				case "entity_name"   : return rowKey();
				// Any other field name reads the row cell with that name, such as local or
				// difference.
				default                 : return getData().at( meta_data.getName() );
			}
		}

		@Override
		public void
			setValue( String name, Object value )
		{
			// Records cannot be edited; the counts change only through the loader.
			throw  new UnsupportedOperationException();
		}
	}

	@Override
	public Data_model.Record
		createRecord( int index )
	{
		return new CounterRecord( index );
	}

	private final Persistent_store persistentStore;
	private final String id;

	public
		IMA_sync_counters_model( IMA_sync_source syncSource )
	{
		this. syncSource = syncSource;

		this. id = "ima_sync_counters";

		loader( create_loader() );

		this. persistentStore = syncSource. documentContext(). getDefaultPersistentStore();

		Meta_data name = Meta_data.create( "entityName"  , "entityName"  , "Daten"     );
		Meta_data local= Meta_data.create( "local"   , "local"   , "Lokal"     );
		Meta_data remote  = Meta_data.create( "remote"  , "remote"  , "Server"    );
		Meta_data diff  = Meta_data.create( "difference", "difference", "Differenz" );

		addField( name   );
		addField( local  );
		addField( remote );
		addField( diff	 );

		// One row per entity in entitiyNamesToSynchronize and one column per field added above;
		// loadData fills these cells.
		backing_array_table = new Array_table<String,String,Integer>(
									Managed_document_sync_source.entitiyNamesToSynchronize, getFieldNames() );
	}

	@Override
	public String
		getId()
	{
		return id;
	}
}
