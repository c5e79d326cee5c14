/*
 * Builds a wizard page whose visible content is chosen each time the page is shown. onShowPage
 * asks the wizard's UI document for the object mapped to each child of the page's XML element and
 * places the first one that is a Component into a lazily created content panel, then clears the
 * application window's filter field. create_component returns that same panel either bare or
 * inside a borderless scroll pane, depending on the scrolling mode at the time it runs. The
 * remaining fields hold the title, messages, completion flag, hide rule and actions that the
 * surrounding wizard reads through the accessors.
 */
package net.evvemex.ida.gui;

import fad.app.IApplicationWindow;
import fad.app.impl.Abstract_application_window;
import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_scroll_pane;
import fad.swingXt.action.Swing_action;
import fad.swingXt.fuml.elm.Wizard_node;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.swingXt.wizard.Wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import managed_data.Managed_ui_document;

import ixrerix.XML_element;

/**
 * Seite eines Assistenten. Der Inhalt der Seite wird aus den Kindelementen
 * des zugehoerigen XML Elements aufgebaut.
 */
public class IDAWizardPage extends AbstractWizardPage
{

  private Wizard wizard;
  private String title;
  private String comment;
  /**
   * Starts as true, so a page counts as complete until setComplete(false) is called.
   */
  private boolean complete = true;

  private String errorMessage;
  private Swing_panel contentPane;
  private String errorTitle;
  private boolean last = false;

  public static enum Scrolling {

    BOTH, HORIZONTAL, VERTICAL, NONE
  };
  /**
   * Read only in create_component, so a change after the component exists does not alter the
   * scroll pane already built.
   */
  private Scrolling scrolling = Scrolling.BOTH;

  private String message;
  private OnPageHideRule onPageHideRule;
  private Swing_action onPageShowAction;
  private Swing_action onTransformAction;

  // Das XML Element für diese Seite
  private XML_element xmlElement;
  /**
   * Holds the component most recently placed by onShowPage; it keeps its old value when no child
   * maps to a Component.
   */
  private Component c;

  public void setXmlElement( XML_element xmlElement ) {
    this.xmlElement = xmlElement;
  }

  public static enum OnPageHideRule {

    /**
     * show warning when page hides; hiding is allowed
     */
    WARN,
    /**
     * prevent hiding page
     */
    PREVENT,
    /**
     * prevent hiding page if incomplete
     */
    PREVENT_IF_INCOMPLETE
  };

  ;

  public IDAWizardPage( XML_element xmlElement ) {
    this.xmlElement = xmlElement;
  }

  public String getErrorTitle() {
    return errorTitle;
  }

  /**
   * Returns false while no rule has been set, because getOnPageHideRule then returns null.
   */
  public boolean isPreventIfIncompleteEnabled() {
    return getOnPageHideRule() == OnPageHideRule.PREVENT_IF_INCOMPLETE;
  }

  public void setErrorTitle( String errorTitle ) {
    // An empty title is ignored and the previous one stays; a null argument throws
    // NullPointerException from length().
    if ( errorTitle.length() > 0 ) {
      this.errorTitle = errorTitle;
    }
  }

  /**
   * Fehlermeldung für die Benutzeroberfläche
   *
   * @param errorMessage	Fehlermeldung
   */
  @Override
  public void setErrorMessage( String errorMessage ) {
    // Same rule as setErrorTitle: an empty message keeps the previous one, and null throws
    // NullPointerException.
    if ( errorMessage.length() > 0 ) {
      this.errorMessage = errorMessage;
    }
  }

  public void setScrollingEnabled( Scrolling scrolling ) {
    this.scrolling = scrolling;
  }

  public void setOnPageShowAction( Swing_action onPageShowAction ) {
    this.onPageShowAction = onPageShowAction;
  }

  public void setOnTransformAction( Swing_action onTransformAction ) {
    this.onTransformAction = onTransformAction;
  }

  public Swing_action getOnTransformAction() {
    return onTransformAction;
  }

  public Swing_action getOnPageShowAction() {
    return onPageShowAction;
  }

  @Override
  public void onShowPage() {

    // The cast requires the wizard passed to setWizard to be an IDAWizardModel; otherwise
    // ClassCastException is thrown before the pane is touched.
    Wizard_node.IDAWizardModel wizard = (Wizard_node.IDAWizardModel) getWizard();

    // Clearing first stops repeated showings from stacking components; if no child maps to a
    // Component, the pane stays empty.
    getContentPane().removeAll();

    try {

      Managed_ui_document doc = wizard.ui_document();

      /*
       * Das erste Kindelement, zu dem eine Komponente existiert, wird angezeigt. */
      for ( XML_element elm : getXmlElement().child_elements() ) {

        Object o;

        o = doc.getObject( elm );

        if ( o instanceof Component ) {

          c = (Component) o;

          getContentPane().add( c, BorderLayout.CENTER );
          // Only the first match is used, since BorderLayout's CENTER slot holds a single
          // component anyway.
          break;
        }
      }

      // Needed after removeAll and add so the panel lays out and repaints the new content.
      Swing.revalidate_component( getContentPane() );
    }
    finally {

      // Runs in finally, so the filter field is cleared even when getting the UI document or a
      // lookup throws.
      clearFilterField();
    }

  }

  /**
   * Nach dem Wechsel des content panels kann das Filterfeld noch "gefuellt" sein.
   * <p/>
   * Leert das Filterfeld des Anwendungsfensters.
   */
  private void clearFilterField() {

    // The window is found from the content pane, and it is cleared only when that window is an
    // Abstract_application_window; any other window is left alone.
    IApplicationWindow wnd = Application.getWindowManager().getAppWindow( getContentPane() );

    if ( wnd instanceof Abstract_application_window ) {

      ( (Abstract_application_window) wnd ).getFilterField().setText( "" );

    }
  }

  public void setOnPageHideRule( OnPageHideRule onPageHideRule ) {
    this.onPageHideRule = onPageHideRule;
  }

  public OnPageHideRule getOnPageHideRule() {
    return onPageHideRule;
  }

  /**
   * Setzt oder entfernt den Innenrand des content panels.
   *
   * @param b
   */
  public void setMarginEnabled( boolean b ) {

    if ( b ) {

      // EmptyBorder takes top, left, bottom, right, so this gives 12 pixels on top and left and 8
      // on bottom and right.
      getContentPane().setBorder( new EmptyBorder( 12, 12, 8, 8 ) );
    }
    else {

      getContentPane().setBorder( null );
    }
  }

  /**
   * Erzeugt das content panel bei Bedarf.
   *
   * @return
   */
  public JComponent getContentPane() {

    // Created once; every later caller, including create_component and onShowPage, gets the same
    // panel.
    if ( contentPane == null ) {

      contentPane = new Content_panel();

      /*
       * Hintergrundfarbe kommt vom Look and Feel. */
      Color panel_bg = UIManager.getColor( "Panel.background" );

      contentPane.setOpaque( true );
      // A new Color built from the RGB parts drops the alpha and any UIResource type, so Swing
      // treats it as an explicitly set background.
      contentPane.setBackground( new Color(
         panel_bg.getRed(),
         panel_bg.getGreen(),
         panel_bg.getBlue() ) );

      // Pages start with the margin on; setMarginEnabled(false) removes it afterwards.
      setMarginEnabled( true );
    }

    return contentPane;
  }

  public boolean isLastPage() {
    return last;
  }

  public XML_element getXmlElement() {
    return xmlElement;
  }


  @Override
  protected JComponent create_component() {

    // With NONE the bare panel is returned and no scroll pane is created.
    switch ( scrolling ) {

      case NONE:
        return getContentPane();
    }

    Swing_scroll_pane scroller = new Swing_scroll_pane( getContentPane() );
    scroller.setViewportBorder( new EmptyBorder( 0, 0, 0, 0 ) );
    scroller.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

    // HORIZONTAL suppresses the vertical bar and VERTICAL suppresses the horizontal one; each
    // shows the other bar only as needed.
    switch ( scrolling ) {

      case BOTH:

        scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        break;

      case HORIZONTAL:

        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        break;

      case VERTICAL:

        scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        break;
    }

    return scroller;
  }

  public String getPath() {
    // For example, a page named Start gives Level[@name='Start'].
    return "Level[@name='" + getName() + "']";
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public Image getImage() {
    return null;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public void setLast( boolean last ) {
    this.last = last;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public Wizard getWizard() {
    return wizard;
  }

  @Override
  public void setWizard( Wizard wizard ) {
    this.wizard = wizard;
  }

  @Override
  public void setDescription( String descr ) {
  }

  @Override
  public void setImage( Image image ) {
  }

  @Override
  public void setMessage( String message ) {
    this.message = message;
  }

  @Override
  public void setTitle( String title ) {
    this.title = title;
  }

  public Dimension getMinimumSize() {
    // Fixes the minimum width at 550 pixels, with Integer.MAX_VALUE as the minimum height.
    return new Dimension( 550, Integer.MAX_VALUE );
  }

  @Override
  public boolean is_ready() {
    // The page always reports itself ready, whatever the complete flag says.
    return true;
  }

  public boolean isComplete() {
    return complete;
  }

  public String getComment() {
    return comment;
  }

  public void setComment( String comment ) {
    this.comment = comment;
  }

  public void setComplete( boolean complete ) {
    this.complete = complete;
  }

  /**
   * BorderLayout panel that takes over the scroll hints of an added Swing_panel, so the
   * surrounding scroll pane follows the hints of the content being shown.
   */
  private static class Content_panel extends Swing_panel
  {

    public Content_panel()
    {
      super(new BorderLayout());
    }

    /**
     * Uebernimmt die Scroll-Hinweise eines hinzugefuegten Swing_panel.
     *
     * @param component
     * @param constraints
     * @param index
     */
    @Override
    protected void addImpl( Component component, Object constraints, int index )
    {
      super.addImpl( component, constraints, index );

      // Hints are copied after each add; adding a component that is not a Swing_panel leaves the
      // earlier hints in place.
      if ( component instanceof Swing_panel )
      {
        setScrollableWidthHint( ( (Swing_panel) component ).getScrollableWidthHint() );
        setScrollableHeightHint( ( (Swing_panel) component ).getScrollableHeightHint() );
      }
    }
  }
}
