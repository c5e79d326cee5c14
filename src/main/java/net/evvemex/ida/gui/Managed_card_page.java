package net.evvemex.ida.gui;

import fad.app.IView;
import fad.app.page.Card_page;

public class Managed_card_page extends Card_page
{
  /**
   * Liefert die erste Master-Ansicht der Seite oder null.
   */
  private IView first_master_view()
  {

    // Every view must be a Managed_app_view; any other view throws ClassCastException.
    for ( IView view : getViews() )
    {

      if ( is_master_view( (Managed_app_view) view ) )
      {
        return view;
      }

    }
    return null;

  }

  @Override
  public void add_view( IView app_view )
  {

    Managed_app_view dview = (Managed_app_view) app_view;

    Managed_app_view first_md_wnd = (Managed_app_view) first_master_view();

    super.add_view( app_view );

  }

  /**
   * Eine Ansicht ist Master-Ansicht, wenn ihr Dokument nicht gespeichert wird oder
   * sie Dashboard bzw. Uebersicht ist, sofern sie keine Merge-, Debug- oder Journalansicht ist.
   *
   * @param vmd
   * @return
   */
  protected boolean is_master_view( Managed_app_view vmd )
  {

    if ( vmd == null )
      return false;

    boolean is_store = vmd.ui_document().model_document().isStoreEnabled();
    boolean is_dashboard = "dashboard".equals( vmd.ui_document().getTemplateId() );
    boolean is_overview = "overview".equals( vmd.ui_document().getTemplateId() );
    // Compared by simple class name, so subclasses of these types do not match.
    boolean multi = "Merge_view_ui".equals( vmd.ui_document().getClass().getSimpleName() );

    boolean is_debug = "DebugUi".equals( vmd.ui_document().getClass().getSimpleName() );

    boolean is_journal = "journalPage".equals( vmd.legacy_page_id() );;

    // For example, a stored document with template dashboard is a master view, while an unstored
    // journalPage view is not.
    return ( !is_store || is_dashboard || is_overview ) && //
       !multi && !is_journal && !is_debug;
  }


}
