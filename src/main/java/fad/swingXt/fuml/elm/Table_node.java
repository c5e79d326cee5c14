/*
 * Builds a Managed_table from a table markup element and wires its columns, actions, data model,
 * saved settings, sorting and export support. instantiate creates the bare component and init
 * registers attribute and child connectors. on_connected then collects column meta data from
 * ColumnMetaData children, connects action children, and picks a data model through
 * data_model_mappers. prepare_table_for turns the collected columns into the column model and
 * table model. The columns list is shared state rebuilt on each connection and read by
 * prepare_table_for, so columns must be collected before the data model is placed.
 */
package fad.swingXt.fuml.elm;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.Memento;
import fad.swingXt.Swing_table;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_to_table_model_adapter;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.SortDescriptor;
import fad.swingXt.filter.Filter;
import fad.swingXt.filter.Filterline;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.TableAttributes;
import fad.swingXt.highlighter.Highlighter;
import fad.swingXt.renderer.AbstractRendererController;
import fad.swingXt.renderer.RendererController;
import fad.swingXt.table.INDefaultColumnModel;
import fad.swingXt.table.Swing_table_column;
import fad.swingXt.table.TableCsvDataSupport;
import fad.swingXt.table.TablePdfDataSupport;
import fad.swingXt.table.TableXlsDataSupport;
import fad.swingXt.table.TableXmlDataSupport;
import fad.util.Assert;

import fusion.lang.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_table;
import net.evvemex.ida.gui.action.Choose_action;
import net.evvemex.ida.gui.action.New_action;
import net.evvemex.ida.gui.data.IDAQueryDataModel;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class Table_node extends Component_node_base {

	/**
	 * Column meta data from the ColumnMetaData children, in document order, which is also the
	 * visible column order; it is cleared and refilled on every on_connected call.
	 */
	private final List<Column> columns = new ArrayList<>();

	public Table_node(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }
	/**
	 * The data model mappers search for a subelement of this tag.
	 * <p>
	 * The order of the list is important, as the first mapper with a matching
	 * subelement wins, so preferred models should be
	 * enumerated at the beginning of the list.
	 * 
	 */
	public static final List<Mapper> data_model_mappers = new ArrayList<Mapper>();

	static {
		// Example of the ordering: an element holding both a FetchRequestDataProvider child and an
		// XmlData child gets its model from the fetch request provider.
		data_model_mappers.addAll(
			Arrays.asList(
					Grammar.QueryDataProvider,
					Grammar.FetchRequestDataProvider,
					Grammar.XmlDataProvider,
					Grammar.XmlData,
					Grammar.ImaErrorDataProvider,
					Grammar.RelationalDataProvider,
					Grammar.CompoundDataProvider
					)
			);
	}

	/**
	 * Automatic column creation is turned off so that setModel in prepare_table_for keeps the
	 * columns built from the column meta data.
	 */
	@Override public Managed_table instantiate() {
		final Managed_table table = new Managed_table(ui_document());
		table.setVisibleRowCount(4);
		table.setAutoCreateColumnsFromModel(false);
		table.set_initial_selection(attr_val("initial_selection"));

		// The header attribute falls back to true, so the header is removed only when the
		// attribute decodes to false.
		if(!Types.bool(node().attr_val("header"), true)) table.setTableHeader(null);

		return table;
	}

	/**
	 * @param table
	 * @return empty if, and only if the table has not a model assigned
	 */
	private static Optional<String> id_for_memento(Table_node table) {
		// The key is the ui document's context name, then the model id or, when that is null, the
		// id attribute (empty if missing), then a suffix for one-column tables. For example,
		// context "orders", null model id and id "list" give "orderslist", or
		// "orderslist#one-column-table" in one-column mode.
		if(!data_model_for(table).isPresent()) return Optional.empty();

		final Managed_ui_document mdo = table.ui_document();

		final StringBuilder sb = new StringBuilder();

		if(mdo != null) {
			sb.append(mdo.getContextName());
		}
		String identifier = data_model_for(table).get().getId();
		if(identifier == null) {
			identifier = Strings.nullToEmpty(table.attr_val("id"));
		}
		sb.append(identifier);

		if(table.object().is_one_column_table()) {
			sb.append("#one-column-table");
		}
		return Optional.of(sb.toString());
	}

	/**
	 * Looks up the child memento of the application memento under tag "table" and the key from
	 * id_for_memento; tables without a data model get none.
	 */
	private static Optional<Memento> memento(Table_node table) {
		final Memento memento = Application.getInstance().getMemento();

		final Optional<String> id = id_for_memento(table);
		if(!id.isPresent()) return Optional.empty();

		final Memento connected = memento.getChildById("table", id.get(), true);
		return Optional.of(connected);
	}

	/**
	 * Gives the table a new, empty Filterline, so filters added through filterConnector go into
	 * it.
	 */
	@Override public void on_should_connect() {
		final Swing_table table = object();
		table.setFilters(new Filterline());
	}

	/**
	 * 
	 * @param node
	 * @return a custom data model, beeing iterated by the <i>Data_model_to_table_model_adapter</i>.
	 * @see Data_model_to_table_model_adapter
	 */
	public static Optional<Data_model> data_model_for(Node_base node) {
		// The first mapper whose tag appears as a child element wins. The sort descriptor is
		// applied only when the model accepts it through isSortingEnabled. For a node that is not
		// a Table_node, emplace_sort_descriptor is empty and no sort is set. The result is empty
		// when none of the mapper tags is present.
		for(Mapper mp_data : data_model_mappers) {
			final XML_element data_model_data = (XML_element) node.node(mp_data.tagname());
			if(data_model_data != null) {
				final Optional<SortDescriptor> desc = emplace_sort_descriptor(node);
				final Data_model model = (Data_model) node.processor().node(data_model_data).object();
				if(desc.isPresent() && (model.isSortingEnabled(desc.get()))) {
					model.sort_descriptor(desc.get());
				}
				return Optional.of(model);
			}
		}
		return Optional.empty();
	}

	/**
	 * The previous model's filter pattern is carried over so that a reconnect keeps the current
	 * filter. The columns and adapter are rebuilt only when the new model is not is_same as the
	 * previous one. On the first connection previous is null.
	 */
	private void emplace_data_model() {
		if(data_model_for(this).isPresent()) {
			final Data_model model = data_model_for(this).get();
			final Data_model previous = object().data_model();
			if(previous != null) {
				model.setFilterPattern(previous.getFilterPattern());
			}
			if(!model.is_same(previous)) {
				prepare_table_for(model);
			}
		}
	}

	/**
	 * Prepares the Swing_table for a given data model, which has not the same columns,
	 * as the already assigned data model.
	 * 
	 * @param model
	 */
	protected void prepare_table_for(Data_model model) {
		final Swing_table table = this.object();
		// First pass: each declared column becomes a field of the model. If the model already
		// knows a field of that name, a clone of it takes the column's path, which leaves the
		// model's returned object unchanged. Otherwise the column's own meta data is added.
		for(Column mdn : this.columns) {
			final Meta_data md = model.getMetaData(mdn.md.getName());
			final Meta_data mda;
			if(md == null)
				mda = mdn.md;
			else {
				try {
					mda = md.clone();
					mda.setPath(mdn.md.getPath());
				} catch(CloneNotSupportedException e) { throw new RuntimeException(e); }
			}

			model.addField(mda);
		}

		// A fresh column model drops any columns left from an earlier model.
		table.setColumnModel(new INDefaultColumnModel());

		// Second pass: each column is looked up by name to find its model index, and a missing
		// name raises a runtime error. For example, columns [name, price] over fields [id, name,
		// price] give view columns pointing at model indices 1 and 2.
		for(int i = 0; i < columns.size(); i++) {
			final Meta_data md = columns.get(i).md;

			final String name = md.getName();

			int index;
			if((index = model.indexOfMetaData(name)) == -1) {
				Assert.throwRuntimeError("index not found %s", name);
			}
			final Swing_table_column column = new Swing_table_column(index);
			Swing_table.configureTableColumn(model, column, md);

			table.getColumnModel().addColumn(column);
		}

		table.setModel(new Data_model_to_table_model_adapter(model));

		this.connect_attr("progress", TableAttributes.progressConnector);

		// When called from on_connected, this runs after the action children are connected, so
		// these entries replace any child action registered under cmd_new or cmd_choose.
		if (model instanceof IDAQueryDataModel) {
			Swing_action_base action = new New_action();
			action.putParameter("relation", ((IDAQueryDataModel) model).getRelation());
			table.getActionMap().put("cmd_new", action);

			action = new Choose_action();
			action.putParameter("relation", ((IDAQueryDataModel) model).getRelation());
			table.getActionMap().put("cmd_choose", action);
		}
	}

	/**
	 * The cast relies on instantiate having created a Managed_table.
	 */
	@Override public Managed_table object() {
		return (Managed_table) super.object();
	}

	/**
	 * Makes sure, that the dependent nodes are initialized, i.e. the table has been created.<br>
	 * Collects the column meta data, connects the actions and assigns the data model,
	 * the memento and the sorting.
	 * 
	 */
	@Override public void on_connected(boolean created) {
		super.on_connected(created);

		// A missing rightClickEnabled attribute means right click is enabled; a present one is
		// handled by rightClickEnabledConnector.
		if(attr_val("rightClickEnabled").isEmpty())
			object().setRightClickEnabled(true);

		// Cleared first so that a repeated connection does not add the same columns twice.
		columns.clear();
		final Swing_table table = this.object();

		table.setFillsViewportHeight(true);

		final List<XML_element> column_nodes = this.nodes(Grammar.ColumnMetaData.tagname());
		for(int i = 0;i < column_nodes.size();i++) {
			final XML_element column_node = column_nodes.get(i);
			final Meta_data md = (Meta_data) processor().node(column_node).object();

			RendererController rdr = md.getRenderer();

			// The first child element of a column may be a renderer. Only an
			// AbstractRendererController replaces the meta data's own renderer, and any other
			// child is ignored.
			final XML_element rdr_node = column_node.element_iterator().hasNext() ? column_node.element_iterator().next() : null;
			if(rdr_node != null) {
				final Node r_node = processor().node(rdr_node);
				if(r_node != null) {
					final Object rdr_obj = r_node.object();
					if(rdr_obj instanceof AbstractRendererController) {
						rdr = (AbstractRendererController) rdr_obj;
					}
				}
			}

			columns.add(new Column(md, rdr));
		}

		// ACTIONS
		final Iterator<XML_element> i = node().element_iterator();
		// Walks only the direct children and hands Action and ActionList nodes to the same
		// connectors that init registers.
		while(i.hasNext()) {
			final XML_element elem = i.next();
			final Node t_node = processor().node(elem);
			if(t_node instanceof Action_node) {
				action_connector.connect(this, t_node);

			} else if(t_node instanceof Action_list_node) {
				action_list_connector.connect(this, t_node);

			}
		}

		if(table instanceof Managed_table) ((Managed_table) table).init_actions(ui_document());

		// Needs the columns collected above, because prepare_table_for reads them.
		emplace_data_model();

		// A table without a memento gets one, if it has a data model; a table that already has one
		// restores its column settings from it instead.
		if(table.getMemento() == null) {
			final Optional<Memento> m = memento(this);
			if(m.isPresent()) table.setMemento(m.get());
		} else {
			table.restoreColumnSettings();
		}

		// Default sorting is applied only when no sort descriptor is set yet.
		if(table.getSortDescriptor() == null) {
			configure_sorting(this);
		}

		configureDataSupport(table);
	}

	/**
	 * Installs XML, CSV, XLS and PDF export support. An optional DataSupport child supplies the
	 * description text.
	 */
	protected void configureDataSupport(Swing_table table) {
		table.setXmlDataSupport(new TableXmlDataSupport(table));
		table.setCsvDataSupport(new TableCsvDataSupport(table));
		table.setXlsDataSupport(new TableXlsDataSupport(table));
		table.setPdfDataSupport(new TablePdfDataSupport(table));

		final XML_element node = node();
		if(node != null) {
			final XML_element dataSupport = node.xpath_elem("DataSupport");
			if(dataSupport != null) {
				final String description = dataSupport.xpath_text("description/text()");
				table.setDataSupportDescription(description);
			}
		}
	}

	/**
	 * For a table without a descriptor, one is built from sortBy, defaulting to "lastChange", and
	 * from direction, which is decoded by Types.decodeConstant and is 0 when empty. For example,
	 * no attributes give SortDescriptor(0, {"lastChange"}). Otherwise the table's existing
	 * descriptor is returned, and non-table nodes get empty.
	 */
	private static Optional<SortDescriptor> emplace_sort_descriptor(Node_base node) {
		final String sortFieldVal = "sortBy";
		if(node instanceof Table_node) {
			final Swing_table table = (Swing_table) node.object();
			if(table.getSortDescriptor() == null) {
				final String fieldName = node.attr_val(sortFieldVal);
				final String direction = node.attr_val("direction");
				int dir = 0;
				if(!Strings.isEmpty(direction)) dir = Types.decodeConstant(direction);

				return Optional.of(
					new SortDescriptor((Strings.isEmpty(fieldName)) ? dir :
						dir, new String[] { (Strings.isEmpty(fieldName)) ? "lastChange" :
							fieldName }));
			}
			return Optional.ofNullable(table.getSortDescriptor());
		}
		return Optional.empty();
	}

	/**
	 * The sorter is set only for a sortable table whose descriptor field names an existing column,
	 * so the "lastChange" default takes effect only when such a column exists.
	 */
	protected static void configure_sorting(Table_node node) {
		if(emplace_sort_descriptor(node).isPresent()) {
			final Swing_table table = node.object();
			final SortDescriptor desc = emplace_sort_descriptor(node).get();
			if((table.isSortable()) && table.getColumn(desc.getFieldName()) != null) {
				table.setSorter(desc);
			}
		}
	}

	/**
	 * Attribute connectors are keyed by attribute name and child connectors by tag name. All four
	 * filter tags share filterConnector.
	 */
	@Override public void init() {
		super.init();
		register_connector("selection", TableAttributes.selectionConnector);
		register_connector("grid", TableAttributes.gridConnector);
		register_connector("gridColor", TableAttributes.gridColorConnector);
		register_connector("sortable", TableAttributes.sortableConnector);
		register_connector("alternatingRows", TableAttributes.alternating_rows_connector);
		register_connector("rows", TableAttributes.rowsConnector);
		register_connector("onclick", TableAttributes.onClickConnector);
		register_connector("rightClickEnabled", TableAttributes.rightClickEnabledConnector);
		register_connector("columnControl", TableAttributes.columnControlConnector);
		register_connector("oneColumnTable", TableAttributes.oneColumnTableConnector);
		register_connector("horizontalScroll", TableAttributes.horizontalScrollConnector);
		register_connector("autoResize", TableAttributes.autoResizeConnector);
		register_connector("cellHeight", TableAttributes.cellHeightConnector);

		register_connector(Grammar.Filter.tagname(), filterConnector);
		register_connector(Grammar.GroupFilter.tagname(), filterConnector);
		register_connector(Grammar.MinFilter.tagname(), filterConnector);
		register_connector(Grammar.MaxFilter.tagname(), filterConnector);

		register_connector(Grammar.XPathHighlighter.tagname(), highlighterConnector);

		register_connector(Grammar.Action.tagname(), action_connector);
		register_connector(Grammar.ActionList.tagname(), action_list_connector);
	}

	private final static Connector highlighterConnector = new Connector() {
		@Override public void connect(Node elem, Node child) {
			final Swing_table table = (Swing_table) elem.object();
			final Highlighter h = (Highlighter) child.object();
			table.getHighlighters().addHighlighter(h);
		}
	};
	private final static Connector filterConnector = new Connector() {

		@Override public void connect(Node elem, Node child) {
			final Swing_table table = (Swing_table) elem.object();
			final Filter f = (Filter) child.object();
			table.addFilter(f);
		}
	};
	/**
	 * An action with a command is put in the action map under that command. Every action, with or
	 * without a command, is also added as a user-defined action.
	 */
	private final static Connector action_connector = new Connector() {
		@Override public void connect(Node elem, Node child) {
			final Swing_table table = (Swing_table) elem.object();
			final Swing_action_base action = (Swing_action_base) child.object();
			if(action.getActionCommand() != null)
				table.getActionMap().put(action.getActionCommand(), action);
			table.addUserDefinedAction(action);
		}
	};
	/**
	 * Applies the same rule as action_connector to each action in the list, in list order.
	 */
	private final static Connector action_list_connector = new Connector() {
		@SuppressWarnings("unchecked") @Override public void connect(Node elem, Node child) {
			final Swing_table table = (Swing_table) elem.object();
			final List<Swing_action_base> action_list = (List<Swing_action_base>) child.object();

			for(Swing_action_base action : action_list) {
				if(action.getActionCommand() != null)
					table.getActionMap().put(action.getActionCommand(), action);

				table.addUserDefinedAction(action);
			}
		}
	};

	/**
	 * The renderer is not kept as a field; it is written into the meta data, so later readers of
	 * md see the chosen renderer.
	 */
	private class Column {
		public Meta_data md;

		public Column(Meta_data md, RendererController rdr) {
			this.md = md;
			this.md.setRenderer(rdr);
		}
	}
}
