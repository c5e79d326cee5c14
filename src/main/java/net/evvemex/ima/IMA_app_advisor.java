/*
 * Sets up and runs the desktop client's startup and shutdown. At class load it maps document
 * classes to UI node classes and registers stylesheet URI resolvers. on_startup prepares, in
 * order, the temp directory, the database, the upgrade phases, the fixtures manager, the actions
 * and the UI. Opening the main window starts initialisation tasks on one non-daemon thread, and
 * each task reports to initialisation_task_listener. When the set of running tasks becomes empty,
 * on_initialisation_finished completes the startup work, and the UI part once the window is open.
 * Fields such as xml_db, sql_db, fixtures_mgr, historyMgr and main_window_host stay null until
 * their phase has run, so callers depend on this order.
 */
package net.evvemex.ima;

import fad.app.ApplicationUser;
import fad.app.Application_settings;
import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.error.Error_support;
import fad.app.impl.Abstract_application_window;
import fad.app.impl.Application;
import fad.app.impl.ApplicationUserData;
import fad.app.impl.Application_advisor;
import fad.app.impl.Application_boot_properties;
import fad.app.impl.Application_launcher;
import fad.app.impl.Configuration;
import fad.app.impl.DefaultWindowConfigurer;
import fad.app.impl.dialog.Exception_to_view_mapping;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.app.page.Application_page;
import fad.app.page.SingleViewPageDescriptor;
import fad.collection.Sets;
import fad.lang.Types;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.Browser;
import fad.swingXt.Hyperlink_visit_listener;
import fad.swingXt.Memento;
import fad.swingXt.Memento_provider;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;
import fad.swingXt.Swing_frame;
import fad.swingXt.action.ActionProcess;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Close_view_action;
import fad.swingXt.action.Close_window_action;
import fad.swingXt.action.INConfirmAction;
import fad.swingXt.action.INMessageAction;
import fad.swingXt.action.Maximize_action;
import fad.swingXt.action.Minimize_action;
import fad.swingXt.action.OpenUrlAction;
import fad.swingXt.action.Show_view_action;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.elm.Table_node;
import fad.swingXt.node.Managed_document_ui_node;
import fad.swingXt.node.NodeManager;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.syncml.Syncml_payment_required_exception;
import fad.syncml.protocol.SyncMLProtocol;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;
import fad.util.EDTHangMonitor;
import fad.util.LogUtils;
import fad.util.Resources;
import fad.util.Stopwatch;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.concurrency.Thread_factory_builder;
import fad.util.io.Files;
import fad.web_engine.Web_engine_base;
import fad.web_engine.jetty.Web_engine_jetty;
import fad.xml.Runtime_stat;
import fad.xml.db.IDADatabase;
import fad.xml.dom.XSL_transformer;
import fad.xml.iil.IILAction;
import fad.xml.xslt.resolve.Managed_xsl_output_resolver;

import fusion.lang.Strings;

import ima.app.ApplicationConfiguration;
import ima.app.IDADocumentActionController;
import ima.app.IMA_xsl_output_resolver;
import ima.app.PageAndViewConfigurer;
import ima.controller.Activity;
import ima.controller.Asset;
import ima.controller.Broker;
import ima.controller.Bulk_mail;
import ima.controller.Company;
import ima.controller.Contract;
import ima.controller.Contract_EVB;
import ima.controller.Damage;
import ima.controller.Debug;
import ima.controller.FollowUp;
import ima.controller.IMA_managed_document;
import ima.controller.IMA_sync_preferences;
import ima.controller.Inex_mail_incoming;
import ima.controller.Insurance_base;
import ima.controller.Investment_note;
import ima.controller.Letter;
import ima.controller.Mail;
import ima.controller.Mail_incoming;
import ima.controller.Mail_outgoing;
import ima.controller.Mail_template;
import ima.controller.Memo;
import ima.controller.Note;
import ima.controller.Person;
import ima.controller.Preferences;
import ima.controller.Printing_choice;
import ima.controller.Product;
import ima.controller.Remote_contract;
import ima.controller.Remote_note;
import ima.controller.Supplier;
import ima.controller.Transfer_depot;
import ima.fixtures.IMA_fixtures;
import ima.fixtures.IMA_fixtures_action;
import ima.fixtures.IMA_fixtures_activation_task;
import ima.fixtures.IMA_fixtures_mgr;
import ima.fixtures.IMA_fixtures_task;
import ima.fixtures.IMA_rebuild_fixtures_action;
import ima.fixtures.Same_thread_executor_service;
import ima.fixtures.model.geoscoring.Geoscoring_download_task;
import ima.history.IMA_ui_history_mgr;
import ima.license.IMA_license;
import ima.license.IMA_license_action;
import ima.license.IMA_license_task;
import ima.rss.IMARSSAction;
import ima.rss.RSS_task;
import ima.sync.IMA_sync;
import ima.sync.IMA_sync_action;
import ima.sync.IMA_sync_init_action;
import ima.sync.ui.IMA_correction_sync_action;
import ima.sync.ui.IMA_sync_refresh_from_server_action;
import ima.sync.ui.ImaSyncMapperCollection;
import ima.ui.IMA_markup_grammer;
import ima.ui.ProductEditorAddAssetParameterToProductAction;
import ima.ui.ProductEditorAddCompletionToProductAction;
import ima.ui.ProductEditorAddPackageToProductAction;
import ima.ui.ProductEditorAddQuestionToPackageAction;
import ima.ui.ProductEditorAddReferenceToProductAction;
import ima.ui.ProductEditorExportAction;
import ima.ui.ProductEditorGetAction;
import ima.ui.ProductEditorRemoveAssetParameterFromProductAction;
import ima.ui.ProductEditorRemoveCompletionFromProductAction;
import ima.ui.ProductEditorRemovePackageFromProductAction;
import ima.ui.ProductEditorRemoveQuestionFromPackageAction;
import ima.ui.ProductEditorRemoveReferenceFromProductAction;
import ima.ui.ProductEditorSendAction;
import ima.ui.ProductEditorStoreAction;
import ima.ui.ProductEditorSubmitChangesOnProduct;
import ima.ui.ShowValuationAsOverlayAction;
import ima.ui.action.Database_repair_action;
import ima.ui.action.Show_insurance_benefits_overlay;
import ima.ui.action.Show_more_info_overlay;
import ima.upgrade.IMA_Upgrade;
import ima.upgrade.IMA_Upgrade_51x_to_52;
import ima.upgrade.IMA_Upgrade_db20_to_db21;

import inex.messaging.Inex_status_nok_exception;
import inex.messaging.Inex_status_nok_view;
import inex.messaging.deeplink.Get_deeplink_token_action;
import inex.messaging.deeplink.Open_index_deeplink_action;
import inex.messaging.deeplink.Sign_digital_action;
import inex.messaging.token.Inex_token_message_exception;
import inex.messaging.token.Inex_token_message_exception_view;
import inex.messaging.transfer.Archive_inex_mails_action;
import inex.messaging.transfer.Assign_inex_mails_action;
import inex.messaging.transfer.Inex_get_all_action;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.xml.transform.stream.StreamResult;

import galteza.core.Version;
import galteza.io.ByteSource;
import galteza.io.CharSource;
import galteza.io.Virtual_file;

import kima.KIMA_crm_export;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Incomplete_document_error;
import managed_data.Incomplete_document_view;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_file_resolver;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.Managed_xsl_uri_resolver;
import managed_data.Query_persistent_store;
import managed_data.SQLDB_persistent_store;
import managed_data.XMLDB_persistent_store;

import model.IMA_counters;
import model.User;

import net.evvemex.ida.gui.IDADialog;
import net.evvemex.ida.gui.IDAPageDescriptor;
import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ida.gui.Managed_document_action_controller;
import net.evvemex.ida.gui.Managed_window;
import net.evvemex.ida.gui.action.Add_reference_action;
import net.evvemex.ida.gui.action.Choose_action;
import net.evvemex.ida.gui.action.Choose_as_overlay_action;
import net.evvemex.ida.gui.action.Create_action;
import net.evvemex.ida.gui.action.IDACheckTimemachine;
import net.evvemex.ida.gui.action.IDAChooseDefault;
import net.evvemex.ida.gui.action.IDAImportDataAction;
import net.evvemex.ida.gui.action.IDASetFieldAction;
import net.evvemex.ida.gui.action.New_action;
import net.evvemex.ida.gui.action.New_as_overlay;
import net.evvemex.ida.gui.action.OpenAsDialogAction;
import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ida.gui.action.Open_as_overlay_action;
import net.evvemex.ida.gui.action.Show_action;
import net.evvemex.ida.gui.action.Show_as_overlay_action;
import net.evvemex.ida.gui.action.Show_as_window_action;
import net.evvemex.ida.gui.node.Conflict_ui_node;
import net.evvemex.ida.gui.node.DocumentNode;
import net.evvemex.ida.gui.node.TestRunNode;
import net.evvemex.ida.gui.node.Testcase_node;
import net.evvemex.ida.gui.node.Testresult_node;
import net.evvemex.ida.gui.node.UserNode;
import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.backup.BackupTask;
import net.evvemex.ima.exchange.ExchangeAction;
import net.evvemex.ima.gui.action.Apply_template_to_bulk_mail_action;
import net.evvemex.ima.gui.action.Assign_inex_mail_attachments_to_broker_action;
import net.evvemex.ima.gui.action.Assign_inex_mail_attachments_to_contract_action;
import net.evvemex.ima.gui.action.Assign_inex_mail_attachments_to_customer_action;
import net.evvemex.ima.gui.action.Assign_inex_mail_attachments_to_damage_action;
import net.evvemex.ima.gui.action.BackupTimemachine;
import net.evvemex.ima.gui.action.Check_CustomURL_action;
import net.evvemex.ima.gui.action.Choose_broker_as_overlay_action;
import net.evvemex.ima.gui.action.Clear_fonds_redeploy_action;
import net.evvemex.ima.gui.action.Clipboard_action;
import net.evvemex.ima.gui.action.Create_Timemachine_From_DB_Action;
import net.evvemex.ima.gui.action.Create_bulk_mail_action;
import net.evvemex.ima.gui.action.DownloadPaperAction;
import net.evvemex.ima.gui.action.FileDeleteAction;
import net.evvemex.ima.gui.action.Finish_comparison_import_action;
import net.evvemex.ima.gui.action.Fix_archive_customer_refs_action;
import net.evvemex.ima.gui.action.Flag_all_news_as_read_action;
import net.evvemex.ima.gui.action.FolderDeleteAction;
import net.evvemex.ima.gui.action.Fonds_redeploy_action;
import net.evvemex.ima.gui.action.Fonds_redeployment_open_action;
import net.evvemex.ima.gui.action.Heap_action;
import net.evvemex.ima.gui.action.IDAHandleConflict;
import net.evvemex.ima.gui.action.IMAEditConflictFieldAction;
import net.evvemex.ima.gui.action.IMAFondsnetOpenAction;
import net.evvemex.ima.gui.action.IMALicenseAction;
import net.evvemex.ima.gui.action.IMANotify_action;
import net.evvemex.ima.gui.action.IMAStoreTestCase;
import net.evvemex.ima.gui.action.IMASyncArchiveAction;
import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.gui.action.IMA_show_view_action;
import net.evvemex.ima.gui.action.IMAmscOpenAction;
import net.evvemex.ima.gui.action.ImaPdfDownloadAction;
import net.evvemex.ima.gui.action.ImaShowPageAction;
import net.evvemex.ima.gui.action.ImaSyncPreferencesAction;
import net.evvemex.ima.gui.action.Ima_memento_action;
import net.evvemex.ima.gui.action.Import_comparison_action;
import net.evvemex.ima.gui.action.Mail_delivery_exception;
import net.evvemex.ima.gui.action.Mail_delivery_exception_view;
import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.gui.action.Move_data_action;
import net.evvemex.ima.gui.action.OpenCurrentBroker;
import net.evvemex.ima.gui.action.Preferences_action;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.ima.gui.action.Recreate_customer_action;
import net.evvemex.ima.gui.action.ReindexAction;
import net.evvemex.ima.gui.action.RestoreTimemachine;
import net.evvemex.ima.gui.action.Save_attachments_action;
import net.evvemex.ima.gui.action.Send_mail_action;
import net.evvemex.ima.gui.action.Set_boot_property_action;
import net.evvemex.ima.gui.action.Store_action;
import net.evvemex.ima.gui.action.Swap_customer_type_action;
import net.evvemex.ima.gui.action.TransferReferenceAction;
import net.evvemex.ima.gui.action.Write_archive_docs_size_action;
import net.evvemex.ima.gui.action.ZipAction;
import net.evvemex.ima.gui.node.Asset_ui_node;
import net.evvemex.ima.gui.node.Broker_incomplete_exception;
import net.evvemex.ima.gui.node.Broker_ui_node;
import net.evvemex.ima.gui.node.Bulk_mail_ui_node;
import net.evvemex.ima.gui.node.Company_ui_node;
import net.evvemex.ima.gui.node.Contract_depot_ui_node;
import net.evvemex.ima.gui.node.Contract_evb_ui_node;
import net.evvemex.ima.gui.node.Contract_ui_node;
import net.evvemex.ima.gui.node.Damage_ui_node;
import net.evvemex.ima.gui.node.Debug_ui_node;
import net.evvemex.ima.gui.node.Followup_ui_node;
import net.evvemex.ima.gui.node.Incoming_mail_ui_node;
import net.evvemex.ima.gui.node.Inex_incoming_mail_ui_node;
import net.evvemex.ima.gui.node.Investment_note_ui_node;
import net.evvemex.ima.gui.node.Letter_ui_node;
import net.evvemex.ima.gui.node.Mail_template_ui_node;
import net.evvemex.ima.gui.node.Mail_ui_node;
import net.evvemex.ima.gui.node.Memo_ui_node;
import net.evvemex.ima.gui.node.News_ui_node;
import net.evvemex.ima.gui.node.Note_ui_node;
import net.evvemex.ima.gui.node.Outgoing_mail_ui_node;
import net.evvemex.ima.gui.node.Paper_ui_node;
import net.evvemex.ima.gui.node.Person_ui_node;
import net.evvemex.ima.gui.node.Preferences_ui_node;
import net.evvemex.ima.gui.node.Printing_choice_ui_node;
import net.evvemex.ima.gui.node.Product_ui_node;
import net.evvemex.ima.gui.node.Remote_contract_ui_node;
import net.evvemex.ima.gui.node.Remote_note_ui_node;
import net.evvemex.ima.gui.node.Supplier_ui_node;
import net.evvemex.ima.gui.node.Transfer_depot_ui_node;
import net.evvemex.ima.messaging.EvbGetAction;
import net.evvemex.ima.resolve.IMAResolver;
import net.evvemex.ima.task.Email_task;
import net.evvemex.ima.task.ImaDogRacesTask;
import net.evvemex.ima.task.ImaJobsTask;
import net.evvemex.ima.task.ImaLexikonTask;
import net.evvemex.ima.task.ImaPdfDownloadTask;
import net.evvemex.ima.task.Ima_addresses_task;
import net.evvemex.ima.task.Ima_economic_sectors_task;
import net.evvemex.ima.task.Ima_type_classes_task;
import net.evvemex.ima.task.Protocol_memory_task;
import net.evvemex.ima.task.Protocol_uptime_task;
import net.evvemex.ima.task.Rebuild_db_from_timemachine_task;
import net.evvemex.ima.task.Rebuild_timemachine_from_db_task;
import net.evvemex.ima.types.Paper;
import net.evvemex.ima.util.IMAMessage;
import net.evvemex.ima.util.Notification_Service;
import net.evvemex.ima.util.Server;
import net.evvemex.ima.vfs.ImaVirtualFileSystem;
import net.evvemex.update.UpdateAction;
import net.evvemex.update.Update_manager;
import net.evvemex.xml.om.types.Archive_document;
import net.evvemex.xml.om.types.Conflict;
import net.evvemex.xml.om.types.Contract_depot;
import net.evvemex.xml.om.types.ImaConfig;
import net.evvemex.xml.om.types.News;
import net.evvemex.xml.om.types.ReceiveMailHandler;
import net.evvemex.xml.om.types.TestRun;
import net.evvemex.xml.om.types.Testcase;
import net.evvemex.xml.om.types.Testresult;
import net.evvemex.xml.xslt.resolve.ApplicationURIResolver;
import net.evvemex.xml.xslt.resolve.CacheURIResolver;
import net.evvemex.xml.xslt.resolve.ClipboardURIResolver;
import net.evvemex.xml.xslt.resolve.IDAFileURIResolver;
import net.evvemex.xml.xslt.resolve.IDATimemachineURIResolver;
import net.evvemex.xml.xslt.resolve.IMA_xsl_uri_resolver;
import net.evvemex.xml.xslt.resolve.LicenseURIResolver;
import net.evvemex.xml.xslt.resolve.MathURIResolver;
import net.evvemex.xml.xslt.resolve.SyncMLURIResolver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.xml.sax.InputSource;
import org.xmldb.api.base.XMLDBException;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

/**
 * Memento_provider is answered with the application's own memento: memento returns it and
 * persist_memento saves it.
 */
public class IMA_app_advisor extends Application_advisor implements Memento_provider
{
    /**
     * Assigned by initialize_sql_database before the context is configured, because
     * initialize_device_id reads it on SQL databases; it stays null when the XML store is used.
     */
    protected SQLDB_persistent_store sql_db;
    /**
     * Created on the first start_email_task call and reused afterwards; each call gives it the
     * passed executor and schedules it again.
     */
    public Email_task email_task;
    /**
     * Filled by initialize_xml_database once the XML store has started; rebuild_task passes it to
     * the timemachine rebuild, and it stays null on the SQL path.
     */
    private XMLDB_persistent_store xml_db;
    /**
     * Built during field initialisation with the superclass's global cache coordinator. on_startup
     * and the database initialisers later mount user data, geoscoring, sync settings and the
     * chosen database into it.
     */
    protected final ImaVirtualFileSystem ima_virtual_file_system = new ImaVirtualFileSystem(getGlobalCacheCoordinator());
    /**
     * Created lazily by get_counters from the default context's persistent store.
     */
    private IMA_counters ima_counters;

    /**
     * Created in on_initialisation_finished from the managed context, only after the
     * initialisation tasks are done.
     */
    private Current_broker_handler current_broker_handler;

    /**
     * Both checks ask the store of the current IDADatabase instance, so they mean something only
     * after the database has been initialised.
     */
    private boolean isXMLDB() {
        return IDADatabase.instance().getPersistentStore().isXMLDB();
    }

     private boolean isSQLDB() {
        return IDADatabase.instance().getPersistentStore().isSQLDB();
    }

    private final IMA_swing_error_listener
            swing_error_listener = new IMA_swing_error_listener(
    );

    private IMA_managed_document_model managed_document_model;
    private IMA_embedded_web_engine embedded_ima_web_engine;
    /**
     * Set by run_http_server only when the web engine is permitted; web_engine_available tests it
     * and web_engine waits on it.
     */
    private Future<IMA_web_engine> future_web_engine;
    private IMA_web_engine web_engine;
    private IMA_sync ima_sync;
    private IMA_sync_action ima_sync_action;
    private IMA_ui_history_mgr historyMgr;
    private IMA_fixtures_mgr fixtures_mgr;
    /**
     * Assigned in on_main_window_should_open. The wait panels, the update actions and
     * reload_web_tabs all use it, so they expect the main window to exist.
     */
    private Swing_frame main_window_host;

    public IMA_app_advisor()
    {
        // Sets German as the default locale. Configuration and resource lookup point at ./config,
        // or in IDE mode at ../ima/config plus the ../ima and ../fad trees and their config
        // folders.
        Locale.setDefault(Locale.GERMANY);

        String config_path = "./config";

        if (Application.IDE_MODE) {
            config_path = "../ima/config";
        }

        Configuration.setConfigurationPath(config_path);
        Resources.addResourcePath(new File(config_path).getAbsolutePath());

        if (Application.IDE_MODE) {
            Resources.addResourcePath(new File("../ima/").getAbsolutePath());
            Resources.addResourcePath(new File("../fad/").getAbsolutePath());
            Resources.addResourcePath(new File("../ima/config/").getAbsolutePath());
            Resources.addResourcePath(new File("../fad/config/").getAbsolutePath());
        }
    }

    /**
     * Lazily creates the document model on first call. configure_managed_context calls it, so the
     * model exists once a database is configured; the index-hash code iterates its configurations.
     */
    public IMA_managed_document_model managed_document_model()
    {
        if (managed_document_model != null) {
            return managed_document_model;
        }
        return managed_document_model = new IMA_managed_document_model();
    }

    /**
     * Each config element below the startup configuration's root with a non-empty name attribute
     * maps that name to the element's text as a path in the shared file resolver. For example,
     * name="templates" with text a/b makes the entity templates resolve to a/b; elements without a
     * name are skipped.
     */
    private final void mapEntities() {
        List resources = Application.getInstance()
                .getLauncher()
                .getStartupConfiguration()
                .xpath("/*/config");

        for (int i=0; i<resources.size(); i++) {
           XML_element node = (XML_element) resources.get(i);
           String name = node.attr_val("name");
           if (!StringUtil.isEmpty(name)) {
               Managed_configuration.file_resolver()
                               .addEntityToPathMapping(name, node.text());
           }
        }
    }

    private IMA_web_engine create_web_engine(Web_engine_base engine) {
        return new IMA_web_engine(this, engine);
    }

    @Override
    public IMA_embedded_web_engine embedded_web_engine()
    {
        if (embedded_ima_web_engine != null) {
            return embedded_ima_web_engine;
        }
        return embedded_ima_web_engine = new IMA_embedded_web_engine(this);
    }

    /**
     * Creates the engine off the calling thread by submitting to executor, keeping only the Future
     * for web_engine to wait on. Nothing is submitted, and future_web_engine stays null, unless
     * the process runs in server or IDE mode or imadev is allowed.
     */
    void run_http_server(ExecutorService executor) {
        Optional<IMA_license> ima_license = Optional.of(IMA_license.ima_license());
        // Java binds && tighter than ||, so this reads as (license present and has imadev) or
        // debug mode dev; the dev debug mode alone is enough.
        boolean imadev_allowed = ima_license.isPresent()
                && ima_license.get().has_permission("imadev")
                || Application.isDebugMode("dev");
        if (SystemUtil.SERVER_MODE || SystemUtil.IDE_MODE || imadev_allowed) {
            future_web_engine = executor.submit(() -> create_web_engine(new Web_engine_jetty()));
        }
    }

    /**
     * Turns true as soon as creation is submitted, even if the engine is not finished yet, so
     * web_engine may still block.
     */
    public boolean web_engine_available() {
        return future_web_engine != null;
    }

    /**
     * The first call waits for the submitted creation to finish and caches the result; later calls
     * return the cache. Any failure comes back as a RuntimeException wrapping the cause, including
     * a call made when nothing was submitted and future_web_engine is null.
     */
    public IMA_web_engine web_engine() {
        if (web_engine == null) {
            try {
                web_engine = future_web_engine.get();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        return web_engine;
    }

    public IMA_sync ima_sync() {
        return ima_sync;
    }

    /**
     * Called from on_main_window_should_open. Builds the sync engine on the global execution
     * service, then registers the sync action, which is kept in ima_sync_action for sync_data at
     * close, and the related sync actions.
     */
    protected void init_ima_sync(final Managed_context context) throws Managed_exception {
        ima_sync = new IMA_sync(context, Application.global_execution_service());
        Action_mgr action_mgr = getActionManager();
        ima_sync_action = new IMA_sync_action(ima_sync);
        action_mgr.addAction(ima_sync_action);

        // rendering revalidates the frame of the window at index 0 of the window manager, which is
        // taken to be the main window.
        action_mgr.addAction(new Swing_action("rendering", "Rendering") {
            @Override
            protected boolean doExecute() {
                Swing_frame swing_frame = (Swing_frame) Application.getWindowManager()
                                                                    .getWindows()[0]
                                                                                 .getComponent();

                swing_frame.revalidate();
                return true;
            }
        });

        action_mgr.addAction(new IMA_sync_init_action(ima_sync));
        action_mgr.addAction(new IMA_correction_sync_action(ima_sync));
        action_mgr.addAction(new IMA_sync_refresh_from_server_action(ima_sync()));

        // Blanks a stored sync password each time this runs, so the sync preferences keep only an
        // empty value afterwards.
        if (!IMA_sync_preferences.ima_sync_preferences().password().isEmpty()) {
            IMA_sync_preferences.ima_sync_preferences()
                                .set_value("/*/Invedaweb/Password", "");
        }
    }

    /**
     * Registers the built-in actions with the action manager. init_ui calls it during on_startup,
     * after load_actions has loaded the declared actions from actions.xml. Some groups depend on
     * state: the repair action only without SQL, the developer helpers only in IDE or support/dev
     * debug modes, and the data-fixing actions only on the XML store.
     */
    protected void init_swing_actions()
    {
        Action_mgr action_mgr = getActionManager();
        Swing_action swing_action = new Swing_action() {
            @Override
            protected boolean doExecute() throws Throwable {
                IMA_app_advisor.this.reload_web_tabs();
                return true;
            }
        };
        // cmd_refresh_tabs reloads the main window's web tabs through reload_web_tabs.
        swing_action.setActionCommand("cmd_refresh_tabs");
        // The supplier reads the app preferences on each call, so later SMTP changes are seen
        // without registering again.
        Hyperlink_visit_listener.smtpValidator = () -> Preferences.app_preferences().smtp_active_and_valid();
        action_mgr.addAction(swing_action);

        action_mgr.addAction(new IMA_csv_import_action());

        action_mgr.addAction(new SandboxAction());
        action_mgr.addAction(new ActionProcess());

        // Open_action starts disabled; the records opened through the dispatcher (an issued contract,
        // a product's editor, a stored test case) go through this registered one
        final Open_action open_action = new Open_action();
        open_action.setEnabled(true);
        action_mgr.addAction(open_action);
        action_mgr.addAction(new Swing_action("cmd_check_update", "Update") {
            @Override
            protected boolean doExecute() {
                // Runs a fresh Check_update_task inside a progress dialog. The availability check
                // that follows showPage reads the cached check_update_task, which the override
                // below fills.
                new Progress_dialog(main_window_host,
                                           new Task[] { new Check_update_task(IMA_app_advisor.this) {
                    @Override
                    protected void asyncExecution() throws Throwable {
                        super.asyncExecution();
                        // software_updates_available() answers from the start's task
                        check_update_task().software_updates_available = software_updates_available;
                        check_update_task().manual_downloaded_needed = manual_downloaded_needed;
                    }} })
                       .showPage();
                // is_update_available also counts upcoming fixtures, so the update dialog can open
                // even when no software update exists.
                if (is_update_available()) {
                    show_update_dialog(main_window_host);
                } else {
                    new Message_dialog("Update", parent_app_window(),
                                       "Es wurden keine neuen Programmversionen gefunden.", LogUtils.INFO.intValue()).show();
                }
                return true;
            }
        });
        action_mgr.addAction(new Swing_action("cmd_update_dialog", "Update") {
            @Override
            protected boolean doExecute() {
                IMA_app_advisor.this.show_update_dialog(main_window_host);
                return true;
            }
        });

        // The repair action is registered only when the database is not SQL.
        if(!IDADatabase.isSQL()) {
            action_mgr.addAction((new Database_repair_action()));
        }

        action_mgr.addAction(new New_transfer_action());
        action_mgr.addAction(new New_transfer_buendel_action());
        action_mgr.addAction(new Flag_all_news_as_read_action());

        action_mgr.addAction(new OpenAsDialogAction());
        action_mgr.addAction(new Open_as_overlay_action());
        action_mgr.addAction(new New_as_overlay());
        action_mgr.addAction(new Add_reference_action());
        action_mgr.addAction(new IILAction());
        action_mgr.addAction(new Create_action());
        // For a new Contract_EVB, the parent document's Contract relation, when it has one, gets a
        // relation handler before the default handling runs for the requested relation.
        action_mgr.addAction(new New_action() {
            @Override
            protected void handleRelationship(ManagedRelationDescription relation_info, String data_entity_type,
                                              Managed_document managed_document, Managed_document document) throws Exception {
                if(document instanceof Contract_EVB) {
                    ManagedRelationDescription mrd = managed_document.relation_info("Contract");
                    if(mrd != null) {
                        installRelationHandler(document, mrd, managed_document, null);
                    }
                }
                super.handleRelationship(relation_info, data_entity_type, managed_document, document);
            }
        });

        // the document inspector (Develop > "Dokument Inspektor anzeigen"): a Debug document
        // under the active view's document, shown as a view of its own
        New_action debug_action = new New_action();
        debug_action.setActionCommand("cmd_debug");
        debug_action.putDefaultParameter("config", "evvemex/ima/app/debug/1.1/config.xml");
        action_mgr.addAction(debug_action);

        action_mgr.addAction(new EvbGetAction());
        action_mgr.addAction(new IMA_fixtures_action());
        action_mgr.addAction(new IMA_rebuild_fixtures_action());

        action_mgr.addAction(new Choose_action());
        action_mgr.addAction(new Choose_as_overlay_action());
        action_mgr.addAction(new Choose_broker_as_overlay_action());
        action_mgr.addAction(new Show_action());

        action_mgr.addAction(new Close_view_action());
        action_mgr.addAction(new Show_view_action());
        action_mgr.addAction(new Show_as_overlay_action());
        action_mgr.addAction(new Show_as_window_action());
        action_mgr.addAction(new Show_insurance_benefits_overlay());
        action_mgr.addAction(new Show_more_info_overlay());
        action_mgr.addAction(new ShowValuationAsOverlayAction());
        action_mgr.addAction(new IDASetFieldAction());
        action_mgr.addAction(new ImaShowPageAction());
        action_mgr.addAction(new IMA_show_view_action());

        action_mgr.addAction(new Minimize_action());
        action_mgr.addAction(new Maximize_action());
        action_mgr.addAction(new Close_window_action());

        action_mgr.addAction(new Create_bulk_mail_action());
        action_mgr.addAction(new Apply_template_to_bulk_mail_action());
        action_mgr.addAction(new Send_mail_action());

        action_mgr.addAction(new OpenCurrentBroker());
        action_mgr.addAction(new FileDeleteAction());
        action_mgr.addAction(new FolderDeleteAction());

        action_mgr.addAction(new ImaSyncPreferencesAction());
        action_mgr.addAction(new IMASyncArchiveAction());

        action_mgr.addAction(new IMAFondsnetOpenAction());
        action_mgr.addAction(new IMAmscOpenAction());

        action_mgr.addAction(new INMessageAction());
        action_mgr.addAction(new ExchangeAction());
        action_mgr.addAction(new ReindexAction(this));
        action_mgr.addAction(new RestoreTimemachine());
        action_mgr.addAction(new BackupTimemachine());
        action_mgr.addAction(new IMAStoreTestCase());

        action_mgr.addAction(new Print_action());
        action_mgr.addAction(new IMA_license_action());
        action_mgr.addAction(new IMALicenseAction());
        action_mgr.addAction(new Ima_memento_action());
        action_mgr.addAction(new IDAHandleConflict());
        action_mgr.addAction(new ZipAction());
        action_mgr.addAction(new Save_attachments_action());
        action_mgr.addAction(new DownloadPaperAction());
        action_mgr.addAction(new UpdateAction());

        action_mgr.addAction(new Set_boot_property_action());
        action_mgr.addAction(new IMAEditConflictFieldAction());

        action_mgr.addAction(new TransferReferenceAction());

        action_mgr.addAction(new Create_Timemachine_From_DB_Action());

        action_mgr.addAction(new Heap_action());
        action_mgr.addAction(new Check_CustomURL_action());
        action_mgr.addAction(new IDAImportDataAction());

        // Developer helpers. cmd_add_default_documents is registered, but executing it does
        // nothing and reports false.
        if (Application.IDE_MODE || Application.isDebugMode("support") || Application.isDebugMode("dev")) {
            action_mgr.addAction(new IDAChooseDefault());
            action_mgr.addAction(new IDACheckTimemachine());
            action_mgr.addAction(new Swing_action_base("cmd_add_default_documents", "") {
                @Override
                public boolean doExecute() {
                    return false;
                }
            });
        }
        action_mgr.addAction(new Preferences_action());
        action_mgr.addAction(new Fonds_redeployment_open_action());
        // Opens the database directory with the platform's launch service; the action's result is
        // whatever the service reports.
        action_mgr.addAction(new Swing_action_base("cmd_open_db_folder", "") {
            @Override
            public boolean doExecute() {
                File dbPath = IDADatabase.instance().getLocation();
                return NativeServiceManager.getServiceManager().getLaunchService().open(dbPath);
            }
        });

        // Returns false without opening anything when no error log path is set; on_startup sets
        // that path to error_log under local app data.
        action_mgr.addAction(new Swing_action_base("cmd_open_error_folder", "") {
            @Override
            public boolean doExecute() {
                String error_log_dir = Assert.getLogPath();
                if (null == error_log_dir)
                    return false;

                File desc = new File(error_log_dir);
                return NativeServiceManager.getServiceManager().getLaunchService().open(desc);
            }
        });

        action_mgr.addAction(new Swing_action_base("cmd_open_calculator", "") {
            @Override
            public boolean doExecute() {
                String url = "https://calculator.example/Rechenhelfer.html";
                return NativeServiceManager.getServiceManager().getLaunchService().open(url);
            }
        });

        action_mgr.addAction(new Swing_action_base("cmd_open_calculator_dev", "") {
            @Override
            public boolean doExecute() {
                // Each web-engine action calls web_engine(), which waits if the engine is still
                // starting. It appends a fixed path to the engine's address and reports false when
                // the engine has no address.
                Optional<URI> address = web_engine().address();
                if (address.isPresent()) {
                    String url = address.get().toString().concat("calculator");
                    return NativeServiceManager.getServiceManager().getLaunchService().open(url);
                }

                return false;
            }
        });

        action_mgr.addAction(new Swing_action_base("cmd_new_online_comparison", "") {
            @Override
            public boolean doExecute() {
                Optional<URI> address = web_engine().address();
                if (address.isPresent()) {
                    String url = address.get().toString().concat("comparison");
                    return NativeServiceManager.getServiceManager().getLaunchService().open(url);
                }
                return false;
            }
        });

        action_mgr.addAction(new Swing_action_base("cmd_new_online_testcases", "") {
            @Override
            public boolean doExecute() {
                Optional<URI> address = web_engine().address();
                if (address.isPresent()) {
                    String url = address.get().toString().concat("testcase");
                    return NativeServiceManager.getServiceManager().getLaunchService().open(url);
                }
                return false;
            }
        });

        // Same as the comparison entry, plus a query parameter that preselects the Person asset
        // group; the variant below preselects Company.
        action_mgr.addAction(new Swing_action_base("cmd_new_online_evb_person", "") {
            @Override
            public boolean doExecute() {
                Optional<URI> address = web_engine().address();
                if (address.isPresent()) {
                    String url = address.get().toString().concat("contract/evb/new") + "?preselected_assetgroup=/db/ima/Assetgroup/Person.xml";
                    return NativeServiceManager.getServiceManager().getLaunchService().open(url);
                }
                return false;
            }
        });

        action_mgr.addAction(new Swing_action_base("cmd_new_online_evb_company", "") {
            @Override
            public boolean doExecute() {
                Optional<URI> address = web_engine().address();
                if (address.isPresent()) {
                    String url = address.get().toString().concat("contract/evb/new") + "?preselected_assetgroup=/db/ima/Assetgroup/Company.xml";
                    return NativeServiceManager.getServiceManager().getLaunchService().open(url);
                }
                return false;
            }
        });

        action_mgr.addAction(new INConfirmAction());
        action_mgr.addAction(new IMARSSAction());
        action_mgr.addAction(new ImaPdfDownloadAction());

        action_mgr.addAction(new ProductEditorStoreAction());
        action_mgr.addAction(new ProductEditorExportAction());
        action_mgr.addAction(new ProductEditorGetAction());
        action_mgr.addAction(new ProductEditorSendAction());
        action_mgr.addAction(new ProductEditorAddQuestionToPackageAction());
        action_mgr.addAction(new ProductEditorAddPackageToProductAction());
        action_mgr.addAction(new ProductEditorAddAssetParameterToProductAction());
        action_mgr.addAction(new ProductEditorAddCompletionToProductAction());
        action_mgr.addAction(new ProductEditorAddReferenceToProductAction());
        action_mgr.addAction(new ProductEditorRemovePackageFromProductAction());
        action_mgr.addAction(new ProductEditorRemoveQuestionFromPackageAction());
        action_mgr.addAction(new ProductEditorRemoveAssetParameterFromProductAction());
        action_mgr.addAction(new ProductEditorRemoveCompletionFromProductAction());
        action_mgr.addAction(new ProductEditorRemoveReferenceFromProductAction());
        action_mgr.addAction(new ProductEditorSubmitChangesOnProduct());

        action_mgr.addAction(new Fonds_redeploy_action());
        action_mgr.addAction(new Clear_fonds_redeploy_action());

        action_mgr.addAction(new Inex_get_all_action());
        action_mgr.addAction(new Assign_inex_mails_action());
        action_mgr.addAction(new Archive_inex_mails_action());
        action_mgr.addAction(new Sign_digital_action());
        action_mgr.addAction(new Open_index_deeplink_action());
        action_mgr.addAction(new Get_deeplink_token_action());

        action_mgr.addAction(new OpenUrlAction());

        // The data-fixing actions that act on the XML store are registered only when that store is
        // in use.
        if (isXMLDB()) {
            action_mgr.addAction(new Merge_action());
            action_mgr.addAction(new Move_data_action());
            action_mgr.addAction(new IMANotify_action());
            action_mgr.addAction(new Swap_customer_type_action());
            action_mgr.addAction(new Recreate_customer_action());
            action_mgr.addAction(new Fix_archive_customer_refs_action());
            action_mgr.addAction(new Write_archive_docs_size_action());
        }

        action_mgr.addAction(new Assign_inex_mail_attachments_to_damage_action());
        action_mgr.addAction(new Assign_inex_mail_attachments_to_contract_action());
        action_mgr.addAction(new Assign_inex_mail_attachments_to_customer_action());
        action_mgr.addAction(new Assign_inex_mail_attachments_to_broker_action());

        action_mgr.addAction(new Import_comparison_action());
        action_mgr.addAction(new Finish_comparison_import_action());
        action_mgr.addAction(new Store_action());
        action_mgr.addAction(new Clipboard_action());
    }

    /**
     * Null until on_startup has created the manager after the database is initialised.
     */
    public IMA_ui_history_mgr getHistoryMgr() {
    	return historyMgr;
    }

    /**
     * Null until on_startup creates the manager, which happens after the database and upgrades.
     */
    public IMA_fixtures_mgr fixtures_mgr()
    {
        return fixtures_mgr;
    }

    /**
     * Tasks that have started and not yet ended under initialisation_task_listener; the set
     * becoming empty signals that startup work is done. Because it is a HashSet, a task counts
     * once however often it starts.
     */
    private final Set<Task_base> running_initialisation_tasks = new HashSet<>();

    /**
     * Picks which fixture task runs now. On a used database without pending fixture activation it
     * is the cached fixtures_task; otherwise it is a new IMA_fixtures_activation_task. The task
     * takes its insurance and fonds switches from the license and runs through execute_init_task,
     * and a second, independent fixtures task is always scheduled on top.
     */
    protected void start_fixture_tasks(final ExecutorService executor_service, Task_base source_task, boolean execute_now, boolean start_in_same_thread) {

        // Delay passed on to execute_init_task: 0 with execute_now, else 300 seconds.
        // execute_init_task uses it only when its scheduled flag is true.
        int wait_in_seconds = execute_now ? 0 : 300;

        IMA_fixtures_task task;

        Application_boot_properties application_boot_properties = new Application_boot_properties(Application.app_advisor());

        // First use and a pending boot-property activation both lead to the activation branch;
        // only a used database with no activation requested reuses the cached fixtures task.
        if (!IDADatabase.instance().isFirstUse() && !application_boot_properties.fixture_activation_enabled()) {
            task = fixtures_task();
            task.fonds_enabled = IMA_license.ima_license().has_investment_permission();
            // The wait panel is attached only when the task runs on its own thread. With
            // start_in_same_thread, progress flows through the source task's helpers instead.
            if (!start_in_same_thread) {
                attach_wait_panel_to_task(task);
            }
        } else {
            if(source_task == null) {
                // Without a source task the activation task creates its own helpers; with one it
                // reports progress and messages through the source task's helpers.
                task = new IMA_fixtures_activation_task(current_fixtures(), IDADatabase.instance().isFirstUse(), !start_in_same_thread);
            } else {
                task = new IMA_fixtures_activation_task(current_fixtures(), IDADatabase.instance().isFirstUse(), !start_in_same_thread, source_task.messageSourceHelper(), source_task.progress_source_helper());
            }
            if(application_boot_properties.fixture_activation_enabled() && !start_in_same_thread) {
                attach_wait_panel_to_task(task);
            }
            // Fonds handling is turned off while a boot-property activation is pending, and
            // otherwise follows the investment permission.
            task.fonds_enabled =  (application_boot_properties.fixture_activation_enabled())? false : IMA_license.ima_license().has_investment_permission();
        }

        task.insurance_enabled = IMA_license.ima_license().has_insurance_permission();

        execute_init_task(task, source_task, executor_service, start_in_same_thread, false, wait_in_seconds);

        // task2 is created on every call and scheduled with its own delay_in_seconds, independent
        // of the task run above.
        IMA_fixtures_task task2 = new IMA_fixtures_task(current_fixtures());
        task2.insurance_enabled = IMA_license.ima_license().has_insurance_permission();
        task2.fonds_enabled = IMA_license.ima_license().has_investment_permission();
        task2.schedule(task2.delay_in_seconds());

    }

    /**
     * With start_in_same_thread, the task borrows source_task's progress and message helpers (when
     * given) and runs on a Same_thread_executor_service, without joining the initialisation set.
     * Otherwise it reports to initialisation_task_listener and runs on the single initialisation
     * thread, whatever executor_service was passed. In both cases, scheduled picks
     * schedule(wait_seconds) over an immediate execute.
     */
    protected void execute_init_task(Task_base task_base, Task_base source_task, final ExecutorService executor_service, boolean start_in_same_thread, boolean scheduled, int wait_seconds) {
        ExecutorService tmp_executor_service = executor_service;
        if (start_in_same_thread) {
            if(source_task != null) {
                task_base.progress_source_helper(source_task.progress_source_helper());
                task_base.messageSourceHelper(source_task.messageSourceHelper());
            }
            tmp_executor_service = new Same_thread_executor_service();
        } else {
            task_base.addProgressListener(initialisation_task_listener);
        }
        if (start_in_same_thread) {
            if (scheduled) {
                task_base.executor(tmp_executor_service).schedule(wait_seconds);
            } else {
                task_base.executor(tmp_executor_service).execute();
            }
        } else {
            if (scheduled) {
                task_base.executor(initialisation_executor_service).schedule(wait_seconds);
            } else {
                task_base.executor(initialisation_executor_service).execute();
            }
        }
    }

    /**
     * Reuses the one cached activation task, sets the two switches and runs it on the given
     * executor. It reports to initialisation_task_listener because fixtures_activation_task
     * registered it when it was created.
     */
    void start_fixtures_activation_task(ExecutorService executor_service, boolean insurance_enabled, boolean fonds_enabled) {
        IMA_fixtures_activation_task task = fixtures_activation_task();
        task.insurance_enabled = insurance_enabled;
        task.fonds_enabled = fonds_enabled;
        task.executor(executor_service).execute();
    }

    /**
     * Counts the initialisation tasks: each start adds the source task and each end removes it,
     * and when the last one ends on_initialisation_finished runs. For example, with the license
     * and update-check tasks started the set holds 2; the first end leaves 1 and the second leaves
     * 0, which triggers it. A task ending later empties the set again and calls
     * on_initialisation_finished once more, which then reaches only the guarded UI step.
     */
    private final Progress_event_listener
            initialisation_task_listener = new Progress_event_listener()
    {
        @Override
        public void on_start_progress(Progress_event_object progress_event_object)
        {
            running_initialisation_tasks
                        .add((Task_base) progress_event_object.getSource());
        }

        @Override
        public void on_progress_end(Progress_event_object progress_event_object)
        {
            Task_base task = (Task_base) progress_event_object.getSource();
            running_initialisation_tasks.remove(task);
            if (running_initialisation_tasks.isEmpty()) {
                on_initialisation_finished();
            }
        }
    };

    public Progress_event_listener initialisation_task_listener()
    {
        return initialisation_task_listener;
    }

    /**
     * One non-daemon thread named Application Initialisation Thread. Tasks handed to it run one
     * after another in submission order, and because it is non-daemon it keeps the JVM alive while
     * work is pending.
     */
    private final ExecutorService
            initialisation_executor_service = emplace_initialisation_service();

    private ExecutorService emplace_initialisation_service() {
        return Executors.newSingleThreadExecutor(
                new Thread_factory_builder().name_format(
                        "Application Initialisation Thread").daemon(false)
                                            .build());
    }

    public ExecutorService initialisation_executor_service()
    {
        return initialisation_executor_service;
    }

    /**
     * Must run after on_main_window_should_open has set main_window_host. On the EDT, the host's
     * wait pane becomes the task's message listener, progress listener, or both, depending on
     * which interfaces it implements.
     */
    protected void attach_wait_panel_to_task(final Task_base task)
    {
            Swing.dispatch_to_edt(() -> {
                Component wait_pane = main_window_host.waitPane();
                if (wait_pane instanceof Message_event_listener) {
                    task.addMessageListener(
                            (Message_event_listener) wait_pane);
                }
                if (wait_pane instanceof Progress_event_listener) {
                    task.addProgressListener(
                            (Progress_event_listener) wait_pane);
                }
            });
    }

    /**
     * initialisation_finished guards the one-time startup work in on_initialisation_finished;
     * ui_initialisation_finished guards the UI part, which can be reached several times.
     */
    private boolean initialisation_finished = false;
    private boolean ui_initialisation_finished = false;

    public boolean ui_init_finished() {
        return ui_initialisation_finished;
    }

    /**
     * Reads the result stored in the cached check_update_task, which the cmd_check_update action
     * also updates.
     */
    public boolean software_updates_available() {
        return check_update_task().software_updates_available;
    }

    /**
     * Idempotent through ui_initialisation_finished. The previous run's temp directory is removed
     * on a new thread one second after scheduling, and a failed delete is only logged.
     */
    private void on_initialisation_finished_ui() {
        if (ui_initialisation_finished) {
            return;
        }

        if (previous_tmp_directory != null) {
            Application.single_executor_service().schedule(() -> {
                new Thread(() -> {
                    try {
                        Files.delete_directory(previous_tmp_directory);
                    } catch (IOException e) {
                        Assert.debug(e);
                    }
                }, "prune previous tmp directory").start();
            }, 1, TimeUnit.SECONDS);
        }

        ui_initialisation_finished = true;
        Preferences.app_preferences().render();
    }

    /**
     * Relayouts and repaints the main frame on the EDT only when the main window reports that it
     * reloaded a web tab.
     */
    private void reload_web_tabs() {
        if (((Managed_window) Application.getWindowManager().getAppWindow(main_window_host)).reload_web_tabs()) {
            Swing.dispatch_to_edt(() -> {
                main_window_host.doLayout();
                main_window_host.invalidate();
                main_window_host.repaint();
            });
        }
    }

    private boolean do_get_counters = false;


    private File previous_tmp_directory;

    /**
     * Lazy. It needs the default managed context and its persistent store to be configured, which
     * on_startup arranges before its first call.
     */
    public IMA_counters get_counters()
    {
        if (ima_counters == null) {
            ima_counters = new IMA_counters(Managed_context.getDefaultContext().getDefaultPersistentStore());
        }
        return ima_counters;
    }

    protected Current_broker_handler current_broker_handler() {
        return current_broker_handler;
    }

    /**
     * Called when the initialisation set empties, and from on_main_window_opened when the set is
     * already empty. The first call creates the counters and the current broker handler, runs the
     * UI step only if the main window is open, then activates saved custom URLs and posts due
     * follow-ups; later calls run only the UI step. Whichever comes last, the open window or the
     * end of the last task, therefore completes the UI step.
     */
    private void on_initialisation_finished() {
        if (initialisation_finished) {
            on_initialisation_finished_ui();
            return;
        }
        initialisation_finished = true;
        get_counters();
        current_broker_handler = new Current_broker_handler(managed_context());
        try {
            if (main_window_opened) {
                on_initialisation_finished_ui();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        IMA_Custom_URL_Handler.activate_saved_urls();
        followup_notification();
    }

    public IMA_fixtures current_fixtures() {
        return (fixtures_mgr != null)? fixtures_mgr.current() : null;
    }

    /**
     * After the superclass handling, closes the job queue and the history manager when they exist.
     * An IOException from either skips the rest and is rethrown unchecked.
     */
    @Override
    protected void on_application_should_close() {
        super.on_application_should_close();
        try {
            if(jobQueue != null) {
                jobQueue.close();
            }
            if (historyMgr != null) {
                historyMgr.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final Logger console_logger = LogUtils.console_logger(IMA_app_advisor.class.getName());

    private Set<Managed_configuration> to_precompile;

    /**
     * Lazily created task instances; each is built once and registered with
     * initialisation_task_listener when it is created.
     */
    private IMA_fixtures_task ima_fixtures_task;
    private IMA_fixtures_activation_task ima_fixtures_activation_task;
    private Check_update_task check_update_task;
    private Rebuild_db_from_timemachine_task ima_restore_task;
    private Rebuild_timemachine_from_db_task ima_rebuild_task;

    /**
     * Uses cache/temp under local app data as the JVM temp directory. A temp directory left from
     * the last run is renamed to temp_prv and remembered in previous_tmp_directory, which
     * on_initialisation_finished_ui deletes later. A fresh temp directory is then created and set
     * as java.io.tmpdir.
     */
    private void emplace_tmp_directory() {
        File local_app_data = getUserData().getLocalAppData();

        File cache_directory = new File(local_app_data, "cache");
        File tmp_directory = new File(cache_directory, "temp");
        if (tmp_directory.exists()) {
            tmp_directory.renameTo(previous_tmp_directory = new File(cache_directory, "temp_prv"));
        }
        tmp_directory.mkdirs();
        System.setProperty("java.io.tmpdir", tmp_directory.getAbsolutePath());
    }

    /**
     * Applies the German default locale again after the superclass initialisation.
     */
    @Override
    protected void initialize(Application_launcher launcher) {
        super.initialize(launcher);
        Locale.setDefault(new Locale("de", "DE"));
    }

    /**
     * Ordered startup. First come the temp directory, superclass startup, browser init, runtime
     * stats, permissions, stylesheet defaults, entity mappings and exception views. One try block
     * then covers the virtual file system, timemachine, a pre-database upgrade phase, the
     * database, proxy, a post-database upgrade phase, precompilation, managers, actions and UI.
     * Exceptions in that block are logged and startup goes on, so later steps may find members
     * still null.
     */
    @Override
    protected void on_startup(Application_launcher launcher) {

        // Runs before super.on_startup, so java.io.tmpdir already names the fresh directory for
        // everything that follows.
        emplace_tmp_directory();
        super.on_startup(launcher);

        // Runs outside the try below, so a browser initialisation failure escapes on_startup as a
        // RuntimeException.
        boot_chromium();

        register_resource_collection();
        Application.getInstance().initialize_runtime_stats();

        Managed_configuration.setVendor(Application.getInstance().getVendor());
        Managed_configuration.setAppName(name());

        // A native title bar is used when the setting enables it, or on a Mac whenever
        // is_jetbrains_jvm() is false.
        boolean has_native_titlbar =
                    Application_settings.is_native_title_bar_enabled()
                || (!SystemUtil.is_jetbrains_jvm() && SystemUtil.is_mac());

        // Developer rights here come from a development build or the dev debug mode; the
        // license-based update_permissions overloads can change them later. This call also loads
        // the actions once.
        boolean isDev = getVersion().is_development() || Application.isDebugMode("dev");
        update_permissions(isDev);

        XSL_transformer.xsl_def_params
                .put("has_native_titlebar", has_native_titlbar);

        // Application properties are put in after has_native_titlebar, so a property with that
        // name replaces the computed flag.
        for (String key : getProperties().stringPropertyNames()) {
            XSL_transformer.xsl_def_params.put(key, getProperties().getProperty(key));
        }

        this.mapEntities();

        setSplashText("Einstellungen werden geladen");

        MessagingFactory.setImplementation(IMAMessage.class);

        // Registers pairs of exception type and view class for the dialog support to look up.
        Exception_to_view_mapping.exception_to_view(Broker_incomplete_exception.class, Broker_incomplete_view.class);
        Exception_to_view_mapping.exception_to_view(Incomplete_document_error.class, Incomplete_document_view.class);
        Exception_to_view_mapping.exception_to_view(Syncml_payment_required_exception.class, Syncml_payment_required_view.class);
        Exception_to_view_mapping.exception_to_view(Inex_status_nok_exception.class, Inex_status_nok_view.class);
        Exception_to_view_mapping.exception_to_view(Inex_token_message_exception.class, Inex_token_message_exception_view.class);
        Exception_to_view_mapping.exception_to_view(Mail_delivery_exception.class, Mail_delivery_exception_view.class);

        try {

            // Registers the live message handler as the bean read back on the next line.
            registerMessageHandler(ImaMessageHandlers.liveEvvemexMessageHandler);

            File localAppData = this.getUserData().getLocalAppData();

            IMA_msg_handler msg_handler = evvemexMessageHandler();

            // The fixture branch comes from the fixture_branch system property, lower-cased, empty
            // when absent. It is HEAD unless a development build or dev picks DEV; a testing build
            // or test then picks TEST, and because TEST is checked last it wins. A testing build
            // with fixture_branch=dev passes the DEV test and then the testing test as well, since
            // the branch is not head, so it gets TEST.
            String branch_name = System.getProperty("fixture_branch");

            String branch = (branch_name != null) ? branch_name : "";
            branch = branch.toLowerCase();

            IMA_fixtures.Branch inv_branch = IMA_fixtures.Branch.HEAD;
            if ((getVersion().is_development() && !"head".equals(branch)) || "dev".equals(branch)) {
                inv_branch = IMA_fixtures.Branch.DEV;
            }
            if ((getVersion().is_testing() && !"head".equals(branch)) || "test".equals(branch)) {
                inv_branch = IMA_fixtures.Branch.TEST;
            }

            final File user_data_directory = getUserData().getLocalAppData();

            // User data is mounted before the default context and database exist; geoscoring and
            // sync settings are mounted only after the database and proxy are set up.
            ima_virtual_file_system.mount_user_data(user_data_directory);
            // A first default context; the database initialisers configure this same context later
            // through configure_managed_context.
            Managed_context.setDefaultContext(new Managed_context(globalCacheCoordinator, Application.global_execution_service()));

            // Records whether a timemachine exists before the database starts, which
            // initialize_xml_database needs to decide on a rebuild.
            initialize_timemachine();

            // Upgrades run in two phases around the database start: ima_upgrade(false) before it
            // and ima_upgrade(true) after. A failing upgrade becomes a RuntimeException, which the
            // surrounding catch only logs.
            initialize_upgrades();

            try {
                ima_upgrade(false);
            } catch (IMA_Upgrade.IMA_upgrade_error e) {
                throw new RuntimeException(e);
            }

            initialize_database(launcher);

            initialize_proxy();
            ima_virtual_file_system.mount_geoscoring(user_data_directory);
            ima_virtual_file_system.mount_ima_sync_settings(user_data_directory);

            try {
                ima_upgrade(true);
            } catch (IMA_Upgrade.IMA_upgrade_error e) {
                throw new RuntimeException(e);
            }

            get_counters();

            Version version = getVersion().to_version();

            // Stylesheet precompilation runs in the background and does not hold up startup.
            executor_service().submit(() -> {
                precompile();
            });

            // Created after the database and upgrades from the message handler, context, local app
            // data, version and chosen branch. findResourceAsStream relies on it for relative
            // files.
            fixtures_mgr = new IMA_fixtures_mgr(msg_handler, managed_context(), localAppData, version, inv_branch);
            historyMgr = new IMA_ui_history_mgr(this);

            Resources.addResourcePath(fixtures_mgr.getJarDownloadDirectory().getAbsolutePath());

            // Stylesheets receive the physical user_data directory as an ASCII-encoded file URI.
            String user_data = new Virtual_file("/user_data").to_physical_file().to_file().toURI().toASCIIString();
            XSL_transformer.xsl_def_params.put("user_data", user_data);

            if (ima_license().has_persistent_store()) {
            }

            long version_number = getVersion().to_version().number();
            XSL_transformer.xsl_def_params.put("version", version_number);

            checkMovePapers();

            // The job queue exists from here on and is closed in on_application_should_close.
            jobQueue = new IMA_job_queue(this);

            try {
                // Headless runs skip action loading; an error while loading is logged and startup
                // continues.
                if (!launcher.is_awt_headless()) {
                    load_actions(launcher);
                }
            } catch (Exception e) {
                Assert.debug(e);
            }

            // init_ui registers the built-in actions after the declared ones from actions.xml have
            // been loaded above.
            init_ui();

            final String paper_path = Preferences.app_preferences().getPaperPath();

            File user_data_local_app_data = Application.app_advisor().getUserData().getLocalAppData();

            // An error log under the old name errorLog is renamed to error_log only when no
            // error_log exists, so an existing error_log is left as it is. The log path is then
            // set to error_log.
            final File old_error_log = new File(user_data_local_app_data.getAbsolutePath().concat("/errorLog"));
            final File error_log = new File(user_data_local_app_data.getAbsolutePath().concat("/error_log"));

            if(!error_log.exists() && old_error_log.exists()) {
                old_error_log.renameTo(error_log);
            }

            Assert.setLogPath(error_log.getAbsolutePath());

            // With no paper path configured, local app data becomes the paper path and the
            // preferences are stored at once.
            if (StringUtil.isEmpty(paper_path)) {
                Preferences.app_preferences().set_value("/*/PaperPath", user_data_local_app_data.getAbsolutePath());
                Preferences.app_preferences().setChanged();
                Preferences.app_preferences().store(File_line.file_line("app_preferences"));
            }

        	if (SystemUtil.isDebugMode("hangMonitor")) {
        		EDTHangMonitor.initMonitoring();
        	}
        } catch (Exception e) {
            Assert.debug(e);
        }

        // Sits outside the try, so the PDF download can start even when a startup step above
        // logged an error.
        if (Preferences.app_preferences().getDownloadPapersAtStart()) {
            startPdfDownloadTask();
        }
    }

    /**
     * Registers the built-in actions, loads the configuration that describes pages and views, and
     * builds their descriptors; the application window bean is registered only when a display is
     * available. A configuration load failure is rethrown unchecked, and on_startup's catch logs
     * it.
     */
    protected void init_ui() {
        init_swing_actions();
        try {
            imaConfiguration = ImaConfig.getImaConfiguration();
        } catch (Managed_exception e) {
            throw new RuntimeException(e);
        }
        PageAndViewConfigurer.createPageAndViewDescriptors(imaConfiguration);
        if (!Swing.is_awt_headless()) {
            IMA_application_window applicationWindow = new IMA_application_window();
            getApplication().registerBean("applicationWindow", applicationWindow);
        }
    }

    /**
     * IDADatabase.isSQL() decides which initialiser runs. Each one sets boot_properties,
     * configures the default context and mounts its store in the virtual file system.
     */
    protected void initialize_database(Application_launcher application_launcher) {
        if (IDADatabase.isSQL()) {
            initialize_sql_database(application_launcher);
        } else {
            initialize_xml_database(application_launcher);
        }
    }

    protected void boot_chromium() {
        try {
            Browser.init();
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
    }

    protected String jx_browser_class_name() {
        return "invers.app.JxBrowser_main";
    }

    /**
     * Adds shared parameters before a document is transformed. These are the insurance supplier
     * unless the caller already set one, the license check, the web server address when the engine
     * exists and has an address, and, when a current broker exists, its absolute id plus the
     * broker count. On any failure the error is logged and the parameters added so far remain.
     */
    @Override
 	public void on_pre_transform(Abstract_document document,
								 Map<Object, Object> xsl_params) {
        try {
            if (!Insurance_base.getSupplier().isEmpty()
                    && !xsl_params.containsKey("insurancebase.supplier")) {
                xsl_params.put("insurancebase.supplier",
                               Insurance_base.getSupplier());
            }

            xsl_params.put("check_license", IMA_managed_document.check_license());

            // web_engine() may wait here for the engine to finish starting.
            if (web_engine_available() && web_engine().address().isPresent()) {
                xsl_params.put("web_server_address", web_engine().address().get().toString());
            }

            IMA_counters counter = IMA_app_advisor.instance().get_counters();
            Preferences prefs = Preferences.app_preferences();
            if (prefs.current_broker_id().isPresent()) {
                xsl_params.put("current_broker_id", prefs.current_broker_id().get().absolute_id());
                if (counter != null) {
                    xsl_params.put("broker_count", counter.brokers_count());
                }
            }
        } catch (Throwable e) {
            Assert.debug(e);
        }
    }

    private void register_resource_collection() {
    }

    public IMA_msg_handler evvemexMessageHandler() {
        return (IMA_msg_handler)getApplication().getBean("evvemexMessageHandler");
    }

    /**
     * Built once, holding only the preferences configuration.
     */
    private Set<Managed_configuration> to_precompile() {
        if (to_precompile != null) {
            return to_precompile;
        }

        return to_precompile = Sets.newLinkedHashSet(new Managed_configuration[] {
                Managed_configuration.config_by_path("evvemex/ima/preferences/1.1/config.xml")});
    }

    /**
     * For each configuration, compiles those of the listed templates that have a stylesheet,
     * skipping ids without one. The ids sit in a HashSet, so their order is not fixed.
     */
    private void precompile() {
        for (Managed_configuration configuration : to_precompile()) {
            for (String template_id : Sets.newHashSet("check",
                                                      "dialog",
                                                      "navigation",
                                                      "navigation-web",
                                                      "dashboard",
                                                      "dashboard-web")) {
                Managed_stylesheet stylesheet = configuration.getTemplate(template_id);
                if (stylesheet != null) {
                    XSL_transformer transformer = XSL_transformer.create(stylesheet);
                    transformer.compile_if_required();
                }
            }
        }
    }

    /**
     * Reads actions.xml from the launcher, runs it through the actions.xsl stylesheet into memory
     * and loads the result into the action manager. It runs from update_permissions, which sets
     * has_development_permission in xsl_def_params right before the call, and again from
     * on_startup.
     */
    private void load_actions(Application_launcher application_launcher)
            throws Exception {
        InputSource document = application_launcher.input_source_for_filename(
                "actions.xml");

        XSL_transformer xsl_transformer = XSL_transformer.create(
                new Managed_stylesheet("evvemex/ima/transformations/actions.xsl"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        xsl_transformer.transform(document, new StreamResult(stream));
        InputStream decorated = new ByteArrayInputStream(stream.toByteArray());
        Application.getInstance()
                   .getActionManager()
                   .loadActions(decorated);

    }

    /**
     * When activity tracking is enabled (default true) and no update is running, the latest
     * activity is refreshed on the executor. After that, the active managed view's document is
     * transformed again on the EDT.
     */
    @Override
    public void on_window_activated(final IApplicationWindow window) {
        super.on_window_activated(window);

        if (Application.enabled("ima.activity.enabled", true) && !(Activity.is_update_running())) {
            executor_service().submit(() -> {
                Activity.update_latest_activity();
                Swing.invoke_later(() -> {
                    IView active_view = window.getPage().getActiveView();
                    if (active_view instanceof Managed_app_view) {
                        ((Managed_app_view) active_view).ui_document().transform();
                    }
                });
            });
        }

    }

    @Override
    public void on_window_opened(IApplicationWindow window) {
        super.on_window_opened(window);
        // Window number 0 is treated as the main window.
        if (window.getNumber() == 0) {
            on_main_window_opened(window);
        }
    }

    /**
     * Built once and registered with initialisation_task_listener, so each run of this task counts
     * toward the initialisation set.
     */
    protected IMA_fixtures_task fixtures_task() {
        if(ima_fixtures_task == null) {
            ima_fixtures_task = new IMA_fixtures_task(current_fixtures());
            ima_fixtures_task.addProgressListener(initialisation_task_listener);
        }
        return ima_fixtures_task;
    }

    private IMA_fixtures_activation_task fixtures_activation_task() {
        if(ima_fixtures_activation_task == null) {
            ima_fixtures_activation_task = new IMA_fixtures_activation_task(current_fixtures(), false /* never first use */, false);
            ima_fixtures_activation_task.addProgressListener(initialisation_task_listener);
        }
        return ima_fixtures_activation_task;
    }

    /**
     * Built once as an asynchronous task that reports to initialisation_task_listener;
     * software_updates_available reads its result fields.
     */
    protected Check_update_task check_update_task() {
        if(check_update_task == null) {
            check_update_task = new Check_update_task(this);
            check_update_task.setAsynchronousEnabled(true);
            check_update_task.addProgressListener(initialisation_task_listener);
        }
        return check_update_task;
    }

    /**
     * Finds follow-ups with status vorlage whose Wiedervorlage value is on or before today.
     * LocalDate.now() prints as yyyy-MM-dd, so the string comparison follows date order for values
     * in that form. One hit gives a notification that opens it by its root id; several give a
     * count title such as "3 fällige Wiedervorlagen" and open the follow-up page. A query failure
     * is only printed to stderr.
     */
    private void followup_notification() {
        try {
            String query = "for $r in collection('ima/FollowUp')/FollowUp"
				+ "[Status = 'vorlage']"
				+ "[Wiedervorlage <= '"+LocalDate.now()+"']"
				+ "return $r";
			List results = managed_context().getFirstQueryService().queryDocuments(query);
			if(!results.isEmpty()) {
				Notification_Service notification = new Notification_Service();
				if (results.size() == 1) {
					notification.set_title("Fällige Wiedervorlage");
					notification.set_message("Klicken zum Öffnen der Wiedervorlage");
					notification.set_ima_url("cmd_open", "id", ((XML_node) results.get(0)).getRootElement().attr_val("id"));
				} else {
					notification.set_title(String.format("%d fällige Wiedervorlagen", results.size()));
					notification.set_message("Klicken zum Anzeigen der Wiedervorlagen");
					notification.set_ima_url("cmd_show_view", "id", "followupPage");
				}
				notification.execute();
			}
        } catch (Managed_exception e) {
            System.err.println("!!! Could not create FollowUp Notification !!!");
        }
    }

    /**
     * Built once; when it stops, whether cancelled or not, timemachine_available_before_init is
     * cleared.
     */
    private Rebuild_db_from_timemachine_task restore_task() {
        if (ima_restore_task != null) {
            return ima_restore_task;
        }
        ima_restore_task = new Rebuild_db_from_timemachine_task() {
            @Override
            protected void executionStopped(boolean canceled) {
                super.executionStopped(canceled);
                timemachine_available_before_init = false;
            }
        };
        ima_restore_task.addProgressListener(initialisation_task_listener);
        return ima_restore_task;
    }

    /**
     * Built once with xml_db, so it needs initialize_xml_database to have set that store.
     */
    private Rebuild_timemachine_from_db_task rebuild_task() {
        if (ima_rebuild_task != null) {
            return ima_rebuild_task;
        }
        ima_rebuild_task = new Rebuild_timemachine_from_db_task(this, xml_db);
        ima_rebuild_task.addProgressListener(initialisation_task_listener);
        return ima_rebuild_task;
    }

    /**
     * Runs before the main window opens. Sync and main_window_host are set up first because the
     * wait panels attached below use the host. The database restore, the timemachine rebuild (XML
     * only) and the update check are handed to the single initialisation executor in that order. A
     * second update check is scheduled with a delay of 1800 outside the initialisation set,
     * followed by the license task; any failure is rethrown unchecked.
     */
    protected void on_main_window_should_open(final IApplicationWindow window) {

        try {
            init_ima_sync(managed_context());
            main_window_host = (Swing_frame) window.getComponent();

            SystemUtil.remove_old_dirs();

            start_rebuild_db_from_timemachine_task(initialisation_executor_service);

            if(!IDADatabase.isSQL()) {
                start_rebuild_timemachine_from_db_task(initialisation_executor_service);
            }

            execute_init_task(check_update_task(), null, initialisation_executor_service, false, false, 0);

            Check_update_task after_restore_check_update_task = new Check_update_task(this);
            after_restore_check_update_task.setAsynchronousEnabled(true);
            after_restore_check_update_task.schedule(1800);
            start_license_task(initialisation_executor_service);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private boolean main_window_opened = false;
    private IMA_job_queue jobQueue;
    private ImaConfig imaConfiguration;
    public static final Logger logger = LogUtils.getLogger("ima");
    private Task downloader;
    private Update_manager updateManager;

    /**
     * Marks the window as open. If no initialisation task is running, initialisation finishes now;
     * otherwise the last task to end finishes it. Background tasks start in either case.
     */
    protected void on_main_window_opened(IApplicationWindow window)
    {
        main_window_opened = true;
        if (running_initialisation_tasks.isEmpty()) {
            on_initialisation_finished();
        }

        start_background_tasks();
    }

    public void show_update_dialog()
    {
        show_update_dialog(main_window_host);
    }

    @Override
    public boolean is_update_available() {
        IMA_fixtures fixtures = current_fixtures();
        return (fixtures != null && fixtures.upcoming_fixtures_available())
                || software_updates_available();
    }

    /**
     * When a task registered as UDT is running, UpdateAction is executed instead of opening a
     * dialog. Otherwise, with an update available, the update-dialog2 document is created and
     * transformed on the main dispatcher, then shown on the EDT as a document-modal 640 by 360
     * dialog over the given frame. With neither, nothing happens.
     */
    public void show_update_dialog(final Swing_frame frame)
    {
        if (!Task_base.running_tasks("UDT").isEmpty()) {
            try {
                new UpdateAction().execute();
            } catch (Throwable t) {
                Error_support.report(t);
            }
        } else if (is_update_available()) {
            executor_service().submit(() -> {
                Application.dispatch_to_main(() -> {
                    try {
                        final Managed_ui_document document = Preferences.app_preferences()
                                                                        .create_ui_document(
                                                                                "update-dialog2");
                        document.transform();
                        Swing.dispatch_to_edt(() -> {
                            IDADialog dialog = new IDADialog(frame);
                            dialog.setPageClass(Application_page.class);
                            dialog.setOverlayEnabled(false);
                            dialog.getWindowConfigurer()
                                  .setInitialPosition(1,
                                                      null);
                            dialog.getWindowConfigurer()
                                  .setTitle("Update");
                            ((Swing_dialog) dialog.getComponent())
                                    .setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
                            dialog.getComponent()
                                  .setSize(640, 360);
                            dialog.showPage(new IDAPageDescriptor(document));
                        });
                    } catch (Throwable e) {
                        Error_support.report(e);
                    }
                });
            });
        }
    }

    /**
     * Only the XML store is closed here; a close error is logged.
     */
    @Override
    protected void on_application_closed()
    {
        if (isXMLDB()) {
            try {
                xml_database().close();
            } catch (Managed_exception e) {
                Assert.debug(e);
            }
        }
    }

    /**
     * The main window's setup runs before the superclass decides whether the window opens.
     */
    @Override
    public boolean on_window_should_open(final IApplicationWindow window)
    {
        if (window.getNumber() == 0) {
            on_main_window_should_open(window);
        }
		return super.on_window_should_open(window);
    }

    /**
     * For the window with id mainWindow, a backup check runs first. Then, on the XML store, a
     * one-way upload sync runs when the ima/Log collection holds any documents. Query errors are
     * logged, while a Managed_exception rethrown as a RuntimeException stops the closing.
     */
    @Override
    protected boolean on_window_should_close(IApplicationWindow window) {
        if ("mainWindow".equals(window.getId())) {
            try {
                backup_data(window);

                if(IDADatabase.instance() != null) {
                    Query_persistent_store ps = IDADatabase.instance().getPersistentStore();

                    if (isXMLDB() && ps.asXMLDB().queryResourceSet("for $r in collection('ima/Log')/*  return $r").getSize() > 0) {
                        sync_data();
                    }
                }
            } catch (XMLDBException ex) {
                Assert.debug(ex);
            } catch (Managed_exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return super.on_window_should_close(window);
    }

    /**
     * When the system proxy property is set, the JVM http proxy properties are cleared first. They
     * are refilled only when the user's proxy address and port equal that property's host and
     * port. When none of the four values is set, the user's proxy settings are reset to off and
     * stored; for example, host:8080 with the user proxy off leaves the properties cleared.
     * Without a system proxy, the user's address and port apply whenever the proxy is on, with
     * credentials added when ProxyAuth is true.
     */
    private void initialize_proxy() {
        String proxy = System.getProperty("evvemex.system_http_proxy",
                                          null);
        boolean has_system_proxy = proxy != null;

        boolean use_proxy = Types.bool(getUserData().getValue("/*/Proxy"));

        String proxy_address = null;
        String proxy_port = null;

        boolean set_default_settings = false;

        if (has_system_proxy) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.proxyUser");
            System.clearProperty("http.proxyPassword");

            String hostname_s = null;
            String port_s = null;

            // Splitting with limit -1 keeps empty parts; a value without a colon gives one part
            // and leaves host and port null.
            String[] host_split = proxy.split(":", -1);
            if(host_split.length >= 2) {
                hostname_s = host_split[0].trim();
                port_s = host_split[1].trim();
            }

            if(use_proxy) {
                proxy_address = getUserData().getValue("/*/ProxyAddress");
                proxy_port = getUserData().getValue("/*/ProxyPort");
            }

            if (Strings.isEmpty(proxy_address) && Strings.isEmpty(proxy_port) && Strings.isEmpty(hostname_s) && Strings.isEmpty(
                    port_s)) {
                set_default_settings = true;
                getUserData().setValue("/*/Proxy", "no");
                getUserData().setValue("/*/ProxyAddress", "");
                getUserData().setValue("/*/ProxyPort", "");
                getUserData().setValue("/*/ProxyAuth", "no");
                getUserData().setValue("/*/ProxyUser", "");
                getUserData().setValue("/*/ProxyPassword", "");
            } else if (!Strings.isEmpty(proxy_address) && !Strings.isEmpty(hostname_s) && proxy_address.equals(hostname_s)) {
                if (!Strings.isEmpty(proxy_port) && !Strings.isEmpty(port_s) && proxy_port.equals(port_s)) {
                    System.setProperty("http.proxyHost", proxy_address);
                    System.setProperty("http.proxyPort", proxy_port);

                    if(Types.bool(getUserData().getValue("/*/ProxyAuth"))) {
                        String proxy_user = getUserData().getValue("/*/ProxyUser");
                        String proxy_password = getUserData().getValue("/*/ProxyPassword");
                        System.setProperty("http.proxyUser", proxy_user);
                        System.setProperty("http.proxyPassword", proxy_password);
                    }
                }
            }
        } else if (use_proxy) {
            String proxy_addr = getUserData().getValue("/*/ProxyAddress");
            String proxy_prt = getUserData().getValue("/*/ProxyPort");
            System.setProperty("http.proxyHost", proxy_addr);
            System.setProperty("http.proxyPort", proxy_prt);

            if(Types.bool(getUserData().getValue("/*/ProxyAuth"))) {
                String proxy_user = getUserData().getValue("/*/ProxyUser");
                String proxy_password = getUserData().getValue("/*/ProxyPassword");
                System.setProperty("http.proxyUser", proxy_user);
                System.setProperty("http.proxyPassword", proxy_password);
            }
        }

        if (set_default_settings) {
            getUserData().setChanged();
            getUserData().storePreferences();
        }
    }

    /**
     * True when a timemachine existed before the database started. initialize_timemachine and
     * onDbMoved set it, and the restore task clears it when it stops.
     */
    private boolean timemachine_available_before_init = false;

    private boolean dbMoved = false;

    private IMA_msg_handler messageHandler;
    private Boolean actions_enabled;
    private Application_boot_properties boot_properties;

    static {
        // Runs once at class load, before any advisor exists. It maps each document class to the
        // UI node class NodeManager uses for it and registers stylesheet URI resolvers under their
        // keys, with IMA_xsl_uri_resolver as the default. Printing, output resolver, action
        // controller, markup grammars and table data model mappers are installed through static
        // fields.
        Managed_configuration.documentClass = IMA_managed_document.class;

        NodeManager nodeManager = NodeManager.getInstance();
        nodeManager.addMapping(Debug.class, Debug_ui_node.class);
        nodeManager.addMapping(Mail.class, Mail_ui_node.class);
        nodeManager.addMapping(Mail_incoming.class, Incoming_mail_ui_node.class);
        nodeManager.addMapping(Inex_mail_incoming.class, Inex_incoming_mail_ui_node.class);
        nodeManager.addMapping(Mail_outgoing.class, Outgoing_mail_ui_node.class);
        nodeManager.addMapping(Bulk_mail.class, Bulk_mail_ui_node.class);
        nodeManager.addMapping(Preferences.class, Preferences_ui_node.class);
        nodeManager.addMapping(News.class, News_ui_node.class);
        nodeManager.addMapping(Paper.class, Paper_ui_node.class);
        nodeManager.addMapping(Product.class, Product_ui_node.class);
        nodeManager.addMapping(Note.class, Note_ui_node.class);
        nodeManager.addMapping(Remote_note.class, Remote_note_ui_node.class);
        nodeManager.addMapping(Remote_contract.class, Remote_contract_ui_node.class);
        nodeManager.addMapping(Investment_note.class, Investment_note_ui_node.class);
        nodeManager.addMapping(Memo.class, Memo_ui_node.class);
        nodeManager.addMapping(FollowUp.class, Followup_ui_node.class);
        nodeManager.addMapping(Asset.class, Asset_ui_node.class);
        nodeManager.addMapping(Damage.class, Damage_ui_node.class);
        nodeManager.addMapping(Letter.class, Letter_ui_node.class);
        nodeManager.addMapping(Person.class, Person_ui_node.class);
        nodeManager.addMapping(Company.class, Company_ui_node.class);
        nodeManager.addMapping(Broker.class, Broker_ui_node.class);
        nodeManager.addMapping(Contract.class, Contract_ui_node.class);
        nodeManager.addMapping(Contract_depot.class, Contract_depot_ui_node.class);
        nodeManager.addMapping(Contract_EVB.class, Contract_evb_ui_node.class);
        nodeManager.addMapping(Printing_choice.class,
                               Printing_choice_ui_node.class);

        nodeManager.addMapping(Transfer_depot.class,
                               Transfer_depot_ui_node.class);
        nodeManager.addMapping(Managed_document.class, Managed_document_ui_node.class);
        nodeManager.addMapping(Archive_document.class, DocumentNode.class);
        nodeManager.addMapping(User.class, UserNode.class);
        nodeManager.addMapping(Conflict.class, Conflict_ui_node.class);
        nodeManager.addMapping(Supplier.class, Supplier_ui_node.class);
        nodeManager.addMapping(Testcase.class, Testcase_node.class);
        nodeManager.addMapping(Testresult.class, Testresult_node.class);
        nodeManager.addMapping(TestRun.class, TestRunNode.class);
        nodeManager.addMapping(Mail_template.class, Mail_template_ui_node.class);

        Managed_xsl_uri_resolver.addResolver(
                "ima",
                IMAResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "file",
                IDAFileURIResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "license",
                LicenseURIResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "clipboard",
                ClipboardURIResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "timemachine",
                IDATimemachineURIResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "app",
                ApplicationURIResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "cache",
                CacheURIResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "math",
                MathURIResolver.class);
        Managed_xsl_uri_resolver.addResolver(
                "sync",
                SyncMLURIResolver.class);

        Managed_xsl_uri_resolver.setDefaultResolver(
                IMA_xsl_uri_resolver.class);

        Managed_configuration.setIdaPrintClass(IMA_printing.class);

        Managed_xsl_output_resolver.implementation = IMA_xsl_output_resolver.class;
        Managed_document_action_controller.implementation = IDADocumentActionController.class;

        Managed_ui_document.markupGrammar.add(Grammar.class);
        Managed_ui_document.markupGrammar.add(ImaSyncMapperCollection.class);
        Managed_ui_document.markupGrammar.add(IMA_markup_grammer.class);

        Table_node.data_model_mappers.add(ImaSyncMapperCollection.ImaSyncCounterDataProvider);
        Table_node.data_model_mappers.add(IMA_markup_grammer.ima_testcase_data_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.ima_testresult_data_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.Mail_incoming_data_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.professions_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.dog_races_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.economic_sectors_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.address_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.geoscoring_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.supplier_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.class_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.product_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.fonds_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.memo_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.paper_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.paper_category_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.field_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.trade_data_model);
        Table_node.data_model_mappers.add(IMA_markup_grammer.tags_model);
    }

    /**
     * Created on first use with the application's current version string.
     */
    public Update_manager update_manager() {
        if (updateManager == null) {
            updateManager = new Update_manager("ima", "Invers Kalkulator", Application.app_advisor().getVersion().version_string(), Update_manager.DOWNLOAD_STATUS);
        }
        return updateManager;
    }

    @Deprecated
    public static IMA_app_advisor instance()
    {
        return (IMA_app_advisor) Application.app_advisor();
    }

    public IMA_job_queue job_queue() {
    	return jobQueue;
    }

    /**
     * Shows the sync welcome page when the vendor matches a fixed name, compared
     * case-insensitively, and sync is not activated yet; otherwise shows the dashboard.
     */
    @Override
	public String getStartingPageId()
	{
		if ( "evvemex".equalsIgnoreCase(Application.getInstance()
												.getVendor())
					  && !IMA_sync_preferences.ima_sync_preferences()
				  .is_activated() ) {
			return "ima-sync-welcome";
		}
		return "dashboard";
	}

	@Override
	protected ApplicationUserData createUserData()
	{
		return new IMA_app_user_data(this);
	}

	/**
	 * Applies the window's bar configuration again only when the enabled state has changed since
	 * the last refresh; the first call always applies it because actions_enabled starts null.
	 * menu_actions_enabled returns true here, so after the first refresh later calls return early.
	 */
	@Override
	public void on_refresh(IView sender) {

        if (actions_enabled != null
            && actions_enabled.booleanValue() == menu_actions_enabled()) {
            return;
        }

        actions_enabled = menu_actions_enabled();
        Swing.dispatch_to_edt(() -> {
            IApplicationWindow window = sender.getPage().getApplicationWindow();

            if (!(window instanceof Abstract_application_window)) return;

            ((Abstract_application_window) window).applyBarConfiguration(
                    sender.getPage());
        });

	}

	@Override
	public boolean menu_actions_enabled() {
    	return true;
    }

    /**
     * Handles only paper URIs; any other scheme returns false. The scheme-specific part is read as
     * a number, so paper:42 prints the paper at Paper.path(42) through cmd_print on the active
     * window. A non-numeric part or a failing print becomes a RuntimeException.
     */
    @Override
    public boolean open(URI uri) {
        try {
            if (!"paper".equals(uri.getScheme()))
                return false;
            String ssp = uri.getSchemeSpecificPart();
            Map<String,Object> props = new HashMap<>();
            props.put("source", "paper:" + Paper.path(Long.valueOf(ssp)));
            return Action_dispatcher.getInstance().execute("cmd_print", props, Application.getActiveWindow().getComponent());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

	public IMA_msg_handler getMessageHandler() {

		return messageHandler;
	}

	public void setMessageHandler(IMA_msg_handler messageHandler) {
		this.messageHandler = messageHandler;
	}

    /**
     * The backup settings are read from the user data document; an absent BackupLocation becomes
     * an empty string.
     */
    private int backup_interval(ApplicationUserData user_data) {
        return Types.decodeInt(user_data.getDocument().xpath_val("/*/BackupInterval"));
    }

    private boolean backup_enabled(ApplicationUserData user_data) {
        return Types.bool(user_data.getDocument().xpath_val("/*/Backup"));
    }

    private boolean automatic_backup_enabled(ApplicationUserData user_data) {
        return Types.bool(user_data.getDocument().xpath_val("/*/AutomaticBackup"));
    }

    private String backup_location(ApplicationUserData user_data) {
        return Strings.nullToEmpty(user_data.getDocument().xpath_val("/*/BackupLocation"));
    }

    /**
     * Shows the backup document in a 550 by 440 dialog, prefilled with location, and reads
     * isDialogCancelled once showPage returns. If not cancelled, a backup task for the path left
     * in the document runs in a progress dialog. If cancelled while backups are disabled in user
     * data, Backup=false is stored in the preferences, and a storage failure is ignored.
     */
    protected void show_backup_dialog(final ApplicationUserData user_data,
                                      final String location,
                                      IApplicationWindow window)
            throws Managed_exception {

        String path = "evvemex/ima/app/backup/1.1/config.xml";
        final Managed_document managed_document;
        try {
			managed_document = Managed_document.create(path);
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
		// The document is made RICH and transformed before BackupPath is set on it.
		managed_document.turn_into(Managed_document.StateType.RICH);
        managed_document.transform();

        managed_document.set_value("/Backup/BackupPath", location);

        IDADialog dialog = new IDADialog(
				(JFrame) window.getComponent());
        DefaultWindowConfigurer configurer = new DefaultWindowConfigurer();
        configurer.setInitialWidth(550);
        configurer.setInitialHeight(440);
        configurer.setInitialPosition(1,
				1);
        dialog.setWindowConfigurer(configurer);
        final Managed_app_view descriptor = new Managed_app_view(managed_document
														   .create_ui_document());
        SingleViewPageDescriptor
				page_descriptor = new SingleViewPageDescriptor();
        page_descriptor.setViewDescriptor(descriptor);

        dialog.setPageDescriptor(page_descriptor);
        dialog.setId("backup_dialog");

        dialog.setPageClass(Application_page.class);
        dialog.showPage();

        if (!dialog.isDialogCancelled()) {
            String backup_path = managed_document.xpath_val("/*/BackupPath");
            Progress_dialog progress_dialog = new Progress_dialog(
                    createBackupTask(backup_path));
            progress_dialog.show();
        } else if (!backup_enabled(user_data)) {
            Preferences preferences = Preferences.app_preferences();
            preferences.set_value("/Preferences/Backup", "false");
            preferences.setChanged();
            try {
                preferences.store(File_line.file_line("Preferences"));
            } catch (Exception argh) {
            }
        }

    }

    /**
     * Only when sync is activated and has been set up: the sync action switches to a one-way
     * upload from this client and runs on the main window, and errors are logged.
     */
    private void sync_data() {
        if (IMA_sync_preferences.ima_sync_preferences().is_activated() && ima_sync() != null) {
            ima_sync_action.setMode(Optional.of(SyncMLProtocol.AlertCode.ONE_WAY_SYNC_FROM_CLIENT));
            try {
                ima_sync_action.execute(main_window_host);
            } catch (Throwable e) {
                Assert.debug(e);
            }
        }
    }

    /**
     * No backup is made while sync is enabled. An empty or missing backup location falls back to a
     * backup folder under the OS local app data and switches to the dialog path. The newest .iba
     * file's modification time gives the last backup day, counted in whole days since the epoch.
     */
    private void backup_data(IApplicationWindow window) throws Managed_exception {

        if(isSyncEnabled()) return;

        ApplicationUserData user_data = Application.app_advisor()
                                                   .getUserData();

        String location = backup_location(user_data);
        boolean automatic = automatic_backup_enabled(user_data);

        if (location.isEmpty() || !Files.isDirectory(location)) {
            automatic = false;
            location = fusion.lang.Files.concat(getUserData().getOSLocalAppData(), "backup");
            Files.mkdirs(location);
        }

        long last_stamp = 0L;

        for (File backup : fusion.lang.Files.listFiles(location, false, "*.iba")) {
            last_stamp = Math.max(last_stamp, backup.lastModified());
        }

        long current_stamp = System.currentTimeMillis();
        long last_day = last_stamp / (1000l * 60 * 60 * 24);
        long current_day = current_stamp / (1000l * 60 * 60 * 24);

        // Example: interval 7, last backup on day 19000 and today day 19007 gives 7 >= 7, so a
        // backup is due. With no .iba files the last day is 0, so any enabled interval is met.
        // Manual mode asks through the dialog; automatic mode runs the task at once.
        boolean should_backup = backup_enabled(user_data) &&
                                       Math.abs(current_day - last_day)
                                       >= backup_interval(user_data);

        if (should_backup && !automatic) {
            show_backup_dialog(user_data, location, window);
        } else if (should_backup && automatic) {
            Progress_dialog dialog = new Progress_dialog(createBackupTask(null));
            dialog.show();
        }

    }

    private Task createBackupTask(String backup_path) {
        return new BackupTask(backup_path);
    }

    /**
     * Runs only when evvemex.move_paper names an existing old paper directory. Each file is copied
     * to the new download directory and then deleted, one by one.
     */
    private void checkMovePapers() {
        String paperPath = System.getProperty("evvemex.move_paper");
        if (paperPath == null || paperPath.length() == 0)
            return;
        // The property value is passed to Paper.download_directory to name the old directory, and
        // nothing happens when that directory does not exist.
        final File oldPath = new File(Paper.download_directory(paperPath));
        if (!oldPath.exists())
            return;

        Task_base t = new Task_base() {
            @Override
            protected void asyncExecution() throws Throwable {
                setText("Dokumente an neuen Ort verschieben");
                String newPath = Paper.download_directory();
                Collection<File> files = Files.listFiles(oldPath);
                fireProgressStarted(0, files.size());
                // Files are moved one at a time: copy, delete the original, advance progress by
                // one. The relative path keeps the old folder layout under the new directory.
                for (File f : files) {
                    String relPath = Files.getRelativePath(oldPath, f);
                    setDescription("Verschiebe Datei - " + relPath);
                    File to = new File(newPath, relPath);
                    to.getParentFile().mkdirs();
                    Files.copyFile(f, to);
                    f.delete();
                    fireProgressIncremented(1);
                }
                fireProgressEnded();
            }

            @Override
            protected void executionStopped(boolean cancel) {
            }
        };
        new Progress_dialog(t).show();
    }

    public Managed_context managed_context() {
        return Managed_context.getDefaultContext();
    }

    /**
     * The license start time is the creation time reported by IDADatabase.instance().
     */
    @Override
    protected void initializeLicense(Application_launcher launcher) {
        super.initializeLicense(launcher);
        getLicenseManager().setStartTime(
                IDADatabase.instance().getCreationTime());
    }

    @Override
    protected InputStream findResourceAsStream(URL resource) throws IOException {
        return Managed_file_resolver.getResolver().getInputStream(resource);
    }

    /**
     * Absolute files go to the superclass. Relative paths are looked up through the current
     * fixtures' class loader, which needs fixtures_mgr and a current fixture set.
     */
    @Override
    protected InputStream findResourceAsStream(File file) throws IOException {
        if (file.isAbsolute()) {
            return super.findResourceAsStream(file);
        }
        return fixtures_mgr.current()
                           .class_loader()
                           .getResourceAsStream(file.getPath());
    }

    /**
     * Wires the context to the current database's store, makes it the default, and attaches the
     * timemachine and mail handler. It then sets the device id and ensures the document model
     * exists. initialize_device_id reads sql_db on SQL databases, so initialize_sql_database
     * assigns it before calling this.
     */
    protected void configure_managed_context(Managed_context context) {
        Query_persistent_store provider = IDADatabase.instance()
                                                     .getPersistentStore();
        context.addPersistentStores(provider);
        context.ps = provider;
        Managed_context.setDefaultContext(context);
        context.setTimemachine(INTimeMachine.getInstance());
        ReceiveMailHandler.install(Managed_context.getDefaultContext());
        initialize_device_id();

        managed_document_model();
    }

    /**
     * The device id comes from the syncML/deviceid memento entry; on SQL, an empty entry is filled
     * from the database and written to the memento. If the id is still empty, the license login's
     * keys are deleted and a persisted license is removed. The ImaDeviceId built from the
     * device-id handler then becomes the default store's id prefix and the sync device id, and the
     * memento is saved; failures are only logged.
     */
    protected void initialize_device_id() {
        logger.info("emplace_started initializing device id");
        try {
            IMA_msg_handler mh = (IMA_msg_handler) getApplication().getBean(
                    "deviceIdMessageHandler");
            Memento root = Application.getInstance().getMemento();
            Memento syncML = root.getChild("syncML", true);
            String deviceId = syncML.getString("deviceid");
            if ((deviceId == null || deviceId.isEmpty()) && IDADatabase.isSQL()) {
                deviceId = sql_db.getDeviceId();
                syncML.putString("deviceid", deviceId);
            }
            if (Strings.isEmpty(deviceId)) {
                try {
                    mh.delete_keys(IMA_license.ima_license().login());
                    IMA_license license = IMA_license.ima_license();
                    if (license.has_persistent_store()) {
                        license.remove(File_line.file_line(
                                "initialize_device_id"));
                    }
                } catch (Managed_exception e1) {
                    Error_support.report(e1);
                }
            }
            ImaDeviceId deviceIdManager = new ImaDeviceId(mh);
            Managed_context.getDefaultContext()
                           .getDefaultPersistentStore()
                           .setIdPrefix(deviceIdManager.toString());
            ISynchronizeManager.deviceId = deviceIdManager.toString();
            Application.getInstance().saveMemento();
        } catch (Throwable e) {
            Assert.debug(e);
        }
        logger.info("finished initializing device id");
    }

    @Override
    public Object getObject(URI uri) {
        return null;
    }

    /**
     * Removes the 2.2 database directory and any sibling whose name contains "2.2 broken". It then
     * initialises a fresh database at the same location and configures the default context; errors
     * are only logged.
     */
    private void init_empty_database() {
        logger.severe("database couldn't be initialized. empty database will be created");
        try {
            File dbDir = new File(getDBLocation(), "2.2");
            Files.delete_directory(dbDir);
            File parentFile = new File(dbDir.getParent());
            if (parentFile.listFiles() != null) {
                for (File file : parentFile.listFiles()) {
                    if (file.getName().contains("2.2 broken"))
                        Files.delete_directory(file);
                }
            }
            IDADatabase.instance(getDBLocation()).initialize();
            configure_managed_context(Managed_context.getDefaultContext());
        } catch (Exception e) {
            Assert.debug("ERROR: failed to swing_initialize database!", e);
        }
    }

    /**
     * Loads the index file through the file resolver and applies it only on the XML store.
     */
    private void setDbIndexFile() throws  Exception {
        InputStream config_s = Managed_file_resolver.getResolver().getInputStream(
                "exist-db-index.xml");
        CharSource config = ByteSource.of(config_s).asCharSource(
                Xml.standardEncodingCharset());
        Query_persistent_store ps = IDADatabase.instance().getPersistentStore();

        if(isXMLDB()) {
                ps.asXMLDB().setIndex(config);
        }
    }

    /**
     * A db_move file inside the database directory marks a moved database; postDbMoved deletes it.
     */
    private Boolean checkDbMoved(File dbPath) {

        File dbMoved = new File(dbPath, "db_move");
        if (dbMoved.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Runs before the database starts, so the flag shows whether a timemachine already existed.
     */
    private void initialize_timemachine() {
        timemachine_available_before_init = Rebuild_db_from_timemachine_task
                .is_timemachine_available();
        INTimeMachine.setRepositoryPath(getDBLocation().getAbsolutePath());
    }

    protected Application_boot_properties boot_properties() {
        return boot_properties;
    }

    /**
     * A pending rebuild first empties the database. An import directory replaces the timemachine
     * and sets the old database aside, and an available upgrade also sets the database aside. If
     * the database cannot start, the rebuild flag is stored and the application restarts. On a
     * first start with a timemachine present, the stored rebuild flag is later read by
     * is_rebuild_db_from_timemachine_enabled to restore from it.
     */
    protected void initialize_xml_database(Application_launcher launcher) {

        boot_properties = new Application_boot_properties(this);

        try {
            setSplashText("Datenbank wird gestartet");
            File dbPath = getDBLocation();
            if (boot_properties.rebuild_db_enabled()) {
                init_empty_database();
            }

            dbMoved = checkDbMoved(dbPath);

            // Handled before the database starts, so a timemachine copied into the new location
            // counts as present for the first-use check below.
            onDbMoved();

            File toImport = new File(dbPath, "timemachineToImport");
            if (toImport.exists()) {
                Rebuild_db_from_timemachine_task.renameExistingTimemachine();
                toImport.renameTo(new File(dbPath, "timemachine"));
                Rebuild_db_from_timemachine_task.renameExistingDatabase();
            }
            if (Rebuild_db_from_timemachine_task.isUpgradeAvailable()) {
                Rebuild_db_from_timemachine_task.renameExistingDatabase();
            }
            try {
                Stopwatch stopwatch = Stopwatch.emplace_started();
                IDADatabase.instance(dbPath).initialize();
                console_logger.info("starting database " + stopwatch);
                xml_db = IDADatabase.instance().getPersistentStore().asXMLDB();
            } catch (Exception e) {
                Assert.debug(e);
                boot_properties.rebuild_db_enabled(true);
                boot_properties.store();
                Application.restart(true);
            }
            if (IDADatabase.instance(dbPath).isFirstUse()
                && timemachine_available_before_init) {
                boot_properties.rebuild_db_enabled(true);
                boot_properties.store();
            }
            // Context, first-use index setup, index file and virtual mount follow in this order;
            // any failure is logged and rethrown unchecked.
            configure_managed_context(Managed_context.getDefaultContext());
            configure_exist_indices(xml_db);
            setDbIndexFile();
            ima_virtual_file_system.mount_xml_db(managed_context(), IDADatabase.instance().getPersistentStore());
        } catch (Exception e) {
            Assert.debug(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every newline, carriage return and tab, joining the text around them; for example
     * "a\tb\r\n" becomes "ab".
     */
    public String formatText(String in) {
        StringBuffer text = new StringBuffer(in);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') {
                text.deleteCharAt(i);
                // re-examine the character that moved into position i
                i--;
            }
        }
        return text.toString();
    }

    /**
     * Adds up 31 times the hash code of each configuration's index file plus that of the shared
     * index file, letting int overflow wrap. With file hashes h1, h2 and index hash h3, the result
     * is 31*h1+31*h2+31*h3 as a decimal string. Because it is a sum, the result does not depend on
     * configuration order.
     */
    private String current_index_hash() throws IOException {
        int config_hash = 0;
        for (Managed_configuration configuration : managed_document_model().configurations()) {
            if (
                    !configuration.path_to_exist_db_configuration().isPresent()) {
                continue;
            }
            InputStream config_s = Managed_configuration.file_resolver().getInputStream(
                    configuration.path_to_exist_db_configuration().get());
            String config = to_string(config_s, Xml.standardEncodingCharset());
            config_hash += (config.hashCode() * 31);
        }
        InputStream index_stream = Managed_configuration.file_resolver().getInputStream(
                "exist-db-index.xml");
        String string = to_string(index_stream, Xml.standardEncodingCharset());
        config_hash += (string.hashCode() * 31);
        return String.valueOf(config_hash);
    }

    /**
     * A stored previous hash of "0" counts as changed. boot_properties must already be set by a
     * database initialiser.
     */
    private boolean has_index_hash_changed() throws IOException {
        String prev_hash = boot_properties.get_previous_index_hash();
        if (prev_hash.equals("0")) {
            return true;
        }
        String current_hash = current_index_hash();
        return !current_hash.equals(prev_hash);
    }

    /**
     * Runs only on first use. Each configuration with an index file has that file stored under
     * /db/system/config/db/ima/<entity base name>/collection.xconf, so Person goes to
     * .../ima/Person/collection.xconf. The new combined hash is then stored for
     * has_index_hash_changed to compare against, and a store failure becomes an IOException.
     */
    private void configure_exist_indices(XMLDB_persistent_store db)
            throws IOException {
        if (IDADatabase.instance().isFirstUse()) {
            for (Managed_configuration configuration : managed_document_model().configurations()) {
                if (
                        !configuration.path_to_exist_db_configuration().isPresent()) {
                    continue;
                }
                String resource_name = String.format(
                        "/db/system/config/db/ima/%s/collection.xconf",
                        configuration.entity_base_name());
                try {
                    db.store_xml_string(
                            new Managed_document_id(resource_name),
                            to_string(
                                    Managed_configuration.file_resolver()
                                                .getInputStream(
                                        configuration
                                                .path_to_exist_db_configuration()
                                                .get()),
                                                Xml.standardEncodingCharset()),
                            File_line.file_line("configure_exist_indices"));
                } catch (Managed_exception e) {
                    throw new IOException(e);
                }
            }
            boot_properties.write_new_index_hash(current_index_hash());
            boot_properties.store();
        }
    }

    /**
     * Reads the whole stream into a string decoded with Xml.standardEncodingCharset().
     */
    private final String to_string(InputStream input, Charset charset_name)
            throws IOException {
        CharSource config = ByteSource.of(input).asCharSource(
                Xml.standardEncodingCharset());
        StringBuilder config_string_buffer = new StringBuilder();
        config.copyTo(config_string_buffer);
        return config_string_buffer.toString();
    }

    private void initialize_upgrades() {
        new IMA_Upgrade_51x_to_52();
        new IMA_Upgrade_db20_to_db21(this);
    }

    /**
     * phase false runs before the database starts and true after it, as on_startup calls them.
     */
    private boolean ima_upgrade(boolean phase) throws IMA_Upgrade.IMA_upgrade_error {
        return IMA_Upgrade.upgrade(this, phase);
    }

    @Override
    public ApplicationConfiguration getConfiguration() {
        return (ApplicationConfiguration) super.getConfiguration();
    }

    /**
     * Registers mh as the application's message handler bean. It also gives Server the handler,
     * the client version string and a client name made of IMA- and the vendor.
     */
    protected final void registerMessageHandler(IMA_msg_handler mh) {
        Application.getInstance()
                   .registerBean("evvemexMessageHandler", mh);
        Server.mh = mh;
        Server.clientVersion = getVersion().version_string();

        Server.client = "IMA-" + getVendor();
    }


    @Override
    public IMA_app_user_data getUserData() {
        return (IMA_app_user_data) super.getUserData();
    }

    public void setUpdateDownloader(Task downloader)
    {
        this.downloader = downloader;
    }

    public Task getUpdateDownloader()
    {
        return downloader;
    }

    /**
     * Both sync flags come from the syncSource child with id ./ima/documents under the syncML
     * memento; when either node is missing the answer is false.
     */
    @Override
    public Boolean isSyncStarted() {
        Memento memento = Application.getInstance()
                                     .getMemento();
        Memento sync = memento.getChild("syncML");
        if (sync != null) {
            Memento source = sync.getChildById("syncSource",
                                               "./ima/documents");
            if (source != null) {
                return source.getBoolean("syncStarted");
            }
        }
        return false;
    }

    @Override
    public Boolean isSyncError() {
        Memento memento = Application.getInstance()
                                     .getMemento();
        Memento sync = memento.getChild("syncML");
        if (sync != null) {
            Memento source = sync.getChildById("syncSource",
                                               "./ima/documents");
            if (source != null) {
                return source.getBoolean("syncError");
            }
        }
        return false;
    }

    /**
     * Looks up ./ima/documents through the one-argument getChildById, creating syncML if it is
     * absent. With no source the result is false; otherwise it is the negated syncError flag.
     */
    private static boolean wasImaSyncSuccessful() {
        final Memento syncml = Application.getInstance()
                                          .getMemento()
                                          .getChild("syncML", true);

        final Memento sync_source = syncml.getChildById("./ima/documents");

        if (sync_source == null) {
            return false;
        }

        return !Types.bool(sync_source.getBoolean("syncError"));
    }

    /**
     * Tasks started here report to initialisation_task_listener and so join the initialisation
     * set; when they end after startup they re-run only the guarded UI step.
     */
    protected void start_expand_local_fixtures_task(ExecutorService executor_service) {
        Task_base expand_task = new Task_base() {
            @Override
            protected void asyncExecution() throws Throwable {
                current_fixtures().expand_local_fixtures();
            }
        };
        expand_task.setAsynchronousEnabled(true);
        expand_task.addProgressListener(initialisation_task_listener);
        expand_task.executor(executor_service).execute();
    }

    protected void start_license_task(ExecutorService executor_service) {
        IMA_license_task license_task = new IMA_license_task(false);
        license_task.setAsynchronousEnabled(true);

        license_task.addProgressListener(initialisation_task_listener);
        license_task.executor(executor_service).execute();
    }

    protected void start_clear_inactive_activities(final ExecutorService executor_service) {
        Task_base task = new Task_base()
        {
            @Override
            protected void asyncExecution() throws Throwable
            {
                Activity.clear_inactive_activities();
            }
        };
        task.setAsynchronousEnabled(true);
        task.addProgressListener(initialisation_task_listener);
        task.executor(executor_service).execute();
    }

    /**
     * Removes every Mail document whose State is transient.
     */
    protected void start_clear_bulk_mails(final ExecutorService executor_service) {
        Task_base task = new Task_base() {
            @Override protected void asyncExecution() throws Throwable {
                final Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Mail");
                request.add(new Predicate("State", "eq", "transient"));
                for (final Managed_document document : (List<Managed_document>) request.execute()) {
                    document.remove(File_line.file_line("app advisor remove bulk mail stuff"));
                }
            }
        };

        task.setAsynchronousEnabled(true);
        task.addProgressListener(initialisation_task_listener);
        task.executor(executor_service).execute();
    }

    private Application_launcher getLauncher() {
        return Application.getInstance().getLauncher();
    }

    private void setSplashText(String s) {
        getLauncher().setSplashText(s);
    }

	@Override
	public void preferences() throws Throwable {
		super.preferences();
	}

	@Override
	public void fonds_redeploy() throws Throwable {
	    super.fonds_redeploy();
	}

	@Override
	public void about(Window for_window) {
		try {
			Managed_document document = Managed_document.create("evvemex/ima/info/1.1/config.xml");
			document.turn_into(Managed_document.StateType.RICH);
			IDADialog dialog = new IDADialog(for_window);
			dialog.setPageClass(Application_page.class);
			dialog.setOverlayEnabled(true);
			dialog.showPage(new IDAPageDescriptor(document.create_ui_document()));
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
    public boolean isSyncEnabled() {
        return IMA_sync_preferences.ima_sync_preferences()
                                                                                       .is_activated();
    }

    /**
     * Reads the boot properties afresh, so it sees a rebuild flag stored earlier in this run by
     * initialize_xml_database; the database must also be on first use.
     */
    private boolean is_rebuild_db_from_timemachine_enabled() {
        return  new Application_boot_properties(this).rebuild_db_enabled()
                && IDADatabase.instance().isFirstUse();
    }

    /**
     * Returns whether the restore was started.
     */
    private boolean start_rebuild_db_from_timemachine_task(ExecutorService executor_service) {
        if(is_rebuild_db_from_timemachine_enabled()) {
            Rebuild_db_from_timemachine_task restore_task = restore_task();
            restore_task.addProgressListener(initialisation_task_listener);
            attach_wait_panel_to_task(restore_task);
            restore_task.executor(executor_service).execute();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the timemachine from an existing database when the index hash changed or a rebuild
     * was requested; the first-use condition excludes a new database.
     */
    private boolean start_rebuild_timemachine_from_db_task(ExecutorService executor_service) throws IOException {
        Application_boot_properties boot_properties = new Application_boot_properties(this);
        if((has_index_hash_changed() || boot_properties.rebuild_tm_enabled()) && !IDADatabase.instance().isFirstUse()) {
            Rebuild_timemachine_from_db_task rebuild_task = rebuild_task();
            rebuild_task.addProgressListener(initialisation_task_listener);
            attach_wait_panel_to_task(rebuild_task);
            rebuild_task.executor(executor_service).execute();
            return true;
        }
        return false;
    }

    protected void startPdfDownloadTask() {
        new ImaPdfDownloadTask(this).execute();
    }

	/**
	 * Acts only when no timemachine existed yet and the move marker is present. It copies the old
	 * timemachine into the new location, clears the old-location preferences and deletes the
	 * marker. It also marks the timemachine as present, so the first-use check in
	 * initialize_xml_database then requests a rebuild from it.
	 */
	private void onDbMoved() {
	    if (!timemachine_available_before_init && dbMoved) {
            Preferences prefs = Preferences.app_preferences();
            copyTimeMachineToNewDbLocation(prefs);
            postDbMoved(prefs);
	        timemachine_available_before_init = true;
	    }
	}

    /**
     * The old location's timemachine is under data when the old setting was custom. If copying
     * fails, the timemachine and database are pointed back at the old directory and the user is
     * warned, with a restart note when that fails too. The DBDirectory preferences are reset to
     * the old values, which postDbMoved then stores.
     */
    private void copyTimeMachineToNewDbLocation(Preferences prefs) {
        String oldDBLoc = prefs.xpath_val("/*/OldDBDirectory");
        String oldDBPath = prefs.xpath_val("/*/OldDBDirectoryPath");

        File oldDBDirectory = new File(oldDBPath);
        if("custom".equalsIgnoreCase(oldDBLoc)) {
            oldDBDirectory = new File(oldDBDirectory, "data");
        }

        File sourceTimeMachine = new File(oldDBDirectory, "timemachine");
        final File targetTimeMachine = new File(getDBLocation(), "timemachine");

        try {
            Task_base copyTask = createCopyTimemachineTask(sourceTimeMachine, targetTimeMachine);
            copyTask.setDescription("Daten werden in das neue Datenbankverzeichnis kopiert...");

            new Progress_dialog(copyTask).show();
        }
        catch (Exception e) {
            Assert.debug(e);
            String text = "Achtung";
            String message = "Beim Verschieben der Datenbank in das von Ihnen gewählte Verzeichnis ist ein Fehler aufgetreten.\nDie Datenbank befindet sich weiterhin im alten Verzeichnis.";

            try {
                INTimeMachine.setRepositoryPath(sourceTimeMachine.getAbsolutePath());
                IDADatabase.instance().shutdown();
                IDADatabase.instance(oldDBDirectory).initialize();
                Managed_context context = Managed_context.getDefaultContext();
                configure_managed_context(context);
                Message_dialog dialog = new Message_dialog(text, message, LogUtils.WARN.intValue());
                dialog.show();
            }
            catch (Exception e2) {
                Assert.debug(e2);
                message += "\n\nDie Anwendung muss nun nochmals neugestartet werden.";
                Message_dialog dialog = new Message_dialog(text, message, LogUtils.WARN.intValue());
                dialog.show();
            }
            finally {
                prefs.set_value("/*/DBDirectory", oldDBLoc);
                prefs.set_value("/*/DBDirectoryPath", oldDBPath);
            }
            return;
        }
    }

    /**
     * Copies every file below source recursively. The relative part is whatever follows source's
     * absolute path, so source /s and file /s/a/b give /a/b, which is appended to target.
     */
    private Task_base createCopyTimemachineTask(final File source, final File target) {
        return new Task_base("__copy_timemachine_task__") {
            @Override
			protected void executionStopped(boolean canceled) {
                /* Nothing to do  */
            }

            @Override
			protected void asyncExecution() throws Throwable {
                Collection<File> files = FileUtils.listFiles(source, null, true);
                int prefixLength = source.getAbsolutePath().length();
                fireProgressStarted(0, files.size());
                for (File file : files) {
                    String relativePath = file.getAbsolutePath().substring(prefixLength);
                    File targetFile = new File(target.getAbsoluteFile() + relativePath);
                    targetFile.getParentFile().mkdirs();
                    Files.copyFileToDirectory(file, targetFile, true);
                    fireProgressIncremented();
                }
                fireProgressEnded();
            }
        };
    }

    /**
     * The cleared preferences are stored before the marker is deleted; a storage failure is only
     * logged.
     */
    private void postDbMoved(Preferences prefs) {
        prefs.set_value("/*/OldDBDirectory", "");
        prefs.set_value("/*/OldDBDirectoryPath", "");
        prefs.setChanged();
        try {
            prefs.store(File_line.file_line("postDbMoved"));
        } catch (Managed_exception e) {
            Assert.debug(e);
        }
        File f = new File(getDBLocation(), "db_move");
        f.delete();
    }

    /**
     * getFeeds runs now and getAbos is scheduled. start_permission_dependent_tasks calls this
     * again, so both can run more than once per session.
     */
    public void start_rss_background_tasks(ExecutorService executor_service) {
        new RSS_task("getFeeds", null)
                .executor(executor_service).execute();
        new RSS_task("getAbos", null)
                .executor(executor_service).schedule();
    }

    public void full_gc_task(ExecutorService service) {
        new GC_task().executor(service).schedule();
    }

    public void start_permission_dependent_tasks(ExecutorService executor_service, boolean execute_now, boolean start_in_same_thread) {
        start_permission_dependent_tasks(executor_service, null, execute_now, start_in_same_thread);
    }

    /**
     * This overload always uses a Same_thread_executor_service.
     */
    public void start_permission_dependent_tasks(Task_base source_task, boolean execute_now, boolean start_in_same_thread) {
        start_permission_dependent_tasks(new Same_thread_executor_service(), source_task, execute_now, start_in_same_thread);
    }

    /**
     * Fixture tasks always start; dog races and type classes only with insurance permission; RSS
     * on the single executor.
     */
    private void start_permission_dependent_tasks(ExecutorService executor_service, Task_base source_task, boolean execute_now, boolean start_in_same_thread) {

        start_fixture_tasks(executor_service, source_task, execute_now, start_in_same_thread);

        if(IMA_license.ima_license().has_insurance_permission()) {
            start_dog_races_list_download_task(executor_service, source_task);
            start_type_classes_task(executor_service, source_task);
        }

        start_rss_background_tasks(Application.single_executor_service());
    }

    /**
     * Submitted to the initialisation thread, so it runs after the tasks queued there by
     * on_main_window_should_open. The web server is created on the global execution service and
     * all other tasks on the single executor.
     */
    public void start_background_tasks()
    {
        initialisation_executor_service.submit(() -> {
            ExecutorService executor_service = Application.global_execution_service();
            this.run_http_server(executor_service);

            this.start_expand_local_fixtures_task(Application.single_executor_service());

            this.start_rss_background_tasks(Application.single_executor_service());
            this.start_lexikon_task(Application.single_executor_service());
            this.start_geoscoring_download_task(Application.single_executor_service());
            this.start_addresses_task(Application.single_executor_service());
            this.start_job_list_download_task(Application.single_executor_service());
            this.start_economic_sectors_task(Application.single_executor_service());
            this.start_email_task(Application.single_executor_service());
            this.start_protocol_uptime_task(Application.single_executor_service());
            this.start_protocol_memory_task(Application.single_executor_service());

            this.start_clear_inactive_activities(Application.single_executor_service());
            this.start_clear_bulk_mails(Application.single_executor_service());
            this.start_kima_tasks(Application.single_executor_service());
            this.full_gc_task(Application.single_executor_service());
        });
    }

    protected void start_geoscoring_download_task(ExecutorService executor_service) {
        new Geoscoring_download_task(managed_context()).executor(executor_service).execute();
    }

    protected void start_job_list_download_task(ExecutorService executor_service) {
        new ImaJobsTask().executor(executor_service).execute();
    }

    /**
     * With a source task, the download reports through the source task's helpers and runs on the
     * calling thread; otherwise it runs on the given executor.
     */
    protected void start_dog_races_list_download_task(ExecutorService executor_service, Task_base source_task) {
        ImaDogRacesTask task = new ImaDogRacesTask();
        ExecutorService tmp_executor_service = executor_service;
        if(source_task != null) {
            task.progress_source_helper(source_task.progress_source_helper());
            task.messageSourceHelper(source_task.messageSourceHelper());
            tmp_executor_service = new Same_thread_executor_service();
        }
        task.executor(tmp_executor_service).execute();

    }

    protected void start_lexikon_task(ExecutorService executor_service) {
        new ImaLexikonTask().executor(executor_service).execute();
    }


    /**
     * Same executor rule as the dog-races download: with a source task it reports through that
     * task's helpers on the calling thread.
     */
    protected void start_type_classes_task(ExecutorService executor_service, Task_base source_task) {
        Ima_type_classes_task task = new Ima_type_classes_task();
        ExecutorService tmp_executor_service = executor_service;
        if(source_task != null) {
            task.progress_source_helper(source_task.progress_source_helper());
            task.messageSourceHelper(source_task.messageSourceHelper());
            tmp_executor_service = new Same_thread_executor_service();
        }
            task.executor(tmp_executor_service).execute();
    }

    protected void start_economic_sectors_task(ExecutorService executor_service) {
        new Ima_economic_sectors_task().executor(executor_service).execute();
    }

    protected void start_addresses_task(ExecutorService executor_service) {
        new Ima_addresses_task().executor(executor_service).execute();
    }

    protected void start_kima_tasks(ExecutorService executor_service) {
        KIMA_crm_export crm_export = new KIMA_crm_export(managed_context());
        crm_export.executor(executor_service);
        crm_export.schedule();
    }

    /**
     * Reuses one Email_task; each call gives it the executor and schedules it again.
     */
    protected void start_email_task(ExecutorService executor_service) {
        if(email_task == null) {
            email_task = new Email_task(managed_context());
        }
        email_task.executor(executor_service);
        email_task.schedule();
    }

    private Protocol_uptime_task protocol_uptime_task;
    /**
     * Created and scheduled once; later calls do nothing.
     */
    private void start_protocol_uptime_task(ExecutorService executor_service) {
        if(protocol_uptime_task == null) {
            protocol_uptime_task = new Protocol_uptime_task();
            protocol_uptime_task.executor(executor_service);
            protocol_uptime_task.schedule();
        }
    }

    private Protocol_memory_task protocol_memory_task;
    /**
     * Created and scheduled once; later calls do nothing.
     */
    private void start_protocol_memory_task(ExecutorService executor_service) {
        if(protocol_memory_task == null) {
            protocol_memory_task = new Protocol_memory_task();
            protocol_memory_task.executor(executor_service);
            protocol_memory_task.schedule();
        }
    }

    @Override
    public void setCurrentUser(final ApplicationUser user)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Makes the current broker RICH and returns the Vermittlernummern/Company value whose id is
     * the fixed supplier document named in the XPath. With no current broker it returns null.
     */
    @Override
    public String username()
    {
        Optional<Broker> current_broker = Preferences.app_preferences()
                                                     .current_broker();
        if (current_broker.isPresent()) {
            current_broker.get().turn_into(Managed_document.StateType.RICH);
            return current_broker.get().xpath_val(
                    "/Broker/Vermittlernummern/Company[@id='/db/ima/Supplier/INVERS.xml']");
        }
        return null;
    }

    /**
     * Defaults to db under local app data. When DBDirectory is custom with a non-empty
     * DBDirectoryPath, the location is that path's data subfolder: custom with path P gives
     * P/data, while custom with an empty path keeps the default.
     */
    public File getDBLocation() {
        ApplicationUserData user_data = Application.app_advisor().getUserData();
        File db;
        db = new File(user_data.getLocalAppData(), "db");
        if("current".equalsIgnoreCase(user_data.getValue("/*/DBDirectory"))) {
            db = new File(user_data.getLocalAppData(), "db");
        } else if("custom".equalsIgnoreCase(user_data.getValue("/*/DBDirectory"))) {
            String db_location = user_data.getValue("/*/DBDirectoryPath");
            if(db_location.length() > 0) {
                db = new File(db_location, "data");
            }
        }
        return db;
    }

    @Override
    public String getDBVendorVersion() {
        return IDADatabase.instance().getVendorVersion();
    }

    public IMA_license ima_license() throws Managed_exception {
        return (IMA_license) Managed_document.load(IMA_license.ID);
    }

    public INTimeMachine timemachine() {
        return INTimeMachine.getInstance();
    }

    /**
     * Null on the SQL path.
     */
    public XMLDB_persistent_store xml_database() {
        return xml_db;
    }

    /**
     * Null on the XML path.
     */
    public SQLDB_persistent_store sql_database() {
        return sql_db;
    }

    @Override
    public Memento memento() {
        return Application.getInstance().getMemento();
    }

    @Override
    public void persist_memento() {
        Application.getInstance().saveMemento();
    }

    /**
     * Sets the runtime statistics switch and the has_development_permission stylesheet default,
     * then loads the actions again; a loading error is logged.
     */
    protected void update_permissions(boolean isDev) {
        Runtime_stat.ENABLED = isDev;
        XSL_transformer.xsl_def_params
                .put("has_development_permission", isDev);
        try {
            load_actions(launcher());
        } catch (Exception ex) {
            Assert.debug(ex);
        }
    }

    /**
     * Developer rights come from the imadev permission, the dev debug mode or the sync
     * preferences' developer flag.
     */
    public void update_permissions(IMA_license license) {
        final IMA_sync_preferences ima_sync_prefs = IMA_sync_preferences.ima_sync_preferences();
        final boolean imadev_allowed = license.has_permission("imadev");
        update_permissions(imadev_allowed || Application.isDebugMode("dev") || ima_sync_prefs.has_license_developer());
    }

    public void update_permissions(final IMA_sync_preferences ima_sync_prefs) {
        final IMA_license license = IMA_license.ima_license();
        final boolean debug_pref_requested = ima_sync_prefs.has_license_developer();
        // Java binds && tighter than ||, so the license permission is checked only when the
        // license is not null.
        final boolean debug_allowed = debug_pref_requested
                || Application.isDebugMode("dev")
                || license != null && license.has_permission("imadev");
        update_permissions(debug_allowed);
    }

    /**
     * A progress listener whose callbacks all do nothing.
     */
    private class Event_handler implements Progress_event_listener
    {

        @Override
        public void on_start_progress(Progress_event_object source)
        {
        }

        @Override
        public void on_stop_progress(Progress_event_object source)
        {
        }

        @Override
        public void on_progress_increment(Progress_event_object source)
        {
        }

        @Override
        public void on_progress_extent(Progress_event_object source)
        {
        }

        @Override
        public void on_progress_end(Progress_event_object progress)
        {
        }
    }

    /**
     * Shuts the store down and initialises it again, assigns sql_db, and only then configures the
     * context, because initialize_device_id reads sql_db. Failures are logged and rethrown, and
     * the elapsed time is logged after success.
     */
    protected void initialize_sql_database(Application_launcher launcher) {
        boot_properties = new Application_boot_properties(this);
        Stopwatch stopwatch = Stopwatch.emplace_started();
        try {
            setSplashText("Datenbank wird gestartet");

            IDADatabase.instance().shutdown();
            IDADatabase.instance().initialize();
            sql_db = (SQLDB_persistent_store) IDADatabase.instance().getPersistentStore();

            configure_managed_context(Managed_context.getDefaultContext());
            ima_virtual_file_system.mount_sql_db(managed_context(), sql_db);

        } catch (Exception e) {
            Assert.debug(e);
            throw new RuntimeException(e);
        }
        console_logger.info("time: " + stopwatch);
    }
}
