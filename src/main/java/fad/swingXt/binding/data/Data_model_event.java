/*
 * Carries one change of a Data_model to its listeners: the kind of change, the affected row range
 * and the changed column, all fixed at construction.
 */
package fad.swingXt.binding.data;

import java.util.EventObject;

/******************************************************************************
 * Event fired by a {@link Data_model}.
 */
public class Data_model_event extends EventObject {

	public enum EventIdentifier {
		STRUCTURE_CHANGED, DATA_CHANGED, VALUE_CHANGED, RECORDS_INSERTED, RECORDS_DELETED
	};

	private EventIdentifier	identifier;
	/**
	 * Start and end stay -1 when the two-argument constructor is used, meaning no row range
	 * applies.
	 */
	private int				start = -1;
	private int				end = -1;
	/**
	 * Null for whole-record or structural events; for example, fireRecordsUpdated sends
	 * VALUE_CHANGED with no column.
	 */
	private String			colName;

	public Data_model_event(Object source, EventIdentifier id) {
		this(source, id, -1, -1, null);
	}

	public Data_model_event(Object source, EventIdentifier id, int start,
			int end, String colName) {
		super(source);
		this.identifier = id;
		this.start = start;
		this.end = end;
		this.colName = colName;
	}

	public int getStartIndex() {
		return this.start;
	}

	public int getEndIndex() {
		return this.end;
	}

	public String getColumnName() {
		return this.colName;
	}

	public EventIdentifier getIdentifier() {
		return this.identifier;
	}
}
