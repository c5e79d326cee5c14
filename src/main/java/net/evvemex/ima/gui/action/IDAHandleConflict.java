/*
 * Handles synchronization conflicts between a local document and its remote version, dispatching
 * on the "Subaction" parameter. The local and remote subactions replace the working copy's content
 * with one of the two versions. The save subaction runs saveConflict in a background task: it
 * reads semicolon-separated conflict ids from the keep_local, keep_remote and keep_newest
 * parameters and resolves each one through doSaveConflict. That method collects the ids of stored
 * documents in storedItems and of removed conflicts in removedItems. notifyChangedItems then syncs
 * those ids with the default context and clears both lists, after which caches are cleared and the
 * parent UI document is transformed again.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.oldcache.Caches;
import fad.swingXt.task.Task_base;
import fad.util.Assert;

import ima.sync.IMA_sync_log_mgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.IMA_app_advisor;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * Ermöglicht die Behandlung von Konflikten.
 *
 */
@Deprecated
public class IDAHandleConflict extends Managed_abstract_action {

    private final String currentPath = null;
    /**
     * Selectors telling alterDocument which version of the conflict to copy into the working copy.
     */
    private static final String SHOW_LOCAL_DOC = "__local_document__";
    private static final String SHOW_REMOTE_DOC = "__remote_document__";
    /**
     * Parameter names whose values list conflict document ids separated by ";".
     */
    private static final String KEEP_LOCAL  = "keep_local";
    private static final String KEEP_REMOTE = "keep_remote";
    private static final String KEEP_NEWEST = "keep_newest";
    /**
     * Filled by doSaveConflict, then consumed and cleared by notifyChangedItems; the action
     * instance keeps these lists between runs.
     */
    private final List<String> storedItems = new ArrayList<>();
    private final List<String> removedItems = new ArrayList<>();

    public IDAHandleConflict() {
        super("cmd_handle_conflict");
    }

    /**
     * Je nach als Parameter übergebener Unteraktion wird eine entsprechende Methode zur Konfliktlösung aufgerufen.
     */
    @Override
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    protected boolean doExecute() throws Throwable {
        String parameter = (String)getParameter( "Subaction" );
        // Any other Subaction value does nothing, and the action still returns true.
        if (parameter.equals( "cmd_next_conflict" )) {
            // no action
        }
        else if (parameter.equals( "cmd_alter_conflict" )) {
            this.alterValue();
        }
        else if (parameter.equals( "cmd_local_document" )) {
            this.alterDocument(SHOW_LOCAL_DOC);
        }
        else if (parameter.equals( "cmd_remote_document" )) {
            this.alterDocument(SHOW_REMOTE_DOC);
        }
        else if (parameter.equals("cmd_save_conflict")) {
            // Saving runs in a background task behind a progress dialog with a history pane. An
            // error is logged, the progress is ended, the view refreshed and the error passed on.
            Task_base t = new Task_base() {
                @Override
                protected void asyncExecution() throws Throwable {
                    try {
                        saveConflict();
                    } catch (Throwable e) {
                        Assert.debug( e );
                        try {
                            Caches.getCaches().clear();
                            IDAHandleConflict.this.notifyChangedItems();
                            IDAHandleConflict.this.parent_ui_document().get().transform();
                        } finally {
                            IDAHandleConflict.this.fireProgressEnded();
                        }
                        throw e;
                    }
                }
                @Override
                protected void executionStopped(boolean succeeded) {}
            };
            Progress_dialog progress_dialog = new Progress_dialog(t);
            // The history pane lists the progress descriptions set for each resolved conflict.
            progress_dialog.setHistoryPaneEnabled(true);
            progress_dialog.show();
        }
        return true;
    }

    /**
     * Ersetzt den Inhalt der Arbeitskopie durch das lokale oder das Remote-Dokument des Konflikts.
     * @throws Managed_exception
     */
    private void alterDocument(String showPath) throws Managed_exception {
        Managed_document workingDocument = Managed_document.load((String) getParameter("WorkingCopy"));
        Managed_document conflict = Managed_document.load((String) getParameter("Conflict"));

        XML_element replacementElement = null;
        String localID;
        
        // Only called with the two SHOW_ constants, so one of these branches always sets
        // replacementElement.
        if (SHOW_LOCAL_DOC.equals(showPath)) {
            // The local version is loaded by the id stored at LocalDocument/@id, while the remote
            // version is built from the first element under RemoteDocument.
            localID = conflict.xpath_val("/Conflict/LocalDocument/@id");
            replacementElement = Managed_document.load(localID).xml_root_element();
        }
        else if (SHOW_REMOTE_DOC.equals(showPath)) {
            replacementElement = Managed_document.make( (XML_element)conflict.xpath_elem("/Conflict/RemoteDocument/*").copy() ).xml_root_element();
        }

        // A new JAXP document tree gets a copy of the chosen root element and becomes the working
        // copy's root; the working copy is then transformed.
        workingDocument.xml_root_element((XML_element) Xml.createDocument(Xml.DocumentType.JAXP_TREE).append_child(replacementElement.copy()));
        workingDocument.transform(true);
    }

    private void alterValue() throws Managed_exception {
        Managed_document workingDocument = Managed_document.load((String) getParameter( "WorkingCopy" ));
        String conflictID = (String) getParameter("Conflict");
        
        if (currentPath == null) return;
        String path = currentPath;

        //Daten aus dem Konfliktdokument holen
        Managed_document conflict = Managed_document.load(conflictID);
        Managed_document localVersion = Managed_document.load(conflict.xpath_val("/Conflict/LocalDocument/@id"));
        Managed_document serverVersion = Managed_document.make( (XML_element)conflict.xpath_elem("/Conflict/RemoteDocument/*").copy() );

        //Werte laden
        String valAktiv = workingDocument.xpath_val(path);
        String valLokal = localVersion.xpath_val(path);
        String valServer = serverVersion.xpath_val(path);

        //Entsprechend vorhandener Übereinstimmung setzen
        if (!valAktiv.equals(valLokal)) workingDocument.set_value(path, valLokal);
        else if (!valAktiv.equals(valServer)) workingDocument.set_value(path, valServer);
        
        workingDocument.transform(true);
    }

    /**
     * The sync log manager comes from the application advisor's ima_sync component.
     */
    public IMA_sync_log_mgr getLogManager() {
        return ((IMA_app_advisor) Application.app_advisor()).ima_sync().log_mgr();
    }

    /**
     * Resolves one conflict. Keeping local only logs an update for the local document. Otherwise
     * the remote XML is assigned, recorded and stored. In both cases the conflict is removed
     * silently and progress advances; if resolution throws, the error is passed on and the
     * conflict is kept.
     */
    private void doSaveConflict(Managed_document localVersion, Managed_document conflict, boolean localIsSaved) throws Exception {
        try {
            // The progress text is the document description plus a suffix naming the kept side.
            String localVerString = localVersion.description()
                    + (localIsSaved?" - lokale Daten beibehalten":" - Daten vom Server übernehmen");
            setProgressDescription(localVerString);

            if (localIsSaved) {
                getLogManager().log(localVersion.id(), File_line.file_line( "doSaveConflict" ), (IMA_sync_log_mgr.OperationType.Update));
            }
            else {
                // The remote element is picked by the local version's entity base name, so the
                // remote copy must have the same root element name.
                Managed_document serverVer = Managed_document.make( (XML_element)conflict.xpath_elem("/Conflict/RemoteDocument/"
                        + localVersion.configuration().entity_base_name()).copy() );
                // The remote version is assigned, logged as stored remote XML and recorded in
                // storedItems, then marked changed so that store writes it.
                serverVer.assign();
                this.getLogManager().on_store_remote_xml_string(serverVer.id());
                storedItems.add(serverVer.getId());
                serverVer.setChanged();
                serverVer.store(File_line.file_line( "doSaveConflict" ));
            }
            
        } catch (Exception e){
            Assert.debug( "error while solving conflict" );
            throw e;
        }
        // The remove_silent property is set before remove; the id is recorded so
        // notifyChangedItems can deregister it.
        conflict.putProperty("remove_silent", Boolean.TRUE);
        this.removedItems.add(conflict.getId());
        conflict.remove( File_line.file_line( "doSaveConflict" ) );
        fireProgressIncremented();
    }

    private void saveConflict() throws Throwable {
        setProgressText("Konflikt auflösen");
        // Progress starts at 1..1 and is extended by the id count, e.g. keep_local "a;b" plus
        // keep_newest "c" adds 3 steps.
        fireProgressStarted(1, 1);
        String keepLock = (String) getParameter(KEEP_LOCAL);
        String removeLock = (String) getParameter(KEEP_REMOTE);
        String keepNewestLock = (String) getParameter(KEEP_NEWEST);
        // A null or empty parameter gives an empty list, so that group is skipped.
        String[] keepList = keepLock==null || keepLock.length()<=0 ? new String[0] : keepLock.split(";");
        String[] removeList = removeLock==null || removeLock.length()<=0 ? new String[0] : removeLock.split(";");
        String[] keepNewestList = keepNewestLock==null || keepNewestLock.length()<=0 ? new String[0] : keepNewestLock.split(";");
        fireProgressExtended(keepList.length+removeList.length+keepNewestList.length);
        // Declared outside the loop; if parsing fails, the error is passed on and the conflict
        // is left unresolved.
        boolean doKeepLocalVersion = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Groups run in the order keep_local, keep_remote, keep_newest; an exception stops the
        // remaining ids, and conflicts already resolved stay resolved.
        for (String keepConflict : keepList) {
            Managed_document working = Managed_document.load(keepConflict);
            boolean transform = working.isTransformationEnabled();
            // Transformation is switched off only while the id is read, then restored to its
            // earlier setting.
            working.transform_enabled(false);
            // The document whose id is the root @id under RemoteDocument is loaded as the local
            // version.
            Managed_document localVersion = Managed_document.load(working.xpath_val("/Conflict/RemoteDocument/*/@id"));
            working.transform_enabled(transform);
            doSaveConflict(localVersion,working,true);
        }
        for (String replaceConflict : removeList) {
            Managed_document working = Managed_document.load(replaceConflict);
            boolean transform = working.isTransformationEnabled();
            working.transform_enabled(false);
            Managed_document localVersion = Managed_document.load(working.xpath_val("/Conflict/RemoteDocument/*/@id"));
            working.transform_enabled(transform);
            doSaveConflict(localVersion,working,false);
        }
        for (String newestConflict : keepNewestList) {
            final Managed_document working = Managed_document.load(newestConflict);
            final boolean transform = working.isTransformationEnabled();
            working.transform_enabled(false);
            final Managed_document localVersion = Managed_document.load(working.xpath_val("/Conflict/RemoteDocument/*/@id"));
            final String localVersionString = localVersion.getLastChangeString();
            final String remoteVersionString = working.xpath_val("/Conflict/RemoteDocument/*/@lastChange");
            try {
                // The local version is kept when its last-change time is equal to or later than
                // the remote @lastChange; both strings must match "yyyy-MM-dd HH:mm:ss".
                doKeepLocalVersion = sdf.parse(localVersionString).compareTo(sdf.parse(remoteVersionString))>=0;
            } catch (Exception e){
                Assert.debug(e);
                // The transformation setting is restored before a parse error is passed on, so
                // that this conflict is left unresolved.
                working.transform_enabled(transform);
                throw e;
            }
            working.transform_enabled(transform);
            doSaveConflict(localVersion,working,doKeepLocalVersion);
        }
        // Runs only after every conflict is resolved; on an error, the task's catch branch does
        // the same steps.
        Caches.getCaches().clear();
        notifyChangedItems();
        parent_ui_document().get().transform();
        fireProgressEnded();
    }

    /**
     *  Gleicht die gespeicherten und gelöschten Dokumente mit dem Default-Kontext ab: transiente und gelöschte
     *  Dokumente werden abgemeldet, übrige registrierte Dokumente neu geladen.
     */
    public void notifyChangedItems() {
        final Managed_context defaultContext = Managed_context.getDefaultContext();
        for (String id:this.storedItems) {
            Managed_document managed_document = null;
            try {
                managed_document = defaultContext.getRegisteredDocument(id);
                // A transient stored document is only deregistered; other registered ones are
                // refreshed from storage.
                if (managed_document!=null&&managed_document.isTransient()) {
                    defaultContext.deregister( id );
                    continue;
                }
                if (managed_document!=null) try {
                    managed_document.refresh();
                } catch (Exception e) {
                    // A refresh failure is wrapped and thrown, which ends the loop before the
                    // lists are cleared.
                    throw new RuntimeException( e );
                }
            }
            catch (Invalid_document_id_error e) {
                throw new RuntimeException( e );
            }
        }
        this.storedItems.clear();
        for (String id:this.removedItems) {
            try {
                // Removed conflicts are deregistered only if the default context still holds them.
                if (defaultContext.getRegisteredDocument( id )!=null) {
                    defaultContext.deregister( id );
                }
            }
            catch (Invalid_document_id_error e) {
                throw new RuntimeException( e );
            }
        }
        this.removedItems.clear();
    }
}
