/*
 * Rebuilds the timemachine from every document in the database and swaps it in for the live one.
 * doExecute shows a notice and runs one task in a progress dialog. The task backs up the live
 * "timemachine" folder into local app data and copies it into a timestamped working folder beside
 * the DB. It then fetches the ids for a fixed list of entity names and checks each non-fixture
 * document's serialized XML into the working timemachine. Only when no check-in failed is the
 * working folder renamed into place; an empty result, any failure or an exception deletes it
 * through clear.
 */
package net.evvemex.ima.gui.action;

import fad.app.IApplicationWindow;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.io.Files;
import fad.util.io.Streams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Query_persistent_store;

import net.evvemex.ima.IMA_app_advisor;

public class Create_Timemachine_From_DB_Action extends Swing_action_base{
	
	/**
	 * Name of the working folder, fixed once per action instance. initialize_timemachine_from_db,
	 * emplace_timemachine_from_db and clear each resolve it under the DB location, so all three
	 * address the same folder.
	 */
	private final String timemachine_name;
	/**
	 * Number of ids whose check-in threw during the last checkin run. It is reset at the start of
	 * checkin and read afterwards by the task to choose between swap and clear.
	 */
	int error_count;
	/**
	 * Stored so that the task's result dialogs, dispatched later to the EDT, have a parent window.
	 */
	IApplicationWindow parent_window;
	public Create_Timemachine_From_DB_Action() {
		setActionCommand("cmd_create_timemachine");
		timemachine_name = timemachine_name();
	}

	@Override
	protected boolean doExecute(){

		parent_window = parent_app_window();
		Swing.dispatch_to_edt(() -> new Message_dialog("Info", parent_window, 
				"Eine neue Timemachine wird erstellt.\n" + 
						"Eine neue Timemachine wird aus der DB "
						+ IMA_app_advisor.instance().getDBLocation().getAbsolutePath() +" erstellt. "
						+ "Tritt ein Fehler auf, so ist stets ein Backup der alten Timemachine im IMA-backup-Ordner vorhanden. ",
						LogUtils.INFO.intValue()).show());
		Task_base task=create_task();
		// doExecute returns true whatever the task's outcome; results are reported only through
		// the task's own dialogs.
		new Progress_dialog(parent_window, new Task[] {task}).show();
		return true;
	}

	private Task_base create_task() {
		return new Task_base("__create_timemachine_from_db_task__") {

			@Override
			protected void executionStopped(boolean succeeded) {}

			@Override
			protected void asyncExecution() throws Throwable {
				// The steps run in a fixed order: backup, working copy, query, check-in, then
				// swap. An exception in any of them reaches the catch, which deletes the working
				// folder.
				try{
					setDescription("Sicherungskopie der existierenden Timemachine erzeugen...");
					create_backup_of_old_timemachine();
					INTimeMachine timemachine=initialize_timemachine_from_db();
					setDescription("Dokumente werden aus der Datenbank abgefragt...");
					String[] db_entities=db_entities();
					Managed_fetch_request.ManagedIdFetchRequest managed_fetch_request=new Managed_fetch_request.ManagedIdFetchRequest(db_entities);
					List<Managed_document_id> entity_list = query(managed_fetch_request);
					// The range counts every id, fixtures included. checkin increments once for
					// each id that does not throw.
					fireProgressStarted(0, entity_list.size());
					// An empty DB warns, deletes the new folder and ends the run without a swap.
					if(entity_list.size()==0){
						Swing.dispatch_to_edt(() -> new Message_dialog("Achtung", 
								"Die DB ist leer. Es konnten keine Dokumente aus der DB abgefragt werden. ", 
								LogUtils.WARN.intValue()).show());
						clear();
						fireProgressEnded();
						return;
					}
					setDescription("Timemachine wird erstellt...");
					checkin(entity_list, timemachine, this);
					// Example: with 3 ids and 1 failing check-in, error_count is 1. The working
					// folder is deleted, the warning names 1 document, and the live timemachine is
					// not renamed.
					if(error_count == 0){
						setDescription("Erstellte Timemachine in Stellung bringen...");
						emplace_timemachine_from_db(timemachine);
						Swing.dispatch_to_edt(() -> new Message_dialog("Info", parent_window, 
								"Erstellen der Timemachine aus der Datenbank war erfolgreich", 
								LogUtils.INFO.intValue()).show());

					}else{
						clear();
						Swing.dispatch_to_edt(() -> new Message_dialog("Info", parent_window, 
								"Erstellen der Timemachine aus der Datenbank war nicht erfolgreich. "
								+ "Fehler bei " + error_count + " Dokumen(en)", 
								LogUtils.WARN.intValue()).show());
					}
				}catch(Exception ex){
					Swing.dispatch_to_edt(() -> new Message_dialog("Fehler", parent_window, 
							"Erstellen der Timemachine aus der DB ist fehlgeschlagen. ", 
							LogUtils.ERROR.intValue()).show());
					clear();
				}
				// Reached after a swap, after failed check-ins and after the catch. The empty-DB
				// branch calls fireProgressEnded itself before returning.
				fireProgressEnded();
			}
		};
	}

	/**
	 * Copies the live folder to backup/timemachine-<timestamp> under local app data. When no live
	 * folder exists, nothing is copied.
	 */
	private void create_backup_of_old_timemachine() throws IOException{
		File timemachineFolder = new File(
				IMA_app_advisor.instance().getDBLocation().getAbsolutePath(), "timemachine");
		File backup_target_folder = new File(
				IMA_app_advisor.instance().getUserData().getLocalAppData().getAbsolutePath(), "backup");
		File backup_file = new File(backup_target_folder, backup_timemachine_name());
		if(timemachineFolder.exists()){
			Files.copyDirectory(timemachineFolder, backup_file);
		}
	}

	/**
	 * Seeds the working folder with a copy of the live timemachine, when one exists, and opens an
	 * INTimeMachine on the DB location with the working name.
	 */
	private INTimeMachine initialize_timemachine_from_db() throws IOException{
		File timemachineFolder = new File(
				IMA_app_advisor.instance().getDBLocation().getAbsolutePath(), "timemachine");
		File backup_target_folder = new File(
				IMA_app_advisor.instance().getDBLocation().getAbsolutePath(), 
				timemachine_name);
		if(timemachineFolder.exists()){
			Files.copyDirectory(timemachineFolder, backup_target_folder);
		}

		return new INTimeMachine(backup_target_folder.getParent(), timemachine_name);
	}

	private String backup_timemachine_name(){
		// The time part uses hyphens instead of colons, so the result is usable as a folder name.
		// Two calls within the same second give the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		return "timemachine-" + sdf.format(System.currentTimeMillis());

	}
	private String timemachine_name(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		return "timemachine_from_db-" + sdf.format(System.currentTimeMillis());
	}

	/**
	 * Entity names handed to the id fetch request. Documents of entities not in this list are not
	 * queried and do not reach the new timemachine.
	 */
	private String[] db_entities(){
		return new String[] { 
				"Asset", 
				"Broker", 
				"Company", 
				"Config", 
				"Contract", 
				"Damage", 
				"Document", 
				"FollowUp", 
				"License", 
				"Mail", 
				"Note", 
				"Person", 
				"Product", 
				"Supplier", 
				"Template", 
		};
	}
	private List<Managed_document_id> query(Managed_fetch_request.ManagedIdFetchRequest managed_fetch_request) throws Managed_exception {
		return managed_fetch_request.execute();
	}

	/**
	 * Loads each non-fixture id into one reused Managed_document in RICH state. It serializes the
	 * document's XML root and checks it in under the absolute id with type "xml". A failure shows
	 * an error dialog, raises error_count and moves on to the next id without a progress
	 * increment.
	 */
	private void checkin(List<Managed_document_id> entity_list, INTimeMachine timemachine ,Task_base task){
		error_count = 0;
		Query_persistent_store pst = (Query_persistent_store) Managed_context.getDefaultContext().getDefaultPersistentStore();
		Managed_document doc = new Managed_document();

		for( Managed_document_id id : entity_list){
			try {

				if(!id.is_fixture()){
					doc.id(id);
					pst.refresh(doc, Managed_document.StateType.RICH);
					timemachine.checkIn(Streams.toInputStream(doc.xml_root_element().serialize()), 
							id.absolute_id(), 
							"xml", 
							false);
				}
				task.fireProgressIncremented();
			} catch (Exception e) {
				Swing.dispatch_to_edt(() ->new Message_dialog("Fehler", "Fehler beim Importieren von Dokument: " + id.absolute_id(),LogUtils.ERROR.intValue()).show());
				error_count++;
			}
		}

	}
	/**
	 * Swaps by two renames. The live folder first becomes timemachine-<timestamp> beside the DB,
	 * then the working folder becomes "timemachine". The old copy stays next to the DB, in
	 * addition to the backup in app data.
	 */
	private void emplace_timemachine_from_db(INTimeMachine timemachine) throws IOException{
		File timemachineFolder = new File(
				IMA_app_advisor.instance().getDBLocation().getAbsolutePath(), "timemachine");
		File new_timemachine = new File(
				IMA_app_advisor.instance().getDBLocation().getAbsolutePath(),
				timemachine_name);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String backup_name = "timemachine-" + sdf.format(System.currentTimeMillis());
		//Rename old timemachine to a timestamped name in the DB folder
		File old_timemachine_backup_location = new File(
				IMA_app_advisor.instance().getDBLocation().getAbsolutePath(),
				backup_name
				);
		Files.renameTo(timemachineFolder, old_timemachine_backup_location);
		//Move new timemachine to Timemachine folder
		Files.renameTo(new_timemachine, timemachineFolder);
	}
	
	/**
	 * Deletes the working folder if it exists. An IOException goes to Assert.debug and is not
	 * rethrown, so the task carries on to its dialogs and progress end.
	 */
	private void clear(){
		File imported_timemachine = new File(
				IMA_app_advisor.instance().getDBLocation().getAbsolutePath(), timemachine_name);
		try {
			if(imported_timemachine.exists()) Files.delete_directory(imported_timemachine);
		} catch (IOException e) {
			Assert.debug(e);
		}
	}

}
