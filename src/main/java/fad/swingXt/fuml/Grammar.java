/*
 * Holds the markup vocabulary as constants: each public static final Mapper is built from a tag
 * string that matches its field name, the node class that handles that element, and a second
 * class. Node classes look tag names up through these fields with tagname(), as Action_list_node
 * and Action_node do for their child connectors, so a tag string changed here changes the
 * registration and those connectors together. Several tags share one node class, and that class
 * can tell them apart only by the element's local name.
 */
package fad.swingXt.fuml;

import fad.markup.Mapper;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.fuml.elm.*;

import java.awt.image.BufferedImageOp;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The fuml grammar: one Mapper per element name, from the element to the node class that builds
 * its object. Processor.addMappingCollection(Grammar.class) registers every public static Mapper
 * field here under its tag name, which is the field's name. An element whose name is not here
 * gets no node: its parent's connector sees it wrapped in a NoElement, and getObject gives null.
 */
public final class Grammar
{
	/**
	 * Never called, so no instance exists; the class only holds constants, which other code reads
	 * as Grammar.Action and the like.
	 */
	private Grammar()
	{
	}

	// windows, pages and containers
	public static final Mapper Window = new Mapper("Window", WindowElement.class, Object.class);
	/**
	 * Window and Dialog give Object rather than JComponent as their second class; DialogElement
	 * builds an IDADialog and returns null from component_connector, so the container path does
	 * not add its child components.
	 */
	public static final Mapper Dialog = new Mapper("Dialog", DialogElement.class, Object.class);
	public static final Mapper Wizard = new Mapper("Wizard", Wizard_node.class, JComponent.class);
	public static final Mapper Level = new Mapper("Level", Level_node.class, JComponent.class);
	/**
	 * Details and GridPanel share Gridpanel_node_modern, so anything that tells them apart has to
	 * come from the element's local name, as Action_node does for its two tags.
	 */
	public static final Mapper Details = new Mapper("Details", Gridpanel_node_modern.class, JComponent.class);
	public static final Mapper GridPanel = new Mapper("GridPanel", Gridpanel_node_modern.class, JComponent.class);
	public static final Mapper VBox = new Mapper("VBox", VBox_node.class, JComponent.class);
	public static final Mapper HBox = new Mapper("HBox", HBox_node.class, JComponent.class);
	public static final Mapper FlowPanel = new Mapper("FlowPanel", Modern_flow_panel_markup_node.class, JComponent.class);
	public static final Mapper ButtonPanel = new Mapper("ButtonPanel", Button_panel_node_modern.class, JComponent.class);
	public static final Mapper GroupBox = new Mapper("GroupBox", Groupbox_node.class, JComponent.class);
	public static final Mapper ScrollBox = new Mapper("ScrollBox", Scrollbox_node.class, JComponent.class);
	public static final Mapper TabPanel = new Mapper("TabPanel", Tab_panel_node.class, JComponent.class);
	public static final Mapper CollapsiblePanel = new Mapper("CollapsiblePanel", CollapsiblePanelElement.class, JComponent.class);
	public static final Mapper LayerPanel = new Mapper("LayerPanel", LayerPanelElement.class, JComponent.class);
	public static final Mapper RelationPanel = new Mapper("RelationPanel", RelationPanelElement.class, JComponent.class);
	public static final Mapper Chart = new Mapper("Chart", Chart_node.class, JComponent.class);
	public static final Mapper QRCode = new Mapper("QRCode", QRcode_node.class, JComponent.class);

	// components
	public static final Mapper Label = new Mapper("Label", Label_node.class, JComponent.class);
	/**
	 * Amount_label_node extends Label_node and only overrides instantiate, so AmountLabel accepts
	 * the same attributes as Label on a right-aligned Amount_label(false).
	 */
	public static final Mapper AmountLabel = new Mapper("AmountLabel", Amount_label_node.class, JComponent.class);
	public static final Mapper BusyLabel = new Mapper("BusyLabel", Busy_label_node.class, JComponent.class);
	public static final Mapper Button = new Mapper("Button", Button_node.class, JComponent.class);
	public static final Mapper PrintButton = new Mapper("PrintButton", PrintButtonElement.class, JComponent.class);
	public static final Mapper ToggleButton = new Mapper("ToggleButton", ToggleButtonElement.class, JComponent.class);
	public static final Mapper CheckBox = new Mapper("CheckBox", Checkbox_node.class, JComponent.class);
	public static final Mapper RadioButton = new Mapper("RadioButton", Radio_button_node.class, JComponent.class);
	public static final Mapper RadioGroup = new Mapper("RadioGroup", Radio_group_node.class, JComponent.class);
	/**
	 * ButtonGroup gives Object as its second class, unlike the JComponent entries around it.
	 */
	public static final Mapper ButtonGroup = new Mapper("ButtonGroup", Button_group_node.class, Object.class);
	public static final Mapper Link = new Mapper("Link", Link_node.class, JComponent.class);
	public static final Mapper ComboBox = new Mapper("ComboBox", Combobox_node.class, JComponent.class);
	public static final Mapper TextField = new Mapper("TextField", Textfield_node.class, JComponent.class);
	/**
	 * Date_panel_node registers no connectors of its own, so a DatePanel takes only what
	 * Component_node_base connects.
	 */
	public static final Mapper DatePanel = new Mapper("DatePanel", Date_panel_node.class, JComponent.class);
	public static final Mapper NumberField = new Mapper("NumberField", Numberfield_node.class, JComponent.class);
	public static final Mapper MoneyField = new Mapper("MoneyField", Money_field_markup_node.class, JComponent.class);
	public static final Mapper PasswordField = new Mapper("PasswordField", Password_field_node.class, JComponent.class);
	public static final Mapper TextArea = new Mapper("TextArea", Textarea_node.class, JComponent.class);
	public static final Mapper ModalTextArea = new Mapper("ModalTextArea", ModalTextAreaElement.class, JComponent.class);
	public static final Mapper TextPane = new Mapper("TextPane", Textpanel_node.class, JComponent.class);
	public static final Mapper List = new Mapper("List", List_node.class, JComponent.class);
	public static final Mapper Tree = new Mapper("Tree", TreeElement.class, JComponent.class);
	public static final Mapper Table = new Mapper("Table", Table_node.class, JComponent.class);
	public static final Mapper TableHeader = new Mapper("TableHeader", Table_header_node.class, JComponent.class);
	public static final Mapper RelationTable = new Mapper("RelationTable", Relation_table_node.class, JComponent.class);
	public static final Mapper RelationField = new Mapper("RelationField", Relation_field_node.class, JComponent.class);
	/**
	 * Action_list_node also uses this tag: inside an ActionList a Separator child adds a gap to
	 * the list, as a Gap child does.
	 */
	public static final Mapper Separator = new Mapper("Separator", Separator_node.class, JComponent.class);
	public static final Mapper TitledSeparator = new Mapper("TitledSeparator", TitledSeparatorElement.class, JComponent.class);
	public static final Mapper Spacer = new Mapper("Spacer", Spacer_node.class, JComponent.class);
	/**
	 * Inside an ActionList a Filler child adds glue to the list through glueConnector.
	 */
	public static final Mapper Filler = new Mapper("Filler", Filler_node.class, JComponent.class);
	public static final Mapper ImagePanel = new Mapper("ImagePanel", Image_panel_node.class, JComponent.class);
	public static final Mapper MemMonitor = new Mapper("MemMonitor", MemMonitorElement.class, JComponent.class);
	public static final Mapper PdfView = new Mapper("PdfView", PdfViewElement.class, JComponent.class);
	public static final Mapper XmlView = new Mapper("XmlView", XmlViewElement.class, JComponent.class);
	public static final Mapper View = new Mapper("View", View_node.class, JComponent.class);
	public static final Mapper WebView = new Mapper("WebView", Web_view_node_modern.class, JComponent.class);
	public static final Mapper YesNoPanel = new Mapper("YesNoPanel", YesNo_panel_node.class, JComponent.class);
	/**
	 * Timer, like ButtonGroup, gives Object as its second class.
	 */
	public static final Mapper Timer = new Mapper("Timer", TimerElement.class, Object.class);

	// actions
	public static final Mapper Action = new Mapper("Action", Action_node.class, Action.class);
	/**
	 * CompoundAction shares Action_node with Action; is_compound compares the element's local name
	 * with this tag. For this tag only, instantiate builds a CompoundAction and init registers
	 * conditional and the nested-action connectors.
	 */
	public static final Mapper CompoundAction = new Mapper("CompoundAction", Action_node.class, Action.class);
	/**
	 * The fields List, Action and Icon have the same names as imported types, but a class literal
	 * is always read as a type. So List.class is java.util.List, and on the Action and Icon lines
	 * the literals are the javax.swing types, not these Mapper fields.
	 */
	public static final Mapper ActionList = new Mapper("ActionList", Action_list_node.class, List.class);

	// icons, borders and formats
	public static final Mapper Icon = new Mapper("Icon", IconElement.class, Icon.class);
	/**
	 * ArrowIcon and Icon both map to IconElement and give javax.swing.Icon as their second class.
	 */
	public static final Mapper ArrowIcon = new Mapper("ArrowIcon", IconElement.class, Icon.class);
	public static final Mapper SvgIcon = new Mapper("SvgIcon", SvgIconElement.class, Icon.class);
	public static final Mapper LineBorder = new Mapper("LineBorder", Line_border_node.class, Object.class);
	public static final Mapper MaskFormat = new Mapper("MaskFormat", MaskFormatElement.class, Object.class);

	// painters and image filters
	public static final Mapper Text = new Mapper("Text", Text_node.class, Paint_delegate_base.class);
	/**
	 * Text, Rectangle, Image and SimpleGradient all give Paint_delegate_base from the decorator
	 * package as their second class.
	 */
	public static final Mapper Rectangle = new Mapper("Rectangle", Rectangle_node.class, Paint_delegate_base.class);
	public static final Mapper Image = new Mapper("Image", Image_node.class, Paint_delegate_base.class);
	public static final Mapper SimpleGradient = new Mapper("SimpleGradient", SimpleGradientElement.class, Paint_delegate_base.class);
	/**
	 * GrayscaleFilter names its own filter class, written with its full package name, while
	 * HSBFilter and ColorTintFilter give BufferedImageOp.
	 */
	public static final Mapper GrayscaleFilter = new Mapper("GrayscaleFilter", ImageFilterElement.class, fad.swingXt.decorator.filter.GrayscaleFilter.class);
	public static final Mapper HSBFilter = new Mapper("HSBFilter", HSBFilterElement.class, BufferedImageOp.class);
	public static final Mapper ColorTintFilter = new Mapper("ColorTintFilter", ColorTintFilterElement.class, BufferedImageOp.class);

	// data providers
	public static final Mapper QueryDataProvider = new Mapper("QueryDataProvider", QueryDataProviderElement.class, Object.class);
	public static final Mapper FetchRequestDataProvider = new Mapper("FetchRequestDataProvider", Fetch_request_data_provider_node.class, Object.class);
	/**
	 * RelationalDataProvider shares Fetch_request_data_provider_node with
	 * FetchRequestDataProvider. Both split the entity attribute on commas and trim each part, so
	 * entity=" A, B " asks for A and B. Both parse a non-empty limit with Long.parseLong and add
	 * every child whose node object is a Predicate.
	 */
	public static final Mapper RelationalDataProvider = new Mapper("RelationalDataProvider", Fetch_request_data_provider_node.class, Object.class);
	public static final Mapper XmlDataProvider = new Mapper("XmlDataProvider", Xml_data_provider_node.class, Object.class);
	public static final Mapper XmlData = new Mapper("XmlData", XmlDataElement.class, Object.class);
	public static final Mapper ImaErrorDataProvider = new Mapper("ImaErrorDataProvider", ImaErrorDataProviderElement.class, Object.class);
	public static final Mapper CompoundDataProvider = new Mapper("CompoundDataProvider", CompoundDataProviderElement.class, Object.class);
	public static final Mapper TradeDataProvider = new Mapper("TradeDataProvider", Trade_data_model_markup_node.class, Object.class);
	public static final Mapper ColumnMetaData = new Mapper("ColumnMetaData", ColumnMetaDataElement.class, Object.class);
	/**
	 * predicates and predicate are the only lower-case tags here. Fetch_request_data_provider_node
	 * takes any child element whose node object is a Predicate, whatever its tag.
	 */
	public static final Mapper predicates = new Mapper("predicates", PredicatesElement.class, Object.class);
	public static final Mapper predicate = new Mapper("predicate", PredicateElement.class, Object.class);

	// filters and highlighters
	public static final Mapper Filter = new Mapper("Filter", Filter_node.class, Object.class);
	public static final Mapper GroupFilter = new Mapper("GroupFilter", GroupFilterElement.class, Object.class);
	public static final Mapper MinFilter = new Mapper("MinFilter", MinFilterElement.class, Object.class);
	public static final Mapper MaxFilter = new Mapper("MaxFilter", MaxFilterElement.class, Object.class);
	public static final Mapper XPathHighlighter = new Mapper("XPathHighlighter", XPathHighlighterElement.class, Object.class);

	// renderers and converters
	public static final Mapper LabelRenderer = new Mapper("LabelRenderer", LabelRendererElement.class, Object.class);
	/**
	 * Every renderer and converter below gives Object as its second class.
	 */
	public static final Mapper ImageRenderer = new Mapper("ImageRenderer", ImageRendererElement.class, Object.class);
	public static final Mapper LinkRenderer = new Mapper("LinkRenderer", LinkRendererElement.class, Object.class);
	public static final Mapper MemoRenderer = new Mapper("MemoRenderer", MemoRendererElement.class, Object.class);
	public static final Mapper MultilineRenderer = new Mapper("MultilineRenderer", MultilineRendererElement.class, Object.class);
	public static final Mapper TagRenderer = new Mapper("TagRenderer", TagRendererElement.class, Object.class);
	public static final Mapper TaskRenderer = new Mapper("TaskRenderer", TaskRendererElement.class, Object.class);
	public static final Mapper NiceDateRenderer = new Mapper("NiceDateRenderer", NiceDateRendererElement.class, Object.class);
	public static final Mapper NiceDateTimeRenderer = new Mapper("NiceDateTimeRenderer", NiceDateTimeRendererElement.class, Object.class);
	public static final Mapper NiceShortDateTimeRenderer = new Mapper("NiceShortDateTimeRenderer", NiceShortDateTimeRendererElement.class, Object.class);
	public static final Mapper CheckBoxSelectionRenderer = new Mapper("CheckBoxSelectionRenderer", CheckBoxSelectionRendererElement.class, Object.class);
	public static final Mapper CompoundRenderer = new Mapper("CompoundRenderer", CompoundRendererElement.class, Object.class);
	public static final Mapper XPathStringConverter = new Mapper("XPathStringConverter", XPathStringConverterElement.class, Object.class);
}
