/*
 * Reconciles a remote and a local copy of a document in place by running five fixers in a fixed
 * order. Each fixer may copy values between the two copies and returns a verdict of local, remote
 * or nothing. The verdicts are merged so that local, once reached, is never downgraded to remote.
 * The first three fixers settle single fields, while the last two act only once all compared
 * fields match and may then replace the local XML root. Any verdict ends with the local document
 * being stored.
 */
package ima.sync;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.util.Assert;

import fusion.lang.Strings;

import ima.controller.Mail_incoming;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import managed_data.File_line;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_meta_data;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

/*
 * Some hacks to resolve conflicts in an improvised and rather stupid way.
 * 
 */
@Deprecated
public final class SimpleConflictSolver {


	private static final String READ_FIELD_NAME = "Gelesen";

	private static final String DATE_FIELD_NAME = "Datum";

	private static final String KEEP_LOCAL = "local";

	private static final String KEEP_REMOTE = "remote";

	private final Managed_document remoteDocument;

	private final Managed_document localDocument;

	public SimpleConflictSolver(final Managed_document remoteDocument, final Managed_document localDocument) {

		this.remoteDocument = remoteDocument;

		this.localDocument = localDocument;
	}
	
	public IMA_sync_log_mgr getLogManager() {
		// Reaches the sync log manager through the application advisor, which must be an
		// IMA_app_advisor or the cast throws.
		return ((IMA_app_advisor) Application.app_advisor()).ima_sync().log_mgr();
	}

	/**
	 * Merges verdicts: check replaces current unless current is already local or check is empty.
	 * Example: empty then remote gives remote, then local gives local, then remote still gives
	 * local.
	 */
	private Optional<String> keep(final Optional<String> current, final Optional<String> check) {
		if (!current.filter(s -> KEEP_LOCAL.equals(s)).isPresent() && !check.isEmpty()) {
			return check;
		}
		return current;
	}

	public boolean solve() {
		try {

			Optional<String> changed = keep(Optional.empty(), fixMailReadFlag());

			changed = keep(changed, fixDocumentDateField());

			// Runs before fixMail and fixDocument, so values it copies across can make
			// areFieldsIdentical succeed for them.
			changed = keep(changed, fixEmptyFields());

			changed = keep(changed, fixMail());

			changed = keep(changed, fixDocument());

			if (!changed.isPresent()) {
				return false;
			} else {

				if (changed.get().equals(KEEP_REMOTE)) {
					getLogManager().on_store_remote_xml_string(localDocument.id());
				}

				// The local document is flagged changed and stored for either verdict; the remote
				// document, though the fixers may have edited it, is not stored here.
				localDocument.setChanged(true);
				localDocument.store(File_line.file_line("SimpleConflictSolver"));

				return true;
			}
		} catch (Exception ex) {
			Assert.debug("Storing failed for some reason while solving conflicts", ex);
			return false;
		}
	}

	/**
	 * Builds the compared names. It transforms doc with its fields template and collects the path
	 * attributes under /fields/conflict/field. It then keeps the names of metadata fields from
	 * index 4 onward whose path is in that set, followed by every relation without foreign
	 * constraints.
	 */
	private static Iterable<String> getFieldsAndRelations(final Managed_document doc) {
		final Managed_configuration config = doc.configuration();
		final List<String> result = new ArrayList<String>();

		final Set<String> xmlPathsOfUniqueFields = new HashSet<>();		
		for (final XML_node item : doc.transform(config.getTemplate("fields")).xpath("/fields/conflict/field")) {
			xmlPathsOfUniqueFields.add(((XML_element) item).attr_val("path"));
		}
		
		
		for (int i = 4; i < config.getFieldCount(); ++i) {
			final Managed_meta_data field = config.getMetaDataList().get(i);
			if (xmlPathsOfUniqueFields.contains(field.getPath())) {
				result.add(field.getName());
			}
		}

		for (final ManagedRelationDescription rel : config.getRelationInfos()) {
			
			if (!rel.hasForeignConstraints()) {
				result.add(rel.getName());
			}
		}

		return result;
	}

	private Optional<String> fixEmptyFields() {
		Optional<String> result = Optional.empty();
		
		for (final String field : getFieldsAndRelations(remoteDocument)) {
			
			final Object localValue = localDocument.get(field);
			final Object remoteValue = remoteDocument.get(field);
			
			// Only differing values are touched; when both sides are non-empty and differ, that
			// field is left alone.
			if (!Objects.equals(localValue, remoteValue)) {
				
				if (Strings.isEmpty(localValue)) {
					localDocument.set(field, remoteValue);
					// Filling local yields remote only when no verdict exists yet, while filling
					// remote always sets local, so within this loop local wins.
					result = result.or(() -> Optional.of(KEEP_REMOTE));
				} else if (Strings.isEmpty(remoteValue)) {
					remoteDocument.set(field, localValue);
					result = Optional.of(KEEP_LOCAL);
				}
				
			}
		}
		
		return result;
	}
	
	private Optional<String> fixMailReadFlag() {
		
		Optional<String> result = Optional.empty();
		if (remoteDocument instanceof Mail_incoming) {
			final boolean localIsRead = Types.bool(localDocument.get(READ_FIELD_NAME));
			final boolean remoteIsRead = Types.bool(remoteDocument.get(READ_FIELD_NAME));

			if (localIsRead != remoteIsRead) {

				// The side changed later wins, and on equal lastChange the local flag is copied to
				// remote. Example: remote 200 against local 100 gives local the remote flag and a
				// remote verdict.
				if (remoteDocument.lastChange() > localDocument.lastChange()) {
					localDocument.set(READ_FIELD_NAME, remoteIsRead);
					result = result.or(() -> Optional.of(KEEP_REMOTE));
				} else {
					remoteDocument.set(READ_FIELD_NAME, localIsRead);
					result = Optional.of(KEEP_LOCAL);
				}

			}
		}
		return result;
	}

	private Optional<String> fixDocumentDateField() {

		Optional<String> result = Optional.empty();

		if (remoteDocument instanceof Archive_document) {
			// Datum is stored as text (yyyy-MM-dd), so the later date is the greater text.
			final String localDate = Strings.nullToEmpty(localDocument.get(DATE_FIELD_NAME));
			final String remoteDate = Strings.nullToEmpty(remoteDocument.get(DATE_FIELD_NAME));

			if (!localDate.equals(remoteDate)) {

				// Nulls become empty text, so an empty local date loses to any non-empty remote
				// date and local takes the remote value.
				if (remoteDate.compareTo(localDate) > 0) {
					localDocument.set(DATE_FIELD_NAME, remoteDate);
					result = result.or(() -> Optional.of(KEEP_REMOTE));
				} else {
					remoteDocument.set(DATE_FIELD_NAME, localDate);
					result = Optional.of(KEEP_LOCAL);
				}

			}
		}
		return result;
	}

	private Optional<String> fixMail() {

		Optional<String> result = Optional.empty();
		
		// Acts only when every compared field already matches and the remote mail is strictly
		// newer; the whole local XML root is then replaced by the transformed remote root.
		if (areFieldsIdentical() && remoteDocument instanceof Mail_incoming
				&& remoteDocument.lastChange() > localDocument.lastChange()) {

			remoteDocument.transform();
			localDocument.xml_root_element(remoteDocument.xml_root_element());
			result = Optional.of(KEEP_REMOTE);
		}

		return result;
	}

	private Optional<String> fixDocument() {

		Optional<String> result = Optional.empty();

		if (areFieldsIdentical() && remoteDocument instanceof Archive_document)
		{
			
			remoteDocument.transform();

			boolean localOnlyRevision = false;
			for (final XML_node localItem : localDocument.xpath("Revisions/Revision")) {
				final String revision = localItem.xpath_text("@revision");
				final String localStorage = localItem.xpath_text("@storage");

				final XML_element remoteItem = remoteDocument
						.xpath_elem("Revisions/Revision[@revision='" + revision + "']");
				
				// A revision present only locally forces a local verdict and blocks the root
				// replacement in the next loop.
				if (remoteItem == null) {
					localOnlyRevision = true;
					result = Optional.of(KEEP_LOCAL);
					continue;
				}

				final String remoteStorage = remoteItem.xpath_text("@storage");
				if (!localStorage.equals(remoteStorage)) {
					// Empty or "0" storage on the local side counts as unset, so local adopts the
					// remote value; otherwise the local value is pushed to remote and the verdict
					// becomes local.
					if (localStorage.isEmpty() || "0".equals(localStorage)) {
						((XML_element) localItem).attr_val("storage", remoteStorage);
						result = result.filter(s -> KEEP_LOCAL.equals(s)).isPresent() ? result
								: Optional.of(KEEP_REMOTE);
					} else {
						remoteItem.attr_val("storage", localStorage);
						result = Optional.of(KEEP_LOCAL);
					}
				}
			}

			// The first remote revision missing locally makes the remote root replace the local
			// one, unless local has a revision absent remotely. That root already carries storage
			// values pushed from local above.
			for (final XML_node remoteItem : remoteDocument.xpath("Revisions/Revision")) {
				final String revision = remoteItem.xpath_text("@revision");
				if (!localOnlyRevision
						&& localDocument.xpath_elem("Revisions/Revision[@revision='" + revision + "']") == null) {
					localDocument.xml_root_element(remoteDocument.xml_root_element());
					result = result.filter(s -> KEEP_LOCAL.equals(s)).isPresent() ? result
							: Optional.of(KEEP_REMOTE);
					break;
				}
			}

		}

		return result;
	}

	private boolean areFieldsIdentical() {
		// Compares every name from getFieldsAndRelations and prints the first difference to
		// standard output; an empty name list counts as identical.
		for (final String field : getFieldsAndRelations(remoteDocument)) {
			final Object localValue = localDocument.get(field);
			final Object remoteValue = remoteDocument.get(field);
			if (!Objects.equals(localValue, remoteValue)) {
				System.out.printf("%s of %s is different: %s <-> %s%n", field, remoteDocument.getId(), localValue, remoteValue);
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds two RICH archive documents from one configuration with different date values, treats
	 * the second as remote and prints whether solving reported a change.
	 */
	public static void test() {
		try {
			final Date d1 = new Date();
			final Date d2 = new Date();
			d2.setMinutes(50);

			Managed_configuration config = Managed_configuration.config_by_path(
					"config/evvemex/ima/document/1.1/config.xml");
			Archive_document a1 = (Archive_document) config.create();
			a1.turn_into(Managed_document.StateType.RICH);
			a1.set(DATE_FIELD_NAME, d1);
			Archive_document a2 = (Archive_document) config.create();
			a2.turn_into(Managed_document.StateType.RICH);
			a2.set(DATE_FIELD_NAME, d2);

			SimpleConflictSolver solver = new SimpleConflictSolver(a2, a1);
			System.out.println(solver.solve());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
