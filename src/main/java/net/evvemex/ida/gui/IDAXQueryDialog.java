/*
 * Builds a dialog that lets the user pick one record from a table filled by running the given
 * query on the database's persistent store. It adds the records from file-backed stores of the
 * relation's references, and it limits rows to records with a non-empty id and, if references
 * exist, a matching configuration path. Columns come from the children of the first result record.
 * Insert stores the chosen model row and hides the dialog, after which getId returns that row's id
 * attribute; create clears the choice and cancel sets the cancelled flag. setVisible(value,
 * silent) can show a notice instead of the table when nothing is available. Column state is saved
 * in a memento keyed by a hash of the column identifiers.
 */
package net.evvemex.ida.gui;

import fad.app.impl.Application;
import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_dialog;
import fad.lang.Types;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_filter_field;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_table;
import fad.swingXt.action.GapActionListMember;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.binding.data.DOMTabularDataModel;
import fad.swingXt.binding.data.Data_model_to_table_model_adapter;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.dialog.ButtonAreaDialog;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.Money;
import fad.util.StringUtil;
import fad.xml.db.IDADatabase;

import fusion.lang.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import managed_data.Fetch_request_iterator_base;
import managed_data.ImmutableXmlFilePersistentStore;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_context;
import managed_data.Managed_fetch_request;
import managed_data.Persistent_store;
import managed_data.Query_persistent_store;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * X-query dialog. It evaluates the model definition available via <code>ManagedRelationDescription</code>.
 *
 * @see ManagedRelationDescription
 */
public class IDAXQueryDialog extends ButtonAreaDialog implements ActionListener
{

  private final Swing_table table = new Swing_table();
  public final static String INSERT_COMMAND = "insert";
  public final static String CREATE_COMMAND = "create";

  private DOMTabularDataModel model;
  private final ManagedRelationDescription info;

  private Swing_filter_field searchField;

  /**
   * Model row index of the record chosen with insert; -1 means no choice, and getId then returns
   * null.
   */
  private int selected = -1;
  private final String query;
  private boolean allow_create = false;

  private final static HashMap<String, Class> types;

  static
  {
    types = new HashMap<String, Class>();
    types.put( "integer", Integer.class );
    types.put( "text", String.class );
    types.put( "label", String.class );
    types.put( "date", Date.class );
    types.put( "text", String.class );
    types.put( "money", Money.class );

  }

  public IDAXQueryDialog( JDialog parent, String query, ManagedRelationDescription info, boolean allow_create )
  {
    super( parent );
    this.info = info;
    this.query = query;
    this.allow_create = allow_create;
    // init runs after the fields are assigned because it reads query, info and allow_create.
    init();
  }

  public IDAXQueryDialog( JFrame parent, String query, ManagedRelationDescription info, boolean allow_create )
  {
    super( parent );
    this.info = info;
    this.query = query;
    this.allow_create = allow_create;
    init();
  }

  private void init()
  {
    setTitle( "Datensatz zuordnen" );
    setMessage( "Geben Sie im Suchfeld ein, nach welchen Informationen Sie suchen möchten und wählen Sie einen gewünschten Datensatz aus." );

    Swing_panel content_panel = new Swing_panel( new BorderLayout() );
    content_panel.add( new JScrollPane( table ) );

    searchField = new Swing_filter_field();
    // Typing in the search field filters this table; auto-commit applies each change without a
    // separate confirm.
    searchField.setFilterable( table );
    searchField.setAutoCommitOnChangeEnabled( true );

    content_panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
    content_panel.add( createSearchBar(), BorderLayout.NORTH );

    setContentPane( content_panel );

    addFiller();
    addButton( "cmd_cancel", "Abbruch", false );

    // The create button exists only when allow_create is set, so CREATE_COMMAND cannot arrive
    // otherwise.
    if ( allow_create ) {
      addGap();
      addButton( CREATE_COMMAND, "Neuen Datensatz anlegen", false );
    }

    addGap();
    addButton( INSERT_COMMAND, "Übernehmen", true );

    // Stays disabled until the selection listener sees a selected row.
    getButton( INSERT_COMMAND ).setEnabled( false );
    // A double-click on a row sends INSERT_COMMAND to actionPerformed, just like the button.
    table.setDoubleClickActionCommand( INSERT_COMMAND );

    addActionListener( this );
    table.addActionListener( this );

    // Any exception while loading is handed to Assert.debug and not rethrown, so the dialog is
    // still built without this model on the table.
    try
    {

      Query_persistent_store db = IDADatabase.instance().getPersistentStore();

      Object o = null;
      XmlDocument doc = db.queryDocument( query );
      // the records of the relation's entities held in the fixtures' own stores (the classes of the
      // downloaded supplier and tariff data), which the query does not reach
      String fixtures = "";
      // For each reference name, every ImmutableXmlFilePersistentStore registered for it
      // contributes each record's XML, with the leading XML declaration cut off so the pieces can
      // sit inside one root element.
      for ( int i = 0; getRelationInfo() != null && i < getRelationInfo().reference_count(); i++ )
        for ( Persistent_store store : Managed_context.getDefaultContext().getPersistentStores( getRelationInfo().reference_name( i ) ) )
          if ( store instanceof ImmutableXmlFilePersistentStore )
            for ( Fetch_request_iterator_base<?> it = store.iterator( new Managed_fetch_request.ManagedIdFetchRequest( getRelationInfo().reference_name( i ) ) ); it.hasNext(); )
              fixtures += store.xml_string( it.next().toString() ).replaceFirst( "^<\\?xml[^>]*\\?>", "" );
      // If any fixture was found, the document is rebuilt as one root r holding the query's
      // top-level children followed by the fixture records; for example, two query records and one
      // fixture give three children under r.
      if ( !fixtures.isEmpty() )
        doc = Xml.load( "<r>" + doc.getRootElement().child_elements().stream().map( e -> e.serialize( false, false ) ).collect( java.util.stream.Collectors.joining() ) + fixtures + "</r>", Xml.DocumentType.TINY_TREE );

      this.model = new DOMTabularDataModel();

      // Selects the child elements of the first record; each becomes one column, so the first
      // record decides the column set.
      List l = doc.xpath( "/*/*[position()=1]/*" );

      // Collects the reference configuration paths as a string of the form |path1|path2, used in
      // the row filter below.
      String groups = "";

      if ( getRelationInfo() != null ) {
        for ( int i = 0; i < getRelationInfo().reference_count(); i++ ) {

          String name = getRelationInfo().reference_name( i );
          groups += "|" + getRelationInfo().configuration_path( name );

        }
      }

      for ( int i = 0; i < l.size(); i++ )
      {
        XML_element x = (XML_element) l.get( i );

        String type = Strings.nullToEmpty( x.attr_val( "type" ) );
        String name = x.getLocalName();
        String caption = Strings.nullToEmpty( x.attr_val( "caption" ) );


        // A missing type attribute is passed on as an empty string.
        Meta_data field = Types.decodeMetaData( type );

        field.setName( name );
        // The caption falls back to the element name, so a child named amount with no caption
        // shows the header amount.
        field.setCaption( caption.isEmpty() ? name : caption );
        field.setPath( name );
        // Every field is read-only because the dialog only selects records and never edits them.
        field.setReadOnly( true );
        ;

        this.model.addField( field );
      }

      this.model.setSource( doc );

      // Rows need a non-empty id. With references, their config attribute, where they have one
      // (the downloaded fixtures have none), must also equal one of the joined paths. For example,
      // paths /a and /b give '|/a|/b', which keeps config '/a' and '/b' only.
      if ( groups != "" )
        this.model.setRowXPath( "/*/*[@id!='' and (string(@config)='' or contains('" + groups + "|',concat('|',@config,'|')))]" );
      else
        this.model.setRowXPath( "/*/*[@id!='']" );

      // Sets the model before the selection listener is registered, as the existing note in the
      // listener requires.
      this.table.setModel( new Data_model_to_table_model_adapter( this.model ) );


    } catch ( Exception e1 )
    {
      Assert.debug( e1 );
    }

    table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
    {
      @Override
      public void valueChanged( ListSelectionEvent e ) {
        // Insert is enabled only while a row is selected. Registered once the model is set,
        // because the table then takes the data model's selection model.
        getButton( INSERT_COMMAND ).setEnabled( table.getSelectedRow() > -1 );
      }
    } );

    // Called after the model is set so that the column identifiers it hashes already exist.
    setMemento( table );
    setSize( new Swing_dimension( 550, 450 ) );
    Swing.center( this );
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {

    String action = e.getActionCommand();

    // The view row is converted to a model row because filtering can reorder or hide rows, while
    // getId indexes the model.
    if ( e.getActionCommand().equals( INSERT_COMMAND ) )
    {
      selected = table.convertRowIndexToModel( table.getSelectedRow() );
      setVisible( false );
    } else if ( action.equals( "cmd_cancel" ) )
    {
      // Cancel sets the flag and leaves selected as it was.
      setDialogCancelled( true );
      setVisible( false );
    } else if ( action.equals( CREATE_COMMAND ) )
    {
      // Create resets the choice so getId returns null, and it does not set the cancelled flag.
      selected = -1;
      setVisible( false );
    }

  }

  public void setVisible( boolean value, boolean silent )
  {

    // The notice replaces the dialog only when not silent, when showing, when the table has no
    // rows and when there is exactly one reference; with two references an empty dialog is shown
    // instead.
    if ( !silent && value && table.getModel().getRowCount() == 0 && getRelationInfo() != null && getRelationInfo().reference_count() == 1 )
    {

      Component parent = getParent();

      String msg = "Es stehen keine Datensätze zur Verfügung.\n Sie sollten einen neuen Datensatz anlegen.";

      Message_dialog dlg = new Message_dialog( Application.getActiveWindow() );
      dlg.setMessage( new Message( msg, LogUtils.INFO_INT ) );

      Swing_action_list actions = new Swing_action_list();

      actions.addGlue();
      actions.add( new Swing_action( "cmd_cancel", "Abbrechen" ) );
      actions.add( new GapActionListMember( 5 ) );
      actions.add( new Swing_action( "cmd_ok", "Neuen Datensatz anlegen" ) );
      dlg.getAlertMessagePage().actions_for_button_bar( actions );

      dlg.show();

      // The dialog itself stays hidden here, and its cancelled flag mirrors the notice, so
      // choosing the create button leaves it not cancelled while getId still returns null if
      // selected is at its initial -1.
      setDialogCancelled( dlg.isDialogCancelled() );

    } else
    {
      super.setVisible( value );
    }
  }

  /**
   * Dialogs with the same column identifiers in the same order share one stored table state; the
   * child memento is created on first use.
   */
  private void setMemento( Swing_table table )
  {

    Memento memento = Application.getInstance().getMemento();

    StringBuffer buf = new StringBuffer();
    for ( int i = 0; i < table.getColumnModel().getColumnCount(); i++ )
    {
      TableColumn c = table.getColumnModel().getColumn( i );

      buf.append( c.getIdentifier() );
      buf.append( ";" );
    }

    // The identifiers joined with semicolons, for example id;name;, are hashed to form the child
    // id.
    String hash = StringUtil.md5Decode( buf.toString().getBytes() );

    Memento table_memento = memento.getChildById( "table", hash );

    if ( table_memento == null )
      table_memento = memento.createChild( "table", hash );

    table.setMemento( table_memento );
  }

  public ManagedRelationDescription getRelationInfo()
  {
    return info;
  }

  public String getId()
  {
    // Reads the id attribute of the model row stored by insert.
    if ( selected >= 0 )
      return ( (XML_element) model.getRowNode( selected ) ).attr_val( "id" );

    return null;
  }

  /**
   * Puts the search field between 5-pixel struts, then an 8-pixel gap, the left-aligned label held
   * by glue and a final 5-pixel gap.
   */
  private JPanel createSearchBar()
  {

    JPanel panel = new Swing_panel();
    panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ) );
    panel.add( Box.createHorizontalStrut( 5 ) );
    panel.add( searchField );
    panel.add( Box.createHorizontalStrut( 5 ) );

    JPanel bar = new Swing_panel();
    bar.setLayout( new BoxLayout( bar, BoxLayout.Y_AXIS ) );

    bar.add( panel );
    bar.add( Box.createVerticalStrut( 8 ) );

    Box row = new Box( BoxLayout.X_AXIS );
    JLabel header = new JLabel( "Verfügbare Datensätze:" );

    row.add( header );
    row.add( Box.createHorizontalGlue() );
    bar.add( row );
    bar.setOpaque( false );
    bar.add( Box.createVerticalStrut( 5 ) );
    return bar;
  }

}
