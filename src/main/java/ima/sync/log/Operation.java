/*
 * Represents one logged change to a managed document and merges pairs of such changes. An instance
 * is built either from explicit fields or by loading the document thinly from its persistent
 * store. toXml writes the operation as an XML element named by getName. The to method dispatches
 * on the later operation's name to the subclass's to_insert, to_delete or to_update, so each
 * subclass supplies one row of the merge table.
 */
package ima.sync.log;

import fad.collection.Lists;

import java.io.StringWriter;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

import ixrerix.XML_writer;

/**
 * An operation (insert, update, delete) on a document, serialised for the sync log.
 */
public abstract class Operation {

	private final Managed_document_id document_id;
	private final String description;
	private final File_line context;
	private final Lists.ImmutableList<Managed_document_id> references;

	protected Operation(final Managed_document_id doc_id, final String doc_description, final File_line context, final Lists.ImmutableList<Managed_document_id> references) {
		this.description = doc_description;
		this.document_id = doc_id;
		this.context = context;
		this.references = references;
	}

	/**
	 * Loads the document in THIN state from the store that the id itself names, so the recorded
	 * description and references are those current at construction; a load failure propagates as
	 * Managed_exception.
	 */
	protected Operation(final Managed_document_id doc_id, final File_line context) throws Managed_exception {
		this.document_id = doc_id;
		final Managed_document document = new Managed_document(doc_id);
		doc_id.persistent_store().load(doc_id, document, Managed_document.StateType.THIN);
		description = document.description();
		references = document.references();
		this.context = context;
	}

	public Managed_document_id document_id() {
		return document_id;
	}

	public String description() {
		return description;
	}

	public File_line context() {
		return context;
	}

	public Lists.ImmutableList<Managed_document_id> references() {
		return references;
	}

	public abstract String getName();

	/**
	 * @return operation as xml string in the form of:
	 * 
	 * 		<update doc="" time="" description="">
	 * 			<Context description="" path_to_file="" line_num=""/>
	 * 			<References>
	 * 				<Reference id=""/>
	 * 			</References>
	 * 		</update>
	 */
	public String toXml() {
		final StringWriter stringWriter = new StringWriter();
		final XML_writer writer = new XML_writer(stringWriter);

		try {
			writer.writeStartDocument(true);
			writer.writeStartElement(getName());

			writer.writeStartAttribute("doc");
			writer.writeString(document_id().absolute_id());
			writer.writeEndAttribute();

			writer.writeStartAttribute("time");
			// The time attribute records the moment of serialisation, not the moment of the
			// change, so calling toXml twice on the same operation gives different times.
			writer.writeString(String.valueOf(System.currentTimeMillis()));
			writer.writeEndAttribute();

			writer.writeStartAttribute("description");
			writer.writeString(description());
			writer.writeEndAttribute();

			writer.writeStartElement("Context");

			writer.writeStartAttribute("description");
			writer.writeString(context().description());
			writer.writeEndAttribute();

			writer.writeStartAttribute("path_to_file");
			writer.writeString(context().path_to_file());
			writer.writeEndAttribute();

			writer.writeStartAttribute("line_num");
			writer.writeString(context().line_num());
			writer.writeEndAttribute();

			writer.writeEndElement();


			// The References element is written only when there is at least one reference; a null
			// or empty list leaves it out entirely.
			if ((references != null) && (references.size() > 0)) {
				writer.writeStartElement("References");
				for (final Managed_document_id ref : references) {
					writer.writeStartElement("Reference");
					writer.writeStartAttribute("id");
					writer.writeString(ref.toString());
					writer.writeEndAttribute();
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}

			writer.writeEndElement();
			return stringWriter.toString();
		}
		catch (final Exception e) {
			// Any writer failure is wrapped in an unchecked exception, so callers need no
			// checked-exception handling.
			throw new RuntimeException("Failed serializing log operation.", e);
		}
	}

	// the following three methods are a mostly manual implementation of a (operation, operation) => [operation] matrix

	protected abstract Optional<? super Operation> to_insert(final Operation op);

	protected abstract Optional<? super Operation> to_delete(final Operation op);

	protected abstract Optional<? super Operation> to_update(final Operation op);

	/**
	 * this is the earlier operation and op the later one; the result replaces both. An unknown
	 * name gives empty, just like an insert followed by a delete.
	 */
	public Optional<? super Operation> to(final Operation op) {
		// Dispatch goes by the later operation's name. For example, an update followed by a delete
		// calls Update_operation.to_delete, which yields a Delete_operation built from the later
		// operation's id, description, context and references.
		switch (op.getName()) {
		case Insert_operation.NAME:
			return to_insert(op);
		case Delete_operation.NAME:
			return to_delete(op);
		case Update_operation.NAME:
			return to_update(op);
		default:
			return Optional.empty();
		}
	}
}
