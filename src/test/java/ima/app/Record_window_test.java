package ima.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.impl.Application;
import fad.app.impl.dialog.Dialog_answer;
import fad.swingXt.Swing;
import fad.swingXt.Swing_table;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.fuml.elm.Relation_table_node;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import managed_data.File_line;
import managed_data.ImmutableXmlFilePersistentStore;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.IDADialog;
import net.evvemex.ida.gui.IDAXQueryDialog;
import net.evvemex.ida.gui.IDAPageDescriptor;
import net.evvemex.ida.gui.IDAWindow;
import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ida.gui.Relation_field;
import net.evvemex.ida.gui.Relation_table;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A broker's customers (the level "Kunden" of the broker's view, a relation table): New opens the new
 * customer in a window of its own, the stored customers fill the table's rows and a renamed one changes
 * its row (without the broker opened again), a selected row can be opened; on the program as
 * First_start_test starts it, with a display (Xvfb).
 */
public class Record_window_test
{
	@BeforeClass
	public static void start() throws Exception
	{
		First_start_test.start();
	}

	@AfterClass
	public static void stop()
	{
		First_start_test.stop();
	}

	private static Relation_table customers(Managed_ui_document broker_view)
	{
		return relation_table(broker_view, "Kunden");
	}

	private static Relation_table relation_table(Managed_ui_document view, String name)
	{
		view.transform(true);
		return (Relation_table)view.markup_processor().getObject(view.xml_root_element().xpath_elem("//RelationTable[@name = '" + name + "']"));
	}

	@Test
	public void new_customers_of_a_broker_open_in_a_window_and_fill_the_rows() throws Exception
	{
		Managed_document broker = Managed_configuration.config_by_path("evvemex/ima/broker/1.1/config.xml").create();
		broker.assign();
		broker.turn_into(Managed_document.StateType.RICH);
		broker.set("Name", "Makler");
		broker.set("PLZ", "53111");
		broker.set("Ort", "Bonn");
		broker.setChanged(true);
		assertTrue(broker.store(File_line.file_line("Record_window_test")));
		Managed_ui_document broker_view = broker.create_ui_document();

		Relation_table[] shown = new Relation_table[1];
		Managed_document customer = null;
		for ( String name : List.of("Erste", "Zweite") )
		{
			// the relation table's New for a person (the window has no status bar, as IDAWindow makes none)
			SwingUtilities.invokeAndWait(() -> (shown[0] = customers(broker_view)).actionPerformed(new ActionEvent(broker_view, 0, "make#Person")));
			IDAWindow window = last_window();
			assertTrue(window.getComponent().isVisible());
			IView view = window.getPage().getActiveView();
			customer = ((Managed_app_view)view).ui_document().model_document();
			// made with the broker it was made from (not the table's element id)
			assertEquals(List.of(broker.getId()), customer.xpath("/*/References/Reference[@relation = 'Betreuer']/@id").stream().map(n -> n.text()).toList());
			customer.set("Name", name);
			customer.setChanged(true);
			assertTrue(customer.store(File_line.file_line("Record_window_test")));
		}

		// the table shown follows the stores (a new customer, a renamed one) without the broker opened again
		Swing_table table = Swing.components_by_class(shown[0], Swing_table.class).get(0);
		assertEquals(List.of("Erste", "Zweite"), names(table));
		customer.set("Name", "Dritte");
		customer.setChanged(true);
		assertTrue(customer.store(File_line.file_line("Record_window_test")));
		assertEquals(List.of("Dritte", "Erste"), names(table));
		SwingUtilities.invokeAndWait(() -> {
			JButton open = Dialog_answer.button(shown[0], JButton.class, "\u00d6ffnen");
			assertFalse(open.isEnabled());
			table.setRowSelectionInterval(1, 1);
			assertTrue(open.isEnabled());
		});
	}

	/// a relation kept in the record's own references (a fund redeployment's Fonds): a fund made with
	/// the table's New is listed once stored (the table's query is built anew from the references)
	@Test
	public void a_fund_made_on_a_redeployments_level_fonds_is_listed() throws Exception
	{
		Managed_document redeployment = Managed_document.create("evvemex/ima/note/beratung/investment/umschichtung/1.1/config.xml");
		redeployment.turn_into(Managed_document.StateType.RICH);
		Managed_ui_document view = redeployment.create_ui_document();
		Relation_table[] funds = new Relation_table[1];
		SwingUtilities.invokeAndWait(() -> (funds[0] = relation_table(view, "Fonds")).actionPerformed(new ActionEvent(view, 0, "make#Fonds")));
		Managed_document fund = ((Managed_app_view)last_window().getPage().getActiveView()).ui_document().model_document();
		fund.set("Name", "Weltaktien");
		fund.setChanged(true);
		assertTrue(fund.store(File_line.file_line("Record_window_test")));
		assertEquals(List.of("Weltaktien"), names(Swing.components_by_class(funds[0], Swing_table.class).get(0)));
	}

	/// a fund chosen with the level's Einfügen (the chooser's Übernehmen) is listed at once: the choice is a
	/// reference in the record in memory, nothing is stored (the table reads its rows again after its push)
	@Test
	public void a_fund_chosen_on_a_redeployments_level_fonds_is_listed_at_once() throws Exception
	{
		Managed_ui_document view = redeployment_shown_beside_a_fund("Renten Europa");
		Relation_table[] funds = new Relation_table[1];
		// the chooser is modal: the table's command returns once it is closed
		SwingUtilities.invokeLater(() -> (funds[0] = relation_table(view, "Fonds")).actionPerformed(new ActionEvent(view, 0, "insert")));
		take("Renten Europa");
		assertEquals(List.of("Renten Europa"), names(Swing.components_by_class(funds[0], Swing_table.class).get(0)));
	}

	/// the chooser's Übernehmen takes no record while no row is chosen: the chooser stays open (Abbruch closes it)
	@Test
	public void the_choosers_uebernehmen_waits_for_a_row() throws Exception
	{
		Managed_ui_document view = redeployment_shown_beside_a_fund("Renten Asien");
		SwingUtilities.invokeLater(() -> relation_table(view, "Fonds").actionPerformed(new ActionEvent(view, 0, "insert")));
		IDAXQueryDialog shown = shown_chooser();
		SwingUtilities.invokeAndWait(() -> shown.getButton(IDAXQueryDialog.INSERT_COMMAND).doClick());
		assertTrue(shown.isVisible());
		SwingUtilities.invokeAndWait(() -> shown.getButton("cmd_cancel").doClick());
	}

	/// a contract's Sparte chosen with the lens of its view's field Sparte among the classes of the downloaded supplier and
	/// tariff data (held in a store of their own, as IMA_remote_fixture.load keeps them), as "Frage INEX" of the contract
	/// reads it (Contract_ui_node.open_inex_deeplink): the view offered no Sparte, and the chooser listed no class
	@Test
	public void a_contracts_sparte_is_chosen_among_the_downloaded_classes() throws Throwable
	{
		ImmutableXmlFilePersistentStore.expandXml(new java.io.ByteArrayInputStream("<Result><Class id=\"/db/ima/Class/Hausrat.xml\"><Name>Hausrat</Name></Class></Result>".getBytes()),
			Managed_context.getDefaultContext().getGlobalCacheCoordinator().newCacheCoordinator(ImmutableXmlFilePersistentStore.class.getName()));
		Managed_document contract = contract("evvemex/ima/contract/1.1/config.xml", customer("Sparte"));
		Managed_ui_document view = contract.create_ui_document();
		Relation_field[] sparte = new Relation_field[1];
		SwingUtilities.invokeAndWait(() -> {
			new IDAWindow().showPage(new IDAPageDescriptor(view));
			view.transform(true);
			sparte[0] = (Relation_field)view.markup_processor().getObject(view.xml_root_element().xpath_elem("//RelationField[@relation = 'Sparte']"));
		});
		assertNotNull(sparte[0]);
		// its lens
		SwingUtilities.invokeLater(() -> sparte[0].actionPerformed(new ActionEvent(view, 0, "insert")));
		take("Hausrat");
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("/db/ima/Class/Hausrat.xml", contract.relation_first("Sparte").id().absolute_id());
		assertEquals("Hausrat", view.xml_root_element().xpath_text("//RelationField[@relation = 'Sparte']/Value"));
	}

	/** A new redeployment's view shown in a window, with a stored fund of the name to choose on its level Fonds. */
	private static Managed_ui_document redeployment_shown_beside_a_fund(String name) throws Exception
	{
		Managed_document fund = Managed_document.create("evvemex/ima/product/fonds/1.1/config.xml");
		fund.assign();
		fund.turn_into(Managed_document.StateType.RICH);
		fund.set("Name", name);
		fund.setChanged(true);
		assertTrue(fund.store(File_line.file_line("Record_window_test")));
		Managed_document redeployment = Managed_document.create("evvemex/ima/note/beratung/investment/umschichtung/1.1/config.xml");
		redeployment.turn_into(Managed_document.StateType.RICH);
		Managed_ui_document view = redeployment.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
		return view;
	}

	/** The record chooser shown, once it is (it is modal: the command that opened it returns once it is closed). */
	private static IDAXQueryDialog shown_chooser() throws Exception
	{
		IDAXQueryDialog chooser = null;
		for ( int i = 0; i < 200 && chooser == null; i++, Thread.sleep(50) )
			chooser = (IDAXQueryDialog)Stream.of(java.awt.Window.getWindows()).filter(w -> w instanceof IDAXQueryDialog && w.isVisible()).findFirst().orElse(null);
		return chooser;
	}

	/** Übernehmen of the row of the name in the record chooser shown. */
	private static void take(String name) throws Exception
	{
		IDAXQueryDialog shown = shown_chooser();
		SwingUtilities.invokeAndWait(() -> {
			Swing_table table = Swing.components_by_class(shown, Swing_table.class).get(0);
			int column = table.getColumnModel().getColumnIndex("Name");
			int row = IntStream.range(0, table.getRowCount()).filter(i -> name.equals(table.getValueAt(i, column))).findFirst().getAsInt();
			table.setRowSelectionInterval(row, row);
			shown.getButton(IDAXQueryDialog.INSERT_COMMAND).doClick();
		});
	}

	/// Bearbeiten > Hilfe of a record's view: the help overlay names the view, also when transformed
	/// again, and its Schließen closes it
	@Test
	public void the_help_of_a_view_names_the_view_and_closes() throws Exception
	{
		Managed_document broker = Managed_document.create("evvemex/ima/broker/1.1/config.xml");
		broker.turn_into(Managed_document.StateType.RICH);
		Managed_ui_document view = broker.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
		view.transform(true);
		List<IApplicationWindow> before = List.of(Application.getWindowManager().getWindows());
		// the first entry of the view's Bearbeiten (its action list edit-action)
		Action help = view.getActions().stream().filter(a -> "edit-action".equals(a.getValue(Action.ACTION_COMMAND_KEY)))
			.map(a -> ((Swing_action_list)a).get(0)).findFirst().get();
		// the overlay is modal: its action returns once it is closed
		SwingUtilities.invokeLater(() -> help.actionPerformed(new ActionEvent(view.getComponent(), 0, "cmd_show_as_overlay")));
		IApplicationWindow overlay = new_overlay(before);
		Managed_ui_document help_view = ((Managed_app_view)overlay.getPage().getActiveView()).ui_document();
		help_view.transform(true);
		assertTrue(help_view.xml_root_element().serialize(), help_view.xml_root_element().xpath_text("//TextPane").contains("evvemex_ima_broker_1.1_config.xml_dialog"));
		SwingUtilities.invokeAndWait(() -> Dialog_answer.button(help_view.getComponent(), JButton.class, "Schlie\u00dfen").doClick());
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(overlay.getComponent().isVisible());
	}

	/// Develop > IDA Sandbox (cmd_new of its configuration): its window opens without a technical error, and the id
	/// of a stored record typed into its field shows the record as XML once the field is left
	@Test
	public void the_sandbox_shows_the_record_of_the_id_typed() throws Throwable
	{
		Managed_document broker = Managed_document.create("evvemex/ima/broker/1.1/config.xml");
		broker.assign();
		broker.turn_into(Managed_document.StateType.RICH);
		broker.set("Name", "Sandkasten");
		broker.setChanged(true);
		assertTrue(broker.store(File_line.file_line("Record_window_test")));
		List<Throwable> reported = new java.util.ArrayList<>();
		fad.app.error.Error_listener listener = event -> reported.add(event.getThrowable());
		fad.app.error.Error_support.addErrorListener(listener);
		assertTrue(new net.evvemex.ida.gui.action.New_action().execute(new java.util.HashMap<>(java.util.Map.of("config", "evvemex/ima/sandbox/1.1/config.xml"))));
		SwingUtilities.invokeAndWait(() -> {});
		Managed_ui_document view = ((Managed_app_view)last_window().getPage().getActiveView()).ui_document();
		view.transform(true);
		SwingUtilities.invokeAndWait(() -> fad.app.error.Error_support.removeErrorListener(listener));
		assertEquals(List.of(), reported);

		// typed (a press, the text) and left
		javax.swing.JTextField field = (javax.swing.JTextField)view.markup_processor().getObject(view.xml_root_element().xpath_elem("//TextField"));
		SwingUtilities.invokeAndWait(() -> {
			field.dispatchEvent(new java.awt.event.MouseEvent(field, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
			field.setText(broker.id().absolute_id());
			field.dispatchEvent(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_LOST, false, null));
		});
		String shown = "";
		for ( int i = 0; i < 100 && !shown.contains(">Sandkasten</Name>"); i++ )
		{
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {});
			shown = ((fad.swingXt.JEditTextArea)view.markup_processor().getObject(view.xml_root_element().xpath_elem("//XmlView"))).getText();
		}
		assertTrue(shown, shown.contains(">Sandkasten</Name>"));
	}

	/// "Produkt bearbeiten" of a product's view opens the product's editor and does not store the product
	/// (a downloaded one would be stored as a plain copy beside it): it is not the editor's parent record
	@Test
	public void a_product_s_editor_opens_without_storing_the_product() throws Throwable
	{
		Managed_document sparte = Managed_document.create("evvemex/ima/class/1.1/config.xml");
		sparte.turn_into(Managed_document.StateType.RICH);
		sparte.setChanged(true);
		assertTrue(sparte.store(File_line.file_line("Record_window_test")));
		ima.controller.Product product = (ima.controller.Product)Managed_document.create("evvemex/ima/product/1.2/config.xml");
		product.turn_into(Managed_document.StateType.RICH);
		product.set("Name", "Kfz Test");
		product.add_reference("Sparte", sparte.getId());
		product.setChanged(true);
		assertTrue(product.store(File_line.file_line("Record_window_test")));
		Managed_ui_document view = product.create_ui_document();
		JButton[] button = new JButton[1];
		SwingUtilities.invokeAndWait(() -> {
			new IDAWindow().showPage(new IDAPageDescriptor(view));
			button[0] = Dialog_answer.button(view.getComponent(), JButton.class, "Produkt bearbeiten");
		});
		List<Managed_document> stored = new java.util.ArrayList<>();
		managed_data.IDADocumentListener listener = new managed_data.IDADocumentListener()
		{
			@Override
			public void onPostStore(Managed_document document)
			{
				stored.add(document);
			}
		};
		product.addDocumentListener(listener);
		SwingUtilities.invokeLater(() -> button[0].doClick());
		for ( int i = 0; i < 200 && !(editor() instanceof ima.controller.ProductEditor); i++ )
			Thread.sleep(50);
		assertEquals(product.getId(), editor().xpath_val("/ProductEditor/Product"));
		assertEquals(List.of(), stored);
		// (held weakly by the product)
		product.removeDocumentListener(listener);
	}

	/// an eVB opened again from its customer's Verträge while an application of the customer is open in another tab of the
	/// window: its view hangs under the customer's, the view it was opened from, as EvbGetAction reads it (it gives the
	/// number to that view's record when it is an application); the page hung it under the view opened last, the
	/// application, and 'eVB-Nummer abrufen' ended in a NullPointerException
	@Test
	public void a_record_opened_from_a_tab_hangs_under_that_tabs_view() throws Throwable
	{
		Managed_document customer = customer("Krause");
		Managed_document application = contract("evvemex/ima/contract/1.1/config.xml", customer);
		Managed_document evb = contract("evvemex/ima/contract/evb/2/config.xml", customer);
		Managed_ui_document customer_view = customer.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(customer_view)));
		IDAWindow window = last_window();
		IView customer_tab = window.getPage().getActiveView();
		open(window, application);
		// the customer's tab chosen again, as the tab bar's link runs it
		assertEquals(true, tab_link(window, "cmd_show_view", customer_tab));
		open(window, evb);
		assertSame(customer_view, ((Managed_app_view)window.getPage().getActiveView()).ui_document().getParent());
	}

	/// a window's first tab, a view without parent as a start page's (Suche), closed with its ×, then its last: the one
	/// left is shown (it was given the first view's missing parent, and the close ended in a NullPointerException)
	@Test
	public void closing_the_first_tab_and_then_the_last_shows_the_one_between() throws Throwable
	{
		Managed_document customer = customer("Lorenz");
		Managed_document application = contract("evvemex/ima/contract/1.1/config.xml", customer);
		Managed_document evb = contract("evvemex/ima/contract/evb/2/config.xml", customer);
		Managed_ui_document customer_view = customer.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(customer_view)));
		IDAWindow window = last_window();
		IView first = window.getPage().getActiveView();
		open(window, application);
		open(window, evb);
		for ( IView tab : List.of(first, window.getPage().getActiveView()) )
			assertEquals(true, tab_link(window, "cmd_close_view", tab));
		assertSame(application, ((Managed_app_view)window.getPage().getActiveView()).ui_document().model_document());
	}

	/// the side button Löschen of a person's level Notizen takes the selected note off the level for good: the note's
	/// back reference removed is stored (only the person was)
	@Test
	public void a_note_deleted_on_a_persons_level_is_gone() throws Throwable
	{
		Managed_document customer = customer("Notiz");
		// a note of the customer, made as a contract of the customer is (a note has no Status)
		contract("evvemex/ima/note/1.1/config.xml", customer);
		Managed_ui_document view = customer.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
		Relation_table notes = relation_table(view, "Notizen");
		Swing_table table = Swing.components_by_class(notes, Swing_table.class).get(0);
		assertEquals(1, names(table).size());
		delete_first_row(notes, table);
		assertEquals(0, names(table).size());
	}

	/// the side button Löschen of a contract's level Archiv takes off a printout too, linked to the contract as Source
	/// (the level lists those linked as Objekt or Source): its back reference under Source is removed
	@Test
	public void a_printout_deleted_on_a_contracts_archive_is_gone() throws Throwable
	{
		printout_deleted_on_archive(contract("evvemex/ima/contract/1.1/config.xml", customer("Archiv")), "Source");
	}

	/// the side button Löschen of a person's level Archiv takes off the person's own printout (linked Source first,
	/// Kunde second, both to the person): its back reference under Kunde, by which the level lists it, is removed
	@Test
	public void a_persons_own_printout_deleted_on_its_archive_is_gone() throws Throwable
	{
		printout_deleted_on_archive(customer("Drucken"), "Source", "Kunde");
	}

	/// a damage's level Archiv lists its printout, linked to the damage as Source (as a contract's does), and its Löschen
	/// takes it off
	@Test
	public void a_damages_printout_is_listed_on_its_archive() throws Throwable
	{
		printout_deleted_on_archive(contract("evvemex/ima/damage/1.1/config.xml", customer("Schaden")), "Source");
	}

	/// a relation table without query (a redeployment's Fonds) of a relation that two foreign names may keep: the query
	/// Relation_table_node builds lists the records of both, a contract (Kunde) and an asset (Eigentuemer)
	@Test
	public void a_relation_table_lists_the_records_of_each_foreign_name() throws Throwable
	{
		Managed_document redeployment = Managed_document.create("evvemex/ima/note/beratung/investment/umschichtung/1.1/config.xml");
		redeployment.turn_into(Managed_document.StateType.RICH);
		contract("evvemex/ima/contract/1.1/config.xml", redeployment);
		Managed_document asset = Managed_document.create("evvemex/ima/asset/1.1/config.xml");
		asset.turn_into(Managed_document.StateType.RICH);
		asset.add_reference("Eigentuemer", redeployment.getId());
		asset.setChanged(true);
		assertTrue(asset.store(File_line.file_line("Record_window_test")));
		Managed_ui_document view = redeployment.create_ui_document();
		Relation_table funds = relation_table(view, "Fonds");
		funds.setRelationInfo(new ManagedRelationDescription("Fonds", "Kunde", false, false,
			ManagedRelationDescription.DeleteState.NULLIFY, "Kunde", "Eigentuemer"));
		Relation_table_node node = (Relation_table_node)view.markup_processor().node(view.xml_root_element().xpath_elem("//RelationTable[@name = 'Fonds']"));
		assertEquals(2, node.getQueryData(funds).xpath("/*/*").size());
	}

	/** A printout linked to the record under each relation is listed on the record's level Archiv, and gone after one
	 *  Löschen there. */
	private static void printout_deleted_on_archive(Managed_document record, String... relations) throws Throwable
	{
		printout(record, relations);
		Managed_ui_document view = record.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
		Relation_table archive = relation_table(view, "Archiv");
		Swing_table table = Swing.components_by_class(archive, Swing_table.class).get(0);
		assertEquals(List.of("Ausdruck"), names(table));
		delete_first_row(archive, table);
		assertEquals(0, names(table).size());
	}

	/** The first row of the relation's table selected, its side button Löschen clicked. */
	private static void delete_first_row(Relation_table relation, Swing_table table) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			Dialog_answer.button(relation, JButton.class, "L\u00f6schen").doClick();
		});
	}

	/** A stored document "Ausdruck" linked to the record under each relation, as IMA_printing links a printout. */
	private static void printout(Managed_document record, String... relations) throws Exception
	{
		Managed_document printout = Managed_document.create("evvemex/ima/document/1.1/config.xml");
		printout.turn_into(Managed_document.StateType.RICH);
		printout.set("Name", "Ausdruck");
		for ( String relation : relations )
			printout.add_reference(relation, record.getId());
		printout.setChanged(true);
		assertTrue(printout.store(File_line.file_line("Record_window_test")));
	}

	/// the side button Löschen of the current broker's level Kunden takes a person and a company off it for good: the
	/// customers' checks give the current broker to a new customer only, not again to one whose Betreuer was removed
	@Test
	public void customers_deleted_on_the_current_brokers_level_kunden_are_gone() throws Throwable
	{
		ima.controller.Broker broker = (ima.controller.Broker)Managed_document.create("evvemex/ima/broker/1.1/config.xml");
		broker.assign();
		broker.turn_into(Managed_document.StateType.RICH);
		broker.set("Name", "Makler Kunden");
		broker.setChanged(true);
		assertTrue(broker.store(File_line.file_line("Record_window_test")));
		ima.controller.Preferences.app_preferences().current_broker(broker);
		customer("Kundin");
		Managed_document company = Managed_document.create("evvemex/ima/company/1.1/config.xml");
		company.turn_into(Managed_document.StateType.RICH);
		company.set("Name", "Kunden AG");
		company.setChanged(true);
		assertTrue(company.store(File_line.file_line("Record_window_test")));
		Managed_ui_document view = broker.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
		Relation_table customers = customers(view);
		Swing_table table = Swing.components_by_class(customers, Swing_table.class).get(0);
		assertEquals(List.of("Kunden AG", "Kundin"), names(table));
		for ( int left : List.of(1, 0) )
		{
			delete_first_row(customers, table);
			assertEquals(left, names(table).size());
		}
	}

	/// the value typed last into a field of a new person, a new company, a transfer (the person's link
	/// Bestandsübertragung), a note, follow-up, asset and the other records of a customer's levels, a damage, broker,
	/// supplier, product and fund, and a product's editor whose working copy (a product as it is stored) has no element
	/// for the field, is in the record at once, as a click on a button of the view pushes no field left by it: their
	/// checks build the elements their views' fields are bound to
	@Test
	public void a_value_typed_into_a_new_records_view_is_in_the_record_at_once() throws Throwable
	{
		Managed_document customer = customer("\u00dcbertrag");
		typed(new net.evvemex.ida.gui.action.New_action(), Map.<Object, Object>of("config", "evvemex/ima/person/1.2/config.xml"), "/Person/Titel", "/Person/Handy");
		typed(new net.evvemex.ida.gui.action.New_action(), Map.<Object, Object>of("config", "evvemex/ima/company/1.1/config.xml"), "/Company/PLZ", "/Company/Email");
		typed(new net.evvemex.ima.New_transfer_action(), Map.<Object, Object>of("relation", "Vertraege", "parent", customer.getId()), "/Contract/VSNR", "/Contract/Zahlungsweise");
		for ( String kind : List.of("note/1.1 /Memo/Datum", "note/beratung/sparte/1.1 /Note/Comment", "note/beratung/remote/1 /Note/Source",
			"note/beratung/scoring/1.1 /Note/Vermoegen", "note/beratung/investment/umschichtung/1.1 /Note/Email", "followup/1.2 /FollowUp/Comment",
			"asset/1.1 /Asset/Wert", "activity/1 /Activity/Count", "document/1.1 /Document/Comment", "letter/1.1 /Letter/Inhalt",
			"mail/outgoing/1.1 /Mail/Subject", "template/mail/1.1 /Template/Subject", "transfer/depot/1.1 /Transfer/Comment") )
			typed(new net.evvemex.ida.gui.action.New_action(), Map.<Object, Object>of("config", "evvemex/ima/" + kind.split(" ")[0] + "/config.xml", "parent", customer.getId()), kind.split(" ")[1]);
		for ( String kind : new String[] { "damage/1.1 /Damage/Comment", "broker/1.1 /Broker/Internet", "supplier/1.1 /Supplier/Internet",
			"product/1.2 /Product/To", "product/fonds/1.1 /Product/Kurs" } )
			typed(new net.evvemex.ida.gui.action.New_action(), Map.<Object, Object>of("config", "evvemex/ima/" + kind.split(" ")[0] + "/config.xml"), kind.split(" ")[1]);
		typed(new net.evvemex.ida.gui.action.New_action(), Map.<Object, Object>of("editor", ixrerix.Xml.load("<ProductEditor config=\"evvemex/ima/product/editor/1.1/config.xml\">"
			+ "<Product>/db/ima/Product/P.xml</Product><Temp><Product><Name>P</Name></Product></Temp></ProductEditor>", ixrerix.Xml.DocumentType.JAXP_TREE).getRootElement()), "/ProductEditor/Temp/Product/To");
	}

	/// Datei > Beenden (Ctrl+Q) of the window of a new person, Vorname and Name typed and left open: the window is closed
	/// (its page's close persists the record), as the main window's Beenden closes it before the program; the person was lost
	@Test
	public void beenden_keeps_a_person_typed_and_left_open() throws Throwable
	{
		typed(new net.evvemex.ida.gui.action.New_action(), Map.<Object, Object>of("config", "evvemex/ima/person/1.2/config.xml"), "/Person/Vorname", "/Person/Name");
		IDAWindow window = last_window();
		Managed_document person = editor();
		javax.swing.JMenuItem beenden = (javax.swing.JMenuItem)Stream.of(((javax.swing.JFrame)window.getComponent()).getJMenuBar().getMenu(0).getMenuComponents())
			.filter(item -> item instanceof javax.swing.JMenuItem i && "Beenden".equals(i.getText())).findFirst().get();
		// the Application's bare close (cmd_exit) would end this JVM
		assertNotEquals("cmd_exit", ((fad.swingXt.action.Swing_action)beenden.getAction()).getDoCommand());
		SwingUtilities.invokeAndWait(beenden::doClick);
		assertFalse(window.getComponent().isDisplayable());
		assertEquals("Wert /Person/Name", person.id().persistent_store().load(person.id(), null, Managed_document.StateType.RICH).get("Name"));
	}

	/// Drucken of a new person with a Vorname and no Name: the print in the background fails as the record is
	/// incomplete, and the program's view of that shows (nothing was shown)
	@Test
	public void drucken_of_a_person_without_name_shows_it_incomplete() throws Throwable
	{
		Managed_document person = Managed_document.create("evvemex/ima/person/1.2/config.xml");
		person.turn_into(Managed_document.StateType.RICH);
		person.set("Vorname", "Vera");
		Managed_ui_document view = person.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
		view.transform(true);
		SwingUtilities.invokeLater(() -> Dialog_answer.button(view.getComponent(), JButton.class, "Drucken").doClick());
		javax.swing.JEditorPane[] shown = new javax.swing.JEditorPane[1];
		for ( int i = 0; i < 200 && shown[0] == null; i++, Thread.sleep(50) )
			SwingUtilities.invokeAndWait(() -> Stream.of(java.awt.Window.getWindows()).filter(w -> w instanceof javax.swing.JDialog && w.isShowing())
				.flatMap(w -> Swing.components_by_class((javax.swing.JDialog)w, javax.swing.JEditorPane.class).stream())
				.filter(p -> p.getText().contains("Dokument unvollst")).findFirst().ifPresent(p -> shown[0] = p));
		assertNotNull("Dokument unvollst\u00e4ndig shown", shown[0]);
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown[0]).dispose());
	}

	/// "Senden" of a new bulk mail (Post > Serienmails > "Neue Serienmail") while no mail server answers (none is set
	/// here): its view closes, its mail stays in the outbox and the bulk mail is kept (its close stored it only once
	/// a mail was sent)
	@Test
	public void a_bulk_mail_sent_while_no_mail_server_answers_is_kept() throws Throwable
	{
		assertTrue(new net.evvemex.ida.gui.action.New_action().execute(new HashMap<>(Map.of("config", "evvemex/ima/mail/bulk/1.1/config.xml"))));
		Managed_document bulk = editor();
		IDAWindow window = last_window();
		// (after the start's clearing of mails left transient, IMA_app_advisor.start_clear_bulk_mails)
		net.evvemex.ima.IMA_app_advisor advisor = Application.app_advisor();
		for ( int i = 0; i < 400 && !advisor.ui_init_finished(); i++ )
			Thread.sleep(50);
		advisor.initialisation_executor_service().submit(() -> {}).get();
		Application.single_executor_service().submit(() -> {}).get();
		// a mail of its level Mails, as its Neu makes it, with an address typed into its field An
		Managed_document mail = bulk.relation_info("Mails").createDocument("Mail", ((Managed_app_view)window.getPage().getActiveView()).ui_document(), "Bulk");
		mail.transform(true);
		mail.xpath_elem("/Mail/Receiver[@custom = 'true'][1]").setText("anna@example.org");
		mail.setChanged(true);
		assertTrue(mail.store(File_line.file_line("Record_window_test")));
		SwingUtilities.invokeAndWait(() -> {
			JComponent source = window.getPage().getActiveView().getComponent();
			try { assertTrue(Action_dispatcher.getInstance().execute("cmd_send_selected_mails", new HashMap<>(Map.of("__window_source__", SwingUtilities.getWindowAncestor(source))), source)); }
			catch ( Throwable e ) { throw new AssertionError(e); }
		});
		for ( int i = 0; i < 200 && window.getComponent().isDisplayable(); i++ )
			Thread.sleep(50);
		assertEquals("outbox", mail.id().persistent_store().load(mail.id(), null, Managed_document.StateType.RICH).get("State"));
		assertNotNull(bulk.id().persistent_store().load(bulk.id(), null, Managed_document.StateType.RICH));
	}

	/// the value typed last into the Bemerkung of a contract of each kind, made as Create_action makes it (with the
	/// elements of its parameters alone) and stored, is in the record at once: the kinds' checks build the elements
	/// their views' fields are bound to
	@Test
	public void a_value_typed_into_a_stored_contracts_view_is_in_the_record_at_once() throws Throwable
	{
		for ( String kind : List.of("1.1", "buendel/1.1", "depot/1.1", "evb/2", "remote/1", "web/1") )
		{
			Managed_document contract = new net.evvemex.ida.gui.action.Create_action()
			{
				Managed_document run() throws Exception
				{
					putParameters(Map.of("config", "evvemex/ima/contract/" + kind + "/config.xml"));
					return create((Managed_document)null);
				}
			}.run();
			contract.setChanged(true);
			assertTrue(contract.store(File_line.file_line("Record_window_test")));
			Managed_ui_document view = contract.create_ui_document();
			SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
			typed(view, "/Contract/Comment");
		}
	}

	/// the Ja of a contract's field Maklervertrag (its view's yes/no panel) is in the record, and the contract's popup
	/// then offers "Maklervertrag drucken" (Contract_ui_node: contracts of one customer whose Maklervertrag is yes)
	@Test
	public void a_contract_set_to_maklervertrag_ja_on_its_view_is_offered_its_printing() throws Throwable
	{
		Managed_document contract = contract("evvemex/ima/contract/1.1/config.xml", customer("Maklervertrag"));
		Managed_ui_document view = contract.create_ui_document();
		SwingUtilities.invokeAndWait(() -> new IDAWindow().showPage(new IDAPageDescriptor(view)));
		fad.swingXt.IDAYesNoPanel field = bound(view, fad.swingXt.IDAYesNoPanel.class, "/Contract/Maklervertrag");
		SwingUtilities.invokeAndWait(() -> Dialog_answer.button(field, javax.swing.JRadioButton.class, "Ja").doClick());
		assertEquals("yes", contract.xpath_val("/Contract/Maklervertrag"));
		net.evvemex.ima.gui.node.Contract_ui_node node = new net.evvemex.ima.gui.node.Contract_ui_node((ima.controller.Contract)contract);
		node.setProcessingNodes(List.of(node));
		assertTrue(Stream.of(node.actions_for_popup()).anyMatch(a -> "Maklervertrag drucken".equals(a.getName())));
	}

	/** The action's new record, its view open: the text set into the field bound to each path is in the record. */
	private static void typed(net.evvemex.ida.gui.action.New_action action, Map<Object, Object> parameters, String... paths) throws Throwable
	{
		assertTrue(action.execute(new HashMap<>(parameters)));
		SwingUtilities.invokeAndWait(() -> {});
		typed(((Managed_app_view)last_window().getPage().getActiveView()).ui_document(), paths);
	}

	/** The text set into the field of the open view bound to each path is in the record. */
	private static void typed(Managed_ui_document view, String... paths) throws Throwable
	{
		for ( String path : paths )
		{
			javax.swing.JTextField field = bound(view, javax.swing.JTextField.class, path);
			SwingUtilities.invokeAndWait(() -> field.setText("Wert " + path));
			assertEquals("Wert " + path, view.model_document().xpath_val(path));
		}
	}

	/// the field of the open view bound to the path: the view is built and bound after the window opens, and again once
	/// the new record is checked, so the field whose binding stays the same for half a second
	private static <T extends JComponent> T bound(Managed_ui_document view, Class<T> type, String path) throws Throwable
	{
		fad.swingXt.binding.xml.Abstract_binding[] field = new fad.swingXt.binding.xml.Abstract_binding[1];
		for ( int i = 0, same = 0; i < 100 && same < 10; i++ )
		{
			Object before = field[0];
			SwingUtilities.invokeAndWait(() -> field[0] = Swing.components_by_class(view.getComponent(), type).stream()
				.map(fad.swingXt.binding.BindingUtils::getBinding).filter(b -> b instanceof fad.swingXt.binding.xml.Abstract_binding a && path.equals(a.getPath()))
				.map(fad.swingXt.binding.xml.Abstract_binding.class::cast).findFirst().orElse(null));
			same = field[0] != null && field[0] == before ? same + 1 : 0;
			Thread.sleep(50);
		}
		return type.cast(field[0].getComponent());
	}

	/** A stored person of the name. */
	private static Managed_document customer(String name) throws Exception
	{
		Managed_document customer = Managed_document.create("evvemex/ima/person/1.2/config.xml");
		customer.turn_into(Managed_document.StateType.RICH);
		customer.set("Name", name);
		customer.setChanged(true);
		assertTrue(customer.store(File_line.file_line("Record_window_test")));
		return customer;
	}

	private static Managed_document contract(String config, Managed_document customer) throws Exception
	{
		Managed_document contract = Managed_document.create(config);
		contract.turn_into(Managed_document.StateType.RICH);
		contract.set("Status", "antrag");
		contract.add_reference("Kunde", customer.getId());
		contract.setChanged(true);
		assertTrue(contract.store(File_line.file_line("Record_window_test")));
		return contract;
	}

	/** cmd_open of the record from the window's view shown, as a double click on a row of its level runs it. */
	private static void open(IDAWindow window, Managed_document record) throws Throwable
	{
		JComponent source = window.getPage().getActiveView().getComponent();
		assertTrue(Action_dispatcher.getInstance().execute("cmd_open", new HashMap<>(Map.of("id", record.getId())), source));
		SwingUtilities.invokeAndWait(() -> {});
		assertSame(record, ((Managed_app_view)window.getPage().getActiveView()).ui_document().model_document());
	}

	/** The record of the active view of the record window opened last. */
	private static Managed_document editor() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {});
		return ((Managed_app_view)last_window().getPage().getActiveView()).ui_document().model_document();
	}

	/**
	 * A link of the window's tab bar (command with the tab's view_id) as the link runs it: on the event thread (laid out
	 * on another, the page waited for the lock of an HTML view the event thread was filling, which waited for the page's
	 * tree lock); answers the command's result, or what it threw.
	 */
	private static Object tab_link(IDAWindow window, String command, IView tab) throws Exception
	{
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = Action_dispatcher.getInstance().execute(command, new HashMap<>(Map.of("view_id", tab.getId())), window.getPage().getActiveView().getComponent()); }
			catch ( Throwable e ) { result[0] = e; }
		});
		return result[0];
	}

	/** The record window opened last (the main window may still open meanwhile). */
	private static IDAWindow last_window()
	{
		List<IApplicationWindow> windows = List.of(Application.getWindowManager().getWindows());
		return (IDAWindow)windows.stream().filter(IDAWindow.class::isInstance).reduce((a, b) -> b).get();
	}

	/** The overlay opened since before (the main window may still open meanwhile). */
	private static IApplicationWindow new_overlay(List<IApplicationWindow> before) throws Exception
	{
		for ( int i = 0; i < 200; i++ )
		{
			SwingUtilities.invokeAndWait(() -> {});
			for ( IApplicationWindow window : Application.getWindowManager().getWindows() )
				if ( !before.contains(window) && window instanceof IDADialog && window.getPage() != null && window.getPage().getActiveView() != null )
					return window;
			Thread.sleep(50);
		}
		throw new AssertionError("no overlay");
	}

	/** The names of the table's rows, sorted, once the events of the stores are handled. */
	private static List<String> names(Swing_table table) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
		return IntStream.range(0, table.getRowCount()).mapToObj(i -> String.valueOf(table.getValueAt(i, 0))).sorted().toList();
	}
}
