/*
 * Base Swing component for one relation of a managed parent document. It can create a new related
 * document, link an existing one chosen in a query dialog, open the linked one, or remove the
 * link. actionPerformed maps the commands make, insert, open, delete and make#title to doCreate,
 * doInsert, doOpen and doDelete, shows a wait cursor meanwhile, and ends by calling
 * parser.transform(true). Subclasses fill the protected item with the parent's Reference row,
 * which the open, delete and insert paths read. doCreate keeps the chosen role and the new child
 * in fields so the document listener can link the child to the parent once the child is stored.
 * push marks the parent changed and transforms it after links change.
 */
package net.evvemex.ida.gui;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.String_id;
import fad.util.Assert;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import managed_data.File_line;
import managed_data.IDADocumentListener;
import managed_data.Invalid_document_id_error;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Open_action;

import ixrerix.XML_element;

public class Relation_component_base extends JComponent
        implements ActionListener
{
       /**
        * Subclasses read it through canDelete(). Relation_field uses it when building its delete
        * button.
        */
       private boolean canDelete = true;

       public void canDelete(boolean b ) { canDelete = b; }
       public boolean canDelete() { return canDelete; }

       /**
        * Read through getRelationInfo() at each action, so a replacement set later affects all
        * later commands.
        */
       private ManagedRelationDescription relationInfo;

       /**
        * Gives the parent document through getMNDocument(). That document is persisted,
        * transformed and passed as parent to created and opened documents.
        */
       private final Managed_ui_document parser;

       /**
        * Query handed to the insert dialog. It stays null until setInsertQuery is called.
        */
       private String insertQuery;

       /**
        * Child made by the most recent doCreate.
        */
       private Managed_document child;

       /**
        * Foreign role chosen in the last doCreate, or null when the relation offers none. The
        * document listener reads it later, when the child is stored.
        */
       private String role;

       /**
        * With an empty string, doCreate persists the parent first and creates without an id. Any
        * other value, null included, is passed to createDocument.
        */
       private final String id;

       /**
        * Optional. When set, doOpen passes it to the open action as the level parameter.
        */
       private String level;

       /**
        * Action command strings that actionPerformed dispatches on. A make command may also come
        * as make#title, which creates a document with that title.
        */
       protected static final String CREATE_COMMAND = "make";

       protected static final String INSERT_COMMAND = "insert";

       protected static final String OPEN_COMMAND = "open";

       protected static final String DELETE_COMMAND = "delete";

       /**
        * Reference element of the linked document, or null when nothing is linked. doInsert()
        * passes item != null to the dialog as its openSingleResult flag.
        */
       protected XML_element item;

       // Once the newly created child is stored, link it to the parent document.
       private final IDADocumentListener documentListener =
           new IDADocumentListener()
           {
            @Override
            public void onPreStore( Managed_document doc )
            {
            }

            @Override
            public void onPreDelete( Managed_document doc )
            {
            }

            @Override
            public void onPostDelete( Managed_document doc )
            {
            }

            @Override
            public void onPostStore( Managed_document doc )
            {
                try
                {
                    // Removed first, so a later store of the same child does not link it a second
                    // time.
                    doc.removeDocumentListener( this );
                    // Uses the role picked in doCreate; a null role means the relation has no
                    // foreign roles.
                    getRelationInfo().storeDocument( doc,
                            parser.getMNDocument(),
                            role,
                            File_line.file_line( "onPostStore" ) );
                }
                catch( Exception e )
                {
                    // Failures go to Assert.debug and are not rethrown.
                    Assert.debug( e );
                }
            }
           };

       /**
        * Only stores its arguments. Subclasses build their UI after this returns.
        */
       public Relation_component_base( ManagedRelationDescription descr, Managed_ui_document parser, String id )
       {
           this.id = id;
           this.relationInfo = descr;
           this.parser = parser;
       }

       public ManagedRelationDescription getRelationInfo()
       {
           return relationInfo;
       }

       public void setRelationInfo( ManagedRelationDescription relationInfo )
       {
           this.relationInfo = relationInfo;
       }

       public Managed_ui_document getParser()
       {
           return parser;
       }

       /**
        * Marks the parent document changed and then transforms it. Returns true only when
        * transform throws nothing; any exception goes to Assert.debug.
        */
       public boolean push()
       {
           boolean result = false;

           parser.getMNDocument().setChanged();

           try
           {
               parser.getMNDocument().transform();
               result = true;
           }
           catch( Exception e )
           {
               Assert.debug( e );
           }

           return result;
       }

       public void setQuery( String query )
       {
       }

       public String getInsertQuery()
       {
           return insertQuery;
       }

       public void setInsertQuery( String query )
       {
           this.insertQuery = query;
       }

       /**
        * The result depends on how many foreign possibilities exist. With none it returns the
        * empty string; with one it returns that one without asking. With more, a modal choice
        * dialog over the enclosing window preselects the first, and cancelling it returns null,
        * which callers treat as abort.
        */
       protected String getForeignRole()
       {
           String possibilities[] = getRelationInfo().getForeignPossibilities();

           if( possibilities.length == 0 )
           {
               return "";
           }
           else
           if( possibilities.length == 1 )
           {
               return possibilities[ 0 ];
           }

           Window w = SwingUtilities.getWindowAncestor( this );

           return ( String ) JOptionPane.showInputDialog(
                   w, "Bitte wählen Sie", "", JOptionPane.PLAIN_MESSAGE, null, possibilities, possibilities[0]);
       }

       /**
        * Persists the parent model. A Managed_exception with PREVENT_SAVE still counts as success,
        * and any other Managed_exception returns false. Exceptions of other types from
        * persist_model propagate.
        */
       protected boolean storeParentIfNecessary()
       throws Managed_exception
       {
           try
           {
               parser.persist_model();
               return true;
           }
           catch( Managed_exception e )
           {
               if ( e.getErrorCode() == Managed_exception.ErrorCode.PREVENT_SAVE )
               {
                   return true;
               }
               else
               {
                   return false;
               }
           }
       }

       /**
        * Creates a related document titled titleSingular and shows its UI. The whole body is
        * guarded, so any exception ends up in Assert.debug and nothing is shown.
        */
       public void doCreate( String titleSingular )
       {
                try
                {
                    String name_singular = titleSingular;

                    role = getForeignRole();

                    // Null means the role choice dialog was cancelled, so nothing is created.
                    if( role == null )
                    {
                        return;
                    }
                    // Empty means the relation offers no foreign roles; createDocument then
                    // receives null.
                    if ( role.length() == 0 )
                    {
                        role = null;
                    }

                    // A non-empty id creates the child at once. Otherwise the parent must persist
                    // first, and a false result stops here.
                    if ( !"".equals( id ) )
                    {
                        child = getRelationInfo().createDocument( name_singular, parser, id, role );
                    }
                    else if ( storeParentIfNecessary() )
                    {
                        child = getRelationInfo().createDocument( name_singular, parser, role );
                    }
                    else
                    {
                        return;
                    }

                    Managed_ui_document td = child.create_ui_document( parser );

                    // A dialog UI blocks here until closed. No document listener is attached on
                    // this path.
                    if ( td.getComponent() instanceof Swing_dialog )
                    {
                        Swing_dialog p = ( Swing_dialog ) td.getComponent();
                        p.setModal( true );
                        p.setVisible( true );
                    }
                    else
                    {
                        // Attached before the view opens, so the child's first store links it to
                        // the parent.
                        child.addDocumentListener( documentListener );

                        IApplicationWindow w = Application.getActiveWindow();

                        // Reuses the active window when it is an IDAWindow. Otherwise a new
                        // IDAWindow is registered with the window manager and shows the page.
                        if ( w instanceof IDAWindow )
                        {
                            Managed_app_view sv = new Managed_app_view( td );

                            w.getPage().showView( sv );
                        }
                        else
                        {
                            IDAWindow appw = new IDAWindow();
                            Application.getWindowManager().add( appw );

                            appw.showPage( new IDAPageDescriptor( td ) );
                        }
                    }
                }
                catch( Exception e )
                {
                    Assert.debug( e );
                }
        }

       public void setLevel( String s )
       {
           level = s;
       }

       /**
        * Builds an id from the row's id attribute. It uses a Managed_document_id when the value is
        * a valid document id, and a String_id otherwise. The Open_action gets the parent as
        * __parent__ and the level when set, and any throwable from it is reported through
        * Error_support.
        */
       protected void doOpen( XML_element item )
       {
           Object id = item.attr_val( "id" );

           try
           {
               id = Managed_document_id.get( id.toString() );
           }
           catch( Invalid_document_id_error e )
           {
               id = new String_id( id.toString() );
           }

           Open_action oa = new Open_action();
           oa.putParameter( "id", id );
           oa.putParameter( "__parent__", parser );

           if ( level != null )
           {
               oa.putParameter( "level", level );
           }

           try
           {
               oa.execute( this );
           }
           catch( Throwable e )
           {
               Error_support.report( e );
           }
       }

       /**
        * Removes references, not the document itself. For across relations both directions go:
        * first the parent's reference, which is persisted, then the target's back reference, which
        * is stored. Otherwise one side only: the parent's reference when there is no foreign name,
        * or the target's back reference under the foreign name, else under the relation by which the
        * row is linked to the parent (one of the level's foreign names), which is stored.
        */
       protected void doDelete( XML_element item )
       {
           // Stays null if the id attribute is not a valid document id. That error leaves through
           // the outer catch.
           Managed_document_id id = null;

           try
           {
               id = Managed_document_id.get( item.attr_val( "id" ) );

               // In both branches other failures go to Assert.debug, so steps already done stay
               // applied. For example, in the across branch a failed load of the target leaves the
               // parent's reference removed and persisted.
               if ( getRelationInfo().isAcross() )
               {
                   try
                   {
                       parser.getMNDocument().remove_reference( id, getRelationInfo().getName() );

                       parser.persist_model();

                       Managed_document doc = Managed_document.load( id );

                       doc.remove_reference( parser.getMNDocument().id(), getRelationInfo().getName() );

                       doc.store( File_line.file_line( "doDelete" ) );
                   }
                   catch( Exception e )
                   {
                       Assert.debug( e );
                   }
               }
               else
               {
                   try
                   {
                       if ( getRelationInfo().getForeignName() == null )
                       {
                           parser.getMNDocument().remove_reference( id, getRelationInfo().getName() );
                       }
                       else
                       {
                           Managed_document doc = Managed_document.load( id );
                           // A false result means nothing was stored under the foreign name. The
                           // relation name is then read from the row's own Reference entry that
                           // points at the parent.
                           if ( !doc.remove_reference( parser.getMNDocument().id(), getRelationInfo().getForeignName() ) )
                           {
                               doc.remove_reference( parser.getMNDocument().id(), item.xpath_text( "References/Reference[@id='" + parser.getMNDocument().getId() + "']/@relation" ) );
                           }

                           doc.store( File_line.file_line( "doDelete" ) );

                           // The parent is persisted only after the target has been stored.
                           parser.persist_model();
                       }
                   }
                       catch( Exception e )
                   {
                       Assert.debug( e );
                   }
               }
           }
           catch( Invalid_document_id_error e )
           {
               // Wrapped unchecked. actionPerformed resets the cursor before letting it through.
               throw new RuntimeException( e );
           }
   }

   /**
    * Passes whether a reference row is currently set as the dialog's openSingleResult flag.
    */
   protected void doInsert()
   {
       doInsert( item != null );
   }

   /**
    * Persists the parent, ignoring a Managed_exception, then shows the modal query dialog built
    * from insertQuery and the relation. The dialog's owner is the enclosing frame, or else the
    * window cast to a dialog, and it is told whether a new action exists. Cancel does nothing.
    * Closing without an id runs the new action if one is set. A chosen id is loaded and linked
    * under the role from getForeignRole, then push runs.
    */
   protected void doInsert( boolean openSingleResult )
   {
       try
       {
           try
           {
               storeParentIfNecessary();
           }
           catch( Managed_exception e )
           {
           }

           Window w = SwingUtilities.getWindowAncestor( this );

           IDAXQueryDialog dlg;

           if ( w instanceof JFrame )
           {
               dlg = new IDAXQueryDialog( ( JFrame ) w, insertQuery, getRelationInfo(), ( new_action != null ) );
           }
           else
           {
               dlg = new IDAXQueryDialog( ( JDialog ) w, insertQuery, getRelationInfo(), ( new_action != null ) );
           }

           Swing.center( dlg );

           dlg.setModal( true );

           dlg.setVisible( true, openSingleResult );

           if ( dlg.isDialogCancelled() )
           { // abgebrochen.
           }
           else if ( dlg.getId() == null )
           {
               if ( new_action != null )
               {
                   try
                   {
                       new_action.execute( this );
                   }
                   catch( Throwable e )
                   {
                       Error_support.report( e );
                   }
               }
           }
           else
           {
               Managed_document m = Managed_document.load( dlg.getId() );

               String r = getForeignRole();

               // A cancelled role choice skips both the link and push. An empty role is stored as
               // null.
               if ( r != null )
               {
                   if ( r.length() == 0 )
                   {
                       r = null;
                   }

                   getRelationInfo().storeDocument( m,
                           parser.getMNDocument(),
                           r,
                           File_line.file_line( "doInsert" ) );
                   push();
               }
           }
       }
       catch( Exception e )
       {
           Assert.debug( e );
       }
   }

   /**
    * The wait cursor covers the whole command on the enclosing window, if there is one. The cursor
    * reset at the end is skipped when an exception escapes, which is why the delete branch resets
    * it before rethrowing.
    */
   @Override
   public void actionPerformed( ActionEvent e )
   {
       String cmd = e.getActionCommand();
       ManagedRelationDescription relationInfo = getRelationInfo();

       Window w = SwingUtilities.getWindowAncestor( this );

       if ( w != null )
       {
           w.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
       }

       if ( e.getActionCommand().equals( CREATE_COMMAND ) )
       {
           // reference_name(0) supplies the title for a plain make command.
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
           try
           {
               doDelete( item );
           }
           catch( RuntimeException ex )
           {
               if ( w != null )
               {
                   w.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
               }
               throw ex;
           }
           // Runs after every delete, even when doDelete logged a failure internally.
           push();
       }
       else
       {
           // For example, make#Offer splits into make and Offer, so doCreate gets Offer. make#a#b
           // has three parts and is ignored, as is any other unknown command.
           String[] m = cmd.split( "#" );

           if ( m[0].equals( Relation_component_base.CREATE_COMMAND ) && ( m.length == 2 ) )
           {
               doCreate( m[ 1 ] );
           }
       }

       // Runs after every command, unknown ones included.
       parser.transform( true );

       if ( w != null )
       {
           w.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
       }
   }

   /**
    * Optional action that doInsert runs when the dialog closes without an id. Whether it is set is
    * also passed to the dialog.
    */
   private Swing_action_base new_action;

   public void new_action( Swing_action_base action )
   {
       new_action = action;
   }

   public Swing_action_base get_new_action()
   {
       return new_action;
   }
}
