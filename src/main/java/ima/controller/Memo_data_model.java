/*
 * Serves a list of memo documents as a bound data model: each row is a document id in the
 * inherited data list, and a MemoRecord reads that document's fields on demand. Records load their
 * documents through the default managed context held by the model. Reordering also drops an empty
 * first-row memo that is not the selected one, both from the list and from its context. Every
 * change event on a document triggers an asynchronous store of that document.
 */
package ima.controller;

import core.Event_bus;

import fad.lang.Types;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.util.Assert;
import fad.util.SystemUtil;

import fusion.lang.Objects;
import fusion.lang.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managed_data.File_line;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_context;
import managed_data.Managed_data_model;
import managed_data.Managed_document;
import managed_data.Managed_document_event_handler;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Persistent_store_event_listener;

import org.apache.commons.jxpath.JXPathNotFoundException;

import ixrerix.XML_element;

public class Memo_data_model extends Managed_data_model {

	public Memo_data_model(Collection<Managed_document_id> data,
						   String data_model_name ) {
		super(data,data_model_name );
	}

	public Memo_data_model(Collection<Managed_document_id> data ) {
		super(data );
	}

	public Memo_data_model(Data_model_loader data_loader,
						   String data_model_name) {
		super(data_loader,data_model_name );
	}

	public Memo_data_model(Data_model_loader data_loader ) {
		super(data_loader );
	}

	public Memo_data_model(Data_model_loader data_loader,
						   Event_bus<Persistent_store_event_listener> persistent_store_event_bus,
						   Event_bus<Managed_document_event_handler> managed_document_event_bus ) {
		super(data_loader, persistent_store_event_bus, managed_document_event_bus );
	}

	public Memo_data_model(Managed_fetch_request<Managed_document_id> fetch_request,
						   Event_bus<Persistent_store_event_listener> persistent_store_event_bus,
						   Event_bus<Managed_document_event_handler> managed_document_event_bus ) {
		super(fetch_request, persistent_store_event_bus, managed_document_event_bus );
	}

	public Memo_data_model(Managed_fetch_request<Managed_document_id> fetch_request,
						   Event_bus<Persistent_store_event_listener> persistent_store_event_bus,
						   Event_bus<Managed_document_event_handler> managed_document_event_bus,
						   String data_model_name ) {
		super( fetch_request, persistent_store_event_bus, managed_document_event_bus, data_model_name );
	}

	/**
	 * Defers to the superclass for the actual reordering and returns its result unchanged; the
	 * extra work only runs when the list has at least one row.
	 */
	@Override
	protected boolean reorder(Managed_document_id selected_id, Map<Managed_document_id,Integer> changed_sort_indexes ) {
		try {
			if( data.size() <= 0) {
				return super.reorder(selected_id, changed_sort_indexes );
			} else {
				// Holds the memo in row 0, not the memo with selected_id; the domain object is
				// cast to Memo.
				Memo selected_memo = (Memo) loadRecord(0).getDomainObject();
				// an empty memo in the first row that is not the selected one gets dropped
				boolean addressBeforeAddressing = selected_memo != null && selected_memo.is_empty() && !selected_memo.id().equals( selected_id );
				// The flag is taken before reordering, because afterwards row 0 may hold a
				// different memo.
				boolean reordered = super.reorder( selected_id, changed_sort_indexes );
				if( addressBeforeAddressing ) {
					// The memo's row is looked up again after the reorder, since moving rows may
					// have shifted it; a negative index means it is no longer listed and nothing
					// is removed.
					int rowno = data.index_of( selected_memo.id() );
					if( rowno >= 0 ) {
						data.remove( rowno );
						// Announces the removal of exactly that one row so bound views drop it.
						fireRecordsDeleted(rowno,rowno);
						try {
							// The row is already gone from the list before this call; a failure
							// here still surfaces, wrapped as an unchecked exception.
							selected_memo.assigned_context().remove( selected_memo.id(), File_line.file_line("reorder") );
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				}
				return reordered;
			}
		} finally {
			int rowno = data.index_of( selected_id );
		}
	}

	@Override
	protected void on_document_changed(Managed_document doc, Managed_document_event_handler.EventType type ) {
		// Superclass handling runs first, and then the document is stored asynchronously, so every
		// change event leads to a store request.
		super.on_document_changed(doc, type);
		doc.store_async(250);
	}
	
	/**
	 * Read-only record over one row: the document and its id are looked up by row index on each
	 * call instead of being cached.
	 */
	public class MemoRecord extends Managed_data_model.ManagedRecord {
		
		public MemoRecord( int row ) {
			super( row );
		}

		@Override
		public Object getData() {
			try {
				// Indices outside 0 to size minus one give null instead of an exception; a failed
				// load is passed to Assert.debug and also gives null.
				int rowno = getIndex();
				if( rowno >= 0 && rowno < data.size() ) {
					Managed_document_id doc_id = data.get( getIndex() );
					return load( doc_id );
				} else
					return null;
			} catch ( Managed_exception e) {
				Assert.debug(e);
				return null;
			}
		}

		@Override
		public ID getId() {
			int rowno = getIndex();
			// Same range check as getData; the stored document id is cast to ID.
			if( rowno >= 0 && rowno < data.size() )
				return (ID) data.get(rowno);
			else
				return null;
		}

		@Override
		public Meta_data getMetaData(String fieldName ) {
			// Looks up field metadata in three steps: the superclass, then the document's
			// configuration, then a relation of that name that has no foreign constraints, which
			// yields "idadocument" metadata renamed to the field.
			Meta_data metaData = super.getMetaData(fieldName);
			if( metaData == null ) {
				Managed_document doc = Objects.cast( getDomainObject() );
				metaData = doc.configuration().getMetaData(fieldName);
				if( metaData == null ) {
					ManagedRelationDescription relinfo = doc.configuration().getRelationInfo(fieldName);
					if( relinfo != null && !relinfo.hasForeignConstraints() ) {
						metaData = Types.decodeMetaData("idadocument");
						metaData.setName(fieldName);
					}
				}
			}
			return metaData;
		}
		
		@Override
		public Object getValue( Meta_data metaData ) {
			Object fieldValue = null;
			if( metaData == null ) {
				// A null metaData is handed to Assert.notNull; if that returns, the method returns
				// null.
				Assert.notNull(metaData,"metaData object is null");
			} else {
				Managed_document doc = Objects.cast(getDomainObject());
				// Documents without a persistent store yield null.
				if( doc != null && doc.has_persistent_store() ) {
					// An empty path falls back to the field name, so plain fields can be looked up
					// by name alone.
					String fieldPath = Strings.isEmpty( metaData.getPath() )? metaData.getName() : metaData.getPath();
					try {
						// Transformation is off while the value is read and is switched back on in
						// the finally block, even when the read fails.
						doc.transform_enabled(false,false);
						// A transient document is first turned into the THIN state so its content
						// can be queried.
						if( doc.isTransient() )
							doc.turn_into( Managed_document.StateType.THIN );
						if( fieldPath.equals("Notiz") ) {
							XML_element elm = doc.xpath_elem( "/Note/Comment" );
							String xml = elm != null? elm.serialize() : "";
							// Captures every text run that lies between '>' and '<' and is not
							// only whitespace; for <Comment><p>a</p> <p>b</p></Comment> the list
							// is ["a", "b"].
							Pattern p = Pattern.compile( "(?:>)(?!\\s*<)([^<]*)(?=<)", Pattern.DOTALL );
							Matcher m = p.matcher( xml );
							List<String> notes = new ArrayList<String>();
							while( m.find() ) {
								notes.add( m.group( 1 ) );
							}
							fieldValue = notes;
						} else {
							fieldValue = doc.selectValue(fieldPath);
						}
					} catch (JXPathNotFoundException e) {
						// A missing path is only logged and leaves the value null.
						SystemUtil.logger.warning( String.format("XPath %s not found evaluating %s", fieldPath, doc.getId() ));
					} catch( Exception e) {
						Assert.debug(e);
					} finally {
						doc.transform_enabled(true,false);
					}
				}
			}
			return fieldValue;
		}
		
		@Override
		public void setValue(String fieldName, Object fieldValue) {
			// Records of this model cannot be edited through the binding.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Data_model.Record createRecord(int rowno) {
		return new MemoRecord( rowno );
	}
	
	/**
	 * The default context is fetched once per model instance and shared by all its records.
	 */
	private final Managed_context ctx = Managed_context.getDefaultContext();
	
	private Managed_document load( Managed_document_id doc_id ) throws Managed_exception {
		return ctx.load(doc_id);
	}
}
