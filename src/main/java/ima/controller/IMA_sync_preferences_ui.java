package ima.controller;

import ima.history.IMA_ui_history_mgr;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

/**
 * UI view of the sync preferences. It listens on the model for as long as it lives.
 */
public class IMA_sync_preferences_ui extends IMA_ui_document
{
   private final IMA_sync_transformation_event_handler event_handler
      = new IMA_sync_transformation_event_handler(this);

   public IMA_sync_preferences_ui(String title, Managed_ui_document parent_d, Managed_document model_document)  throws Managed_exception
   {
      this(title, parent_d, model_document, null);
   }

   public IMA_sync_preferences_ui(String title, Managed_ui_document parent_d, Managed_document model_document, IMA_ui_history_mgr hmgr)  throws Managed_exception
   {
      super(title, parent_d, model_document, hmgr);
      // The listener installed here is removed in dispose(), so the model stops notifying a
      // disposed view.
      model_document.install_listener(event_handler);
   }

   @Override
   public void dispose()
   {
      model_document().remove_listener(event_handler);
      super.dispose();
   }

   @Override
   public boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document ctx, Map<Object, Object> parameters, boolean fixed)
   {
      super.on_pre_transform(chain, ctx, parameters, fixed);
      // Counters are initialised only when this view itself is transformed, not for nested
      // contexts passed through, and, as the model's own counters, only while the sync is on.
      // The super pre-transform runs before this.
      IMA_sync_preferences model = (IMA_sync_preferences) model_document();
      if (ctx == this && model.is_enabled()) // ctx is interpreted as a ctx_holder
      {
         model.initialize_sync_counters();
      }
      return true;
   }

   /**
    * Transformiert die Ansicht, solange die Sync-Zähler initialisiert werden.
    */
   protected static class IMA_sync_transformation_event_handler extends Managed_ui_document.IMA_transformation_event_handler_base<IMA_sync_preferences_ui>
   {
      IMA_sync_transformation_event_handler(IMA_sync_preferences_ui document)
      {
         super(document);
      }

      @Override
      protected boolean transform_ui_document(Abstract_document ctx)
      {
         // Returns true, meaning transform now, only while the model is initialising its sync
         // counters.
         return ((IMA_sync_preferences)ctx.model_document()).initializing_sync_counters;
      }
   }
}
