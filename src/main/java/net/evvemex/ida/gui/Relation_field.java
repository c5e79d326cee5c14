/*
 * Shows one relation as a read-only, word-wrapping text area with delete and search buttons beside
 * it, in a two-column TableLayout. createUI looks up the parent's first Reference for the relation
 * and keeps it in the inherited item. The delete button shows only when such a reference exists
 * and deletion is allowed. Clicking the text opens the referenced document, or starts the query
 * dialog when none is linked, and hovering turns the text blue with a hand cursor. Data binding is
 * delegated to a DefaultBindingSupport that is bound in addNotify and unbound in removeNotify.
 */
package net.evvemex.ida.gui;

import fad.swingXt.Swing_panel;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.resource.GUIResources;
import fad.swingXt.resource.impl.Image_registry;
import fad.util.Assert;
import fad.util.SystemUtil;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import managed_data.ManagedRelationDescription;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public class Relation_field extends Relation_component_base
               implements BindingSupport
{
      private ExtTextArea textPane;
      /**
       * Stays -1 until setRows. Zero or less lets the text area stretch over the row.
       */
      private int rows = -1;
      /**
       * Text added by the last appendText call, so the next call can replace it instead of
       * stacking.
       */
      private String appended = "";

      private JButton delete;
      private JButton search;

      private static final String IMG_SEARCH_ENABLED = "search_enabled";
      private static final String IMG_EDIT_ENABLED = "edit_enabled";

      public Relation_field( ManagedRelationDescription descr, Managed_ui_document parser, String id )
      {
          super( descr, parser, id );
          // Set before createUI, which reads it once for the delete button's visibility.
          canDelete( true );

          createUI();
      }

    /**
     * Rebuilds the whole UI so the reference lookup and the tooltips follow the new relation.
     */
    @Override
    public void setRelationInfo( ManagedRelationDescription relationInfo )
    {
        super.setRelationInfo( relationInfo );

        refresh_ui();
    }

    /**
     * Colours go to the text area only; the component itself is made non-opaque in createUI.
     */
    @Override
      public void setBackground( Color c )
      {
          textPane.setBackground( c );
      }

      @Override
      public void setForeground( Color c )
      {
          textPane.setForeground( c );
      }

      public void setDeleteVisible( boolean b )
      {
          delete.setVisible( b );
      }

      /**
       * Controls the search button, which sends the insert command.
       */
      public void setPasteVisible( boolean b )
      {
          search.setVisible( b );
      }

      /**
       * A positive count gives row 0 the text area's preferred height for that many lines and pins
       * the area to the top. Otherwise the area stretches vertically. The changed constraints are
       * written back so the layout applies them.
       */
      public void setRows( int rows )
      {
          this.rows = rows;
          TableLayoutConstraints c = (( TableLayout ) getLayout()).getConstraints( textPane );

          if ( rows > 0 )
          {
              (( TableLayout ) getLayout()).setRow( 0, TableLayoutConstants.PREFERRED );

              textPane.setRows( rows );
              c.vAlign = TableLayoutConstants.TOP;
          }
          else
          {
              c.vAlign = TableLayoutConstants.FULL;
          }


          (( TableLayout ) getLayout()).setConstraints( textPane, c );

      }

      public int getRows()
      {
          return rows;
      }

      /**
       * Removes all children before createUI adds new ones, so buttons and text area are not
       * doubled. The new text area starts empty.
       */
      private void refresh_ui()
      {
          removeAll();

          createUI();
      }

      private void createUI()
      {

          // Column 0 fills the width with text and column 1 takes the button panel's preferred
          // width. The single row fills the height.
          double size[][] = { { TableLayout.FILL, TableLayout.PREFERRED },
                  { TableLayout.FILL } }; // Rows

          setLayout( new TableLayout( size ) );

          try
          {
              // Only the first matching Reference becomes item. If the query throws, item keeps
              // its previous value.
              List nl =
                  getParser().getMNDocument().xpath( "/*/References/Reference[@relation='" + getRelationInfo().getName() + "']" );

              if ( nl.size() > 0 )
              {
                  item = ( XML_element ) nl.get( 0 );
              }
              else
              {
                  item = null;
              }
          }
          catch( Exception e )
          {
              Assert.debug( e );
          }

          JPanel button_panel = new Swing_panel( new FlowLayout( FlowLayout.RIGHT, 3, 0 ) );
          button_panel.setOpaque( false );

          delete = new JButton();

          if (SystemUtil.is_windows())
              delete.setMargin( new Insets( 4, 3, 4, 3 ) );
          else
              delete.setMargin( new Insets( 0, 1, 1, 1 ) );
          delete.setIcon( GUIResources.getIcon( "delete_enabled" ) );
          delete.setActionCommand( DELETE_COMMAND );
          delete.addActionListener( this );
          delete.setToolTipText( getRelationInfo().getName() + "-Zuordnung entfernen" );
          // Evaluated once here. A later canDelete call has no effect until the UI is rebuilt or
          // setDeleteVisible is used.
          delete.setVisible( item != null && canDelete() );
          delete.putClientProperty( "Quaqua.Button.style", "square" );

          search = new JButton();
          if (SystemUtil.is_windows())
              search.setMargin( new Insets( 5, 3, 3, 3 ) );
          else
              search.setMargin( new Insets( 1, 1, 1, 1 ) );
          search.setIcon( GUIResources.getIcon( IMG_SEARCH_ENABLED ) );
          search.setActionCommand( INSERT_COMMAND );
          search.addActionListener( this );
          search.setToolTipText( getRelationInfo().getName() + " nachschlagen" );
          search.putClientProperty( "Quaqua.Button.style", "square" );

          search.setVisible( true );

          button_panel.add( delete );
          button_panel.add( search );

          textPane = new ExtTextArea();

          // The look and feel's text-field border, font and margin make the area look like a
          // field.
          textPane.setBorder( UIManager.getBorder( "TextField.border" ) );
          textPane.setFont( UIManager.getFont( "TextField.font" ) );
          textPane.setMargin( UIManager.getInsets( "TextField.margin" ) );

          add( textPane, "0, 0" );
          add( button_panel, "1, 0" );

          TableLayoutConstraints c = (( TableLayout ) getLayout()).getConstraints( textPane );

          // Stretched on Windows and centred elsewhere. setRows overrides this later.
          if (SystemUtil.is_windows())
              c.vAlign = TableLayoutConstants.FULL;
          else
              c.vAlign = TableLayoutConstants.CENTER;

          (( TableLayout ) getLayout()).setConstraints( textPane, c );

          setOpaque( false );

      }

      public void setText( String text )
      {
          textPane.setText( text );
      }

      /**
       * Replaces the previously appended text instead of adding to it. It cuts from one character
       * before the last occurrence of that text, which removes the newline added with it. Then the
       * trimmed new text goes on its own line, and empty input only removes. Example: "A" plus " B
       * " gives "A\nB"; then "C" finds B at 2, cuts back to "A" and gives "A\nC".
       */
      public void appendText(String a_text)
      {
          String t = getText();

          if (appended.length() > 0)
          {
              int i = t.lastIndexOf(appended);
              if (i >= 0)
              {
                  t = t.substring(0, Math.max(0, i - 1));
              }
          }

          a_text = a_text.trim();
          if (a_text.length() > 0)
          {
              t = t + "\n";
              t = t + a_text;
          }

          setText(t);

          appended = a_text;
      }

      public String getText()
      {
          return textPane.getText();
      }

    /**
     * Registers the icons under fixed keys in the shared image registry when the class loads.
     * Paths resolve relative to the Managed_wizard_pane class. Search and edit share one image,
     * and so do both delete keys.
     */
    static
    {
        Image_registry imageRegistry = GUIResources.getImageRegistry();

        Class<?> resource_class = net.evvemex.ida.gui.Managed_wizard_pane.class;

        String lupe = "images/lupe.png";
        String deleteEnabled = "images/content-close-grey.png";
        String deleteDisabled = "images/content-close-grey.png";

        imageRegistry.put( IMG_SEARCH_ENABLED, SystemUtil.createImage( resource_class, lupe ) );
        imageRegistry.put( "delete_enabled", SystemUtil.createImage( resource_class, deleteEnabled ) );
        imageRegistry.put( "delete_disabled", SystemUtil.createImage(resource_class, deleteDisabled));
        imageRegistry.put( IMG_EDIT_ENABLED, SystemUtil.createImage( resource_class, lupe ) );
    }

/**
 * Initialised right after the superclass constructor, before this class's constructor body builds
 * the UI.
 */
private final DefaultBindingSupport bindingSupport = new DefaultBindingSupport(this);

/**
 * Binding starts once the component becomes displayable and is released in removeNotify before the
 * superclass tears down.
 */
@Override
public void addNotify()
{
    super.addNotify();
    getBindingSupport().bind();
}

@Override
public void removeNotify()
{
    getBindingSupport().unbind();
    super.removeNotify();
}

private DefaultBindingSupport getBindingSupport()
{
    return bindingSupport;
}

@Override
public void setBindingPath( String path, Object defaultValue )
{
    getBindingSupport().setBindingPath( path, defaultValue );
}

@Override
public String getBindingPath()
{
    return getBindingSupport().getBindingPath();
}

@Override
public void unbind()
{
    getBindingSupport().unbind();
}

@Override
public BindingContext getBindingContext()
{
    return getBindingSupport().getBindingContext();
}

@Override
public Binding getBinding()
{
    return getBindingSupport().getBinding();
}

/**
 * Read-only wrapping text area whose selection colours equal its normal colours, so a selection
 * shows no highlight. Its own mouse listener makes it act as a link.
 */
private class ExtTextArea extends JTextArea
                          implements MouseListener
{
       private Color originalForeground;

       public ExtTextArea()
       {
           this( null );
       }

       public ExtTextArea( String s )
       {
           if ( s != null )
           {
               setText( s );
           }

           setEditable( false );
           setLineWrap( true );
           setWrapStyleWord( true );
           // Kept so mouseExited can restore the colour after the blue hover.
           originalForeground = getForeground();
           addMouseListener( this );

           setSelectionColor( getBackground() );
           setSelectedTextColor( getForeground() );
       }

       /**
        * The selection colour follows the background so that highlights stay invisible.
        */
       @Override
       public void setBackground( Color c )
       {
           super.setBackground( c );
           setSelectionColor( c );
       }

       @Override
       public void setForeground( Color c )
       {
           super.setForeground( c );

           // Blue is only the hover colour; keep the colour to restore on exit.
           if ( c != Color.BLUE )
           {
               originalForeground = c;
           }
           // The selected text colour follows too, so selected text looks unselected.
           setSelectedTextColor( c );
       }

       @Override
       public void setText( String t )
       {
           // Moving the caret to the start shows a long text from its beginning.
           super.setText( t );
           setCaretPosition( 0 );
       }

       /**
        * Reads the enclosing field's item. With no link it runs doInsert(false); with a link it
        * opens the referenced document.
        */
       @Override
       public void mouseClicked( MouseEvent e )
       {
           if ( item == null )
           {
               doInsert( false );
           }
           else
           {
               doOpen( item );
           }
       }

       @Override
       public void mousePressed( MouseEvent e )
       {
       }

       @Override
       public void mouseReleased( MouseEvent e )
       {
           // Setting the look and feel's field background also resets the selection colour through
           // setBackground.
           setBackground( UIManager.getColor( "TextField.background" ) );
       }

       @Override
       public void mouseEntered( MouseEvent e )
       {
           setForeground( Color.BLUE );
           setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
       }

       @Override
       public void mouseExited( MouseEvent e )
       {
           setForeground( originalForeground );
           setCursor( Cursor.getDefaultCursor() );
       }
}
}
