package ima.controller;

import fad.app.impl.Application;
import fad.app.impl.dialog.Message;
import fad.lang.Types;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.renderer.FormatStringConverter;
import fad.syncml.Sync_report;
import fad.syncml.protocol.SyncMLProtocol;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Strings;

import ima.sync.IMA_sync_source;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import galteza.io.Virtual_file;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Transform_constraint;

import net.evvemex.ima.IMA_app_advisor;

import ixrerix.XML_node;

public class IMA_sync_preferences extends IMA_managed_document
{
   /**
    * Cached for the whole class once the first managed_id call has resolved the file; later calls
    * return it unchanged.
    */
   private static Managed_document_id id;

   public static Managed_document_id managed_id()
   {
      if (id != null)
      {
         return id;
      }

      // Virtual path, mapped to a real file on the next lines.
      Virtual_file vf = new Virtual_file("/user_data/ima_sync/preferences.xml");
      Managed_configuration configuration =
         Managed_configuration.config_by_path("evvemex/imaSync/preferences/config.xml");
      try
      {
         File file = vf.to_physical_file().to_file();
         id = Managed_document_id.get(file);

         // a missing, empty or non-XML file is replaced by a fresh preferences document
         if (Files.isEmpty(file) || Files.readFile(file).charAt(0) != '<')
         {
            // Leading whitespace counts as non-XML because only the first character is checked.
            Files.writeFile(file, "<Preferences config=\"evvemex/imaSync/preferences/config.xml\"/>");
               // Builds a document on the fresh file, makes it rich, configured and transformed,
               // and marks it changed so the persistent store writes it out.
               Managed_document test = new Managed_document(id);
               test.turn_into(Managed_document.StateType.RICH);
               test.configuration(configuration);
               test.id(id);
               test.transform(true);
               test.setChanged();
               id.persistent_store().store(test, File_line.file_line("imasyncpref"));
         }
      }
      catch (Managed_exception | IOException ex)
      {
         throw new RuntimeException(ex);
      }
      // Attached on the first call whether or not the file had to be seeded.
      id.configuration(configuration);
      return id;
   }

   /**
    * Holds the preferences only weakly, so the sync source does not keep them alive; once they are
    * collected the hook does nothing, not even the inherited work.
    */
   private static class Local_ima_sync_source extends IMA_sync_source
   {
      private final WeakReference<IMA_sync_preferences> model_document;

      Local_ima_sync_source(IMA_sync_preferences model_document)
      {
         super(((IMA_app_advisor) Application.app_advisor()).ima_sync());
         this.model_document = new WeakReference<>(model_document);
      }

      @Override
      protected void on_sync_counters_initialized()
      {
         IMA_sync_preferences model = model_document.get();
         if (model != null)
         {
            // The flag spans both the inherited hook and the transform, and the finally clears it
            // even if either throws.
            model.initializing_sync_counters = true;
            try
            {
               super.on_sync_counters_initialized();
               model.transform(true);
            }
            finally
            {
               model.initializing_sync_counters = false;
            }
         }
      }
   }

   private Local_ima_sync_source sync_source;

   /**
    * Created on first use and then reused for the life of this document.
    */
   private Local_ima_sync_source sync_source()
   {
      if (sync_source != null)
      {
         return sync_source;
      }
      sync_source = new Local_ima_sync_source(this);
      return sync_source;
   }

   @Override
   protected void on_turn_into_rich()
   {
      super.on_turn_into_rich();
      // Makes the activation state visible to every XSL transformation once the document holds its
      // full content.
      set_xsl_standard_params();
   }

   public static IMA_sync_preferences ima_sync_preferences()
   {
      Managed_context mc = Managed_context.getDefaultContext();
      try
      {
         // Any load failure from the managed context is rethrown unchecked.
         IMA_sync_preferences result = (IMA_sync_preferences) mc.load(managed_id());
         result.turn_into(Managed_document.StateType.RICH);
         return result;
      }
      catch (Managed_exception ex)
      {
         throw new RuntimeException(ex);
      }
   }

   private void set_xsl_standard_params()
   {
      // This is a shared static map, so the value applies to all transformations, not only this
      // document's.
      XSL_transformer.xsl_def_params.put("ima_sync_activated", is_activated());
   }

   public boolean is_enabled()
   {
      // The value set_enabled writes is "yes" or "no".
      return Types.bool(xpath_val("/*/Invedaweb/Sync"));
   }

   public void set_enabled(boolean enabled)
   {
      set_value("/*/Invedaweb/Sync", enabled ? "yes" : "no", true);
   }

   public String user()
   {
      // Missing nodes come back as an empty string rather than null, as in the three getters
      // below.
      return Strings.nullToEmpty(xpath_val("/*/Invedaweb/User"));
   }

   public String sync_key()
   {
      return Strings.nullToEmpty(xpath_val("/*/Invedaweb/SyncKey"));
   }

   public String password()
   {
      return Strings.nullToEmpty(xpath_val("/*/Invedaweb/Password"));
   }

   public String sync_token()
   {
      return Strings.nullToEmpty(xpath_val("/*/Invedaweb/Token"));
   }

   public boolean skip_welcome_dialog()
   {
      return Types.bool(xpath_val("/*/Invedaweb/SkipSyncWelcome"));
   }

   public boolean is_activated()
   {
      // Both conditions are needed: for example, an enabled sync with an empty token is not
      // activated.
      return !StringUtil.isEmpty(sync_token()) && is_enabled();
   }

   public boolean has_license_developer()
   {
      // The && stops early, so the sync source is not created or asked while sync is not
      // activated; the same holds for the tester check.
      return is_activated() && sync_source().licenseDeveloper() > 0;
   }

   public boolean has_license_tester()
   {
      return is_activated() && sync_source().licenseTester() > 0;
   }

   public int interval_in_seconds()
   {
      //<xs:simpleType name="SyncIntervalEnumType">
      //<xs:restriction base="xs:string">
      //<xs:enumeration value="5_min"/>
      //<xs:enumeration value="quarter-hour"/>
      //<xs:enumeration value="half-hourly"/>
      //<xs:enumeration value="hourly"/>
      //<xs:enumeration value="custom"/>
      //</xs:restriction>
      //</xs:simpleType>
      String syncIntervalMode = xpath_val("/*/Invedaweb/SyncInterval");
      String customSyncInterval = xpath_val("/*/Invedaweb/CustomSyncInterval");

      // The mode maps to seconds: "quarter-hour" gives 900, "half-hourly" 1800, and "hourly" or
      // any unlisted mode 3600. For "custom", CustomSyncInterval is read as minutes, so "20" gives
      // 1200. A non-numeric custom value throws NumberFormatException, and a null mode makes the
      // switch throw NullPointerException.
      switch (syncIntervalMode)
      {
         case "5_min":
            return 60 * 5;
         case "quarter-hour":
            return 60 * 15;
         case "half-hourly":
            return 60 * 30;
         case "custom":
            return 60 * Integer.valueOf(customSyncInterval);
         case "hourly":
         default:
            return 60 * 60;
      }
   }

   @Override
   public Optional<XML_node> set_value(String expression, String str_val, boolean test_alternatives)
   {
      return super.set_value(expression, str_val, test_alternatives);
   }

   @Override
   protected void on_post_store(boolean explizit)
   {
      // After a store the enabled flag or token may have changed, so both the XSL default and the
      // application's permissions are refreshed from this document.
      super.on_post_store(explizit);
      set_xsl_standard_params();

      IMA_app_advisor.instance().update_permissions(this);
   }

   @Override
   public Managed_ui_document create_ui_document(Managed_ui_document parent_d, String title, Map<Object, Object> parameters) throws Managed_exception
   {
      // The new view installs a listener on this model and joins this document's history manager.
      IMA_sync_preferences_ui result = new IMA_sync_preferences_ui(title, parent_d, this, ima_history_mgr());

      result.putParameters(parameters);
      return result;
   }

   /**
    * Skipped while the sync source is already initialising, because its hook transforms the model
    * and would otherwise call back in here, and, as on_pre_transform, while the sync is off.
    */
   public void initialize_sync_counters()
   {
      if (!initializing_sync_counters && is_enabled())
      {
         sync_source().initialize_counters();
      }
   }

   /**
    * Package-private so the view's event handler in this package can read it.
    */
   boolean initializing_sync_counters = false;

   @Override
   public boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document ctx, Map<Object, Object> parameters, boolean fixed)
   {
      try
      {
         // The model comes from the context being transformed. Returning here still runs the
         // finally, so the inherited pre-transform happens on every path.
         IMA_sync_preferences model = (IMA_sync_preferences) ctx.model_document();
         if (!model.is_enabled())
         {
            return true;
         }
         String deviceId = ISynchronizeManager.deviceId;
         Optional<Long> syncAnchor = Optional.empty();
         int clientItemTotalCount = 0, remoteItemTotalCount = 0, clientDeleteCount = 0, clientReplaceCount = 0;
         IMA_sync_source sync_source = sync_source();
         int licenseCount = sync_source.licenseCount();
         int licenseKIMA = sync_source.licenseKIMA();
         int licenseINEX = sync_source.licenseINEX();
         SyncMLProtocol.AlertCode preferredSyncMode = sync_source.preferredSyncMode();
         // The anchor is optional and becomes a parameter only when present, as do the report
         // anchors below.
         syncAnchor = sync_source.lastAnchor();

         int conflictCount = sync_source.countConflicts();
         int logCount = sync_source.countLogEntries();

         //client changes (deleted and replace items)
         clientDeleteCount = sync_source.clientDeleteCount();
         clientReplaceCount = sync_source.clientReplaceCount();

         Sync_report report = sync_source.lastSyncReport();
         clientItemTotalCount = sync_source.clientItemTotalCount();
         remoteItemTotalCount = sync_source.remoteItemTotalCount();

         parameters.put("imaDeviceId", deviceId);
         if (syncAnchor.isPresent())
         {
            parameters.put("imaSyncAnchor", syncAnchor.get());
         }
         parameters.put("is_activated", is_activated());
         parameters.put("imaSyncLicenseCount", licenseCount);
         parameters.put("imaSyncLicenseKIMA", licenseKIMA);

         parameters.put("imaSyncLicenseINEX", licenseINEX);
         parameters.put("imaSyncPreferredSyncMode", preferredSyncMode.name());
         parameters.put("imaSyncClientItemTotalCount", clientItemTotalCount);
         parameters.put("imaSyncRemoteItemTotalCount", remoteItemTotalCount);
         parameters.put("imaSyncClientItemReplaceCount", clientReplaceCount);
         parameters.put("imaSyncRemoteItemDeleteCount", clientDeleteCount);
         parameters.put("imaSyncConflictCount", conflictCount);
         parameters.put("imaSyncLogCount", logCount);

         // Sync modes are passed by enum name.
         parameters.put("imaSyncReport_requestedSyncMode", report.requestedSyncMode().name());
         parameters.put("imaSyncReport_alertedSyncMode", report.alertedSyncMode().name());
         parameters.put("imaSyncReport_sessionTimeInMillis", report.sessionTimeInMillis());
         if (report.nextAnchor().isPresent())
         {
            parameters.put("imaSyncReport_nextAnchor", report.nextAnchor().get());
         }
         if (report.lastAnchor().isPresent())
         {
            parameters.put("imaSyncReport_lastAnchor", report.lastAnchor().get());
         }
         parameters.put("imaSyncReport_errorOccured", report.errorOccurred());
         // Millisecond times are turned into dates and formatted as short readable strings.
         parameters.put("imaSyncReport_end", FormatStringConverter.DATETIME_TO_SHORT_NICE_STRING_CONVERTER.getStringValue(new Date(report.sessionEnd())));
         parameters.put("imaSyncReport_start", FormatStringConverter.DATETIME_TO_SHORT_NICE_STRING_CONVERTER.getStringValue(new Date(report.sessionEnd())));
         // The error message and stack trace are added only for a failed sync, and each only if
         // the report carries it.
         if (report.errorOccurred())
         {
            Optional<Message> msg = report.message();
            if (msg.isPresent())
            {
               parameters.put("imaSyncReport_errorMsg", msg.get().to_html());
            }
            if (report.exception().isPresent())
            {
               // Renders the full stack trace to a string so the stylesheet can show it.
               StringWriter writer = new StringWriter();
               report.exception().get().printStackTrace(new PrintWriter(writer));
               parameters.put("imaSyncReport_exceptionTrace", writer.toString());
            }
         }

         parameters.put("imaSyncReport_lastResponseMessage", report.lastResponseMessage());
         parameters.put("imaSyncReport_lastRequestMessage", report.lastRequestMessage());
      }
      catch (Exception e)
      {
         // Any failure while collecting parameters is rethrown unchecked, after the finally has
         // run the inherited pre-transform.
         throw new RuntimeException(e);
      }
      finally
      {
         super.on_pre_transform(chain, ctx, parameters, fixed);
      }
      return true;
   }

   static
   {
      // Runs on class load and creates the ima_sync folder under local app data; mkdirs does
      // nothing if the folder is already there.
      File localAppData = Application.app_advisor().getUserData().getLocalAppData();
      File imaSyncFolder = new File(localAppData, "ima_sync");
      imaSyncFolder.mkdirs();
      new File(imaSyncFolder, "preferences.xml");
   }

   /**
    * One constraint per document, bound to it at construction.
    */
   protected Transform_constraint<IMA_sync_preferences> transformation_constraint =
      new IMA_sync_transform_constraint<IMA_sync_preferences>(this);

   @Override
   protected Transform_constraint<IMA_sync_preferences> transformation_constraint()
   {
      return transformation_constraint;
   }
}
