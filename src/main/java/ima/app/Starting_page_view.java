/*
 * Shows the starting page as a managed UI document built from the path given by the preferences'
 * starting_page. For vendor "evvemex" (any case) with sync not activated, IMA_sync_preferences
 * builds the document; otherwise the app preferences build it. getName repeats the same test to
 * title the view.
 */
package ima.app;

import fad.app.IApplicationPage;
import fad.app.impl.Application;

import ima.controller.IMA_sync_preferences;
import ima.controller.Preferences;

import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_app_view;

public class Starting_page_view extends Managed_app_view
{
 public Starting_page_view()
 {
  final Preferences preferences = Preferences.app_preferences();
   
  try
  {
   final String path = preferences.starting_page();
   
   // vendor "evvemex" without activated sync: show the IDA starting page
   final boolean show_ida_starting_page =
    "evvemex".equalsIgnoreCase(Application.getInstance().getVendor()) 
    && !IMA_sync_preferences.ima_sync_preferences().is_activated();
   
   final Managed_ui_document ui_document = show_ida_starting_page 
    ? IMA_sync_preferences.ima_sync_preferences().create_ui_document(path)
    : preferences.create_ui_document(path);
      
   ui_document(ui_document);
  }
  catch (Managed_exception e) 
  {
   // A failure to build the document is rethrown unchecked, so constructing the view fails.
   throw new RuntimeException(e);
  }
 }
 
 /**
  * The test is run again on each call, so the title follows the current sync state even if it
  * changed after the page was built.
  */
 @Override
 public String getName()
 {
  // vendor "evvemex" without activated sync: show the IDA starting page
  final boolean show_ida_starting_page =
   "evvemex".equalsIgnoreCase(Application.getInstance().getVendor()) 
   && !IMA_sync_preferences.ima_sync_preferences().is_activated();
  
  return show_ida_starting_page ? "Willkommen" : "Suche";
 }

 @Override
 public void on_view_opened(final IApplicationPage page)
 {
  super.on_view_opened(page);
 }
}
