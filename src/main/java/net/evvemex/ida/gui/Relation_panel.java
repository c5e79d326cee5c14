/*
 * Shows one relation as a row of buttons. With no Reference for the relation in the parent it
 * offers new and a disabled insert; with one, it offers open and delete. A listener on the button
 * panel sends the button commands to the base class's create, insert, open and delete steps, with
 * a wait cursor on the enclosing window. The insert button turns on once a non-null insert query
 * is set.
 */
package net.evvemex.ida.gui;

import fad.swingXt.dialog.ButtonAreaPanel;
import fad.util.Assert;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import managed_data.ManagedRelationDescription;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public class Relation_panel extends Relation_component_base
{
       private ButtonAreaPanel panel;

       /**
        * Hides the inherited item. The handler passes this panel's own lookup result explicitly to
        * doOpen and doDelete.
        */
       private XML_element item;

       public Relation_panel( ManagedRelationDescription descr, Managed_ui_document parser, String id )
       {
           super( descr, parser, id );
           createUI();
       }

       private void createUI()
       {
           setLayout( new BorderLayout() );

           panel = new ButtonAreaPanel( 3, 1 );

           add( panel );

           try
           {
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

               // Each block tests item again. Either new and insert or open and delete end up in
               // the panel.
               if ( item == null )
               {
                   JButton b = new JButton();
                   b.setText("Neu");
                   b.setActionCommand( CREATE_COMMAND );

                   panel.addButton( b, true );
                   panel.addGap( 5 );
               }

               if ( item == null )
               {
                   // Disabled until setInsertQuery receives a non-null query.
                   panel.addButton( INSERT_COMMAND,  "Einfügen", false );
                   panel.getButton( INSERT_COMMAND ).setEnabled( false );
                   panel.addGap( 5 );
               }

               if ( item != null )
               {
                   panel.addButton( OPEN_COMMAND,  "Öffnen", false );
                   panel.addGap( 5 );
               }

               if ( item != null )
               {
                   panel.addButton( DELETE_COMMAND,  "Löschen", false );
                   panel.addGap( 5 );
               }

               panel.addActionListener( new ActionListener()
                   {
                           @Override
                           public void actionPerformed( ActionEvent e )
                           {
                               // Follows the base actionPerformed, including make#title handling,
                               // but no parser.transform follows the command.
                               String cmd = e.getActionCommand();
                               ManagedRelationDescription relationInfo = getRelationInfo();

                               Window w = SwingUtilities.getWindowAncestor( Relation_panel.this );

                               w.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

                               if ( e.getActionCommand().equals( CREATE_COMMAND ) )
                               {
                                   doCreate( relationInfo.reference_name( 0 ) );
                               }
                               else
                               if ( e.getActionCommand().equals( INSERT_COMMAND ) )
                               {
                                   doInsert();
                               }
                               else
                               if ( e.getActionCommand().equals( OPEN_COMMAND ) )
                               {
                                   doOpen( item );
                               }
                               else
                               if ( e.getActionCommand().equals( DELETE_COMMAND ) )
                               {
                                   doDelete( item );
                                   push();
                               }
                               else
                               {
                                   String[] m = cmd.split( "#" );

                                   if ( m[0].equals( Relation_component_base.CREATE_COMMAND ) && ( m.length == 2 ) )
                                   {
                                       doCreate( m[ 1 ] );
                                   }
                               }

                               w.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                           }
                       } );
           }
           catch( Exception e )
           {
               Assert.debug( e );
           }
       }

       /**
        * getButton can return nothing, because the insert button exists only when no reference was
        * found. A null query disables the button.
        */
       @Override
       public void setInsertQuery( String s )
       {
           super.setInsertQuery( s );

           AbstractButton b = panel.getButton( Relation_component_base.INSERT_COMMAND );

           if ( b != null )
           b.setEnabled( s != null );
       }
}
