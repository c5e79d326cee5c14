/*
 * Turns a grid panel element into a MigLayout: ColumnDef and RowDef children become column and row
 * constraint strings, and the panel's own attributes become the layout constraints. createLayout
 * builds the column constraints first, which refills xmlColumnElements and advances
 * columnGapCount, and only then the layout constraints, whose wrap count reads that list. Each
 * child passes through the connector from component_connector(), which adds it with a constraint
 * string from emplace_comp_constraints. That string merges the child's GridPanel.* attributes, its
 * margin and minimum-size client properties, and the halign or valign of the column and row
 * definition at its position. The position comes from child_count, which component_connector()
 * resets to zero and each connected child advances by one.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.util.Assert;
import fad.util.StringUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import galteza.text.Strings;

import net.miginfocom.swing.MigLayout;

import ixrerix.XML_element;

/**
 * Modern MigLayout-based grid panel implementation
 */
public class Gridpanel_node_modern extends Panel_node_base {
	
    /**
     * Non-gap column and row definition elements in order, so a child's column or row index picks
     * its definition; refilled on each layout creation.
     */
    protected List<XML_element> xmlColumnElements = new ArrayList<>();
    protected List<XML_element> xmlRowElements = new ArrayList<>();
    
    /**
     * Number of ColumnGap elements in table columns
     */
    protected int columnGapCount = 0;
	
    public Gridpanel_node_modern(XML_element elm, Mapper ui_gen, Processor renderer) {
        super(elm, ui_gen, renderer);
    }
    
    @Override
	protected MigLayout createLayout(JComponent comp){
		
		XML_element elm = node();
		
		// Must run before createLayoutConstraints, because the wrap count there reads the
		// xmlColumnElements list this call fills.
		String col_def = createColumnConstraints();
		String layout_def = createLayoutConstraints(elm);
		String row_def = createRowConstraints();
		
		return new MigLayout(layout_def, col_def, row_def);
	}
	
    @Override
    protected void on_connected(boolean created) {
        super.on_connected(created);
    }
    
    private String createLayoutConstraints(XML_element elm) {
		
		List<String> lst = new ArrayList<String>();
		
		lst.add("insets 0 0"); // bind content to block
		
		// Plain numbers in the gap attribute are scaled to px unless the JDK already handles hidpi
		// scaling.
		String gap = fix_gap_str( attr_val("gap") );
				
		if ( gap.isEmpty() ) {
			// Without a gap attribute, both the horizontal and vertical gaps are fixed at zero, as
			// min:pref:max triples.
			gap = "0:0:0 0:0:0";
		}
		
        lst.add("gap " + gap);
        
        // number of columns
		lst.add("wrap "+ Integer.toString( xmlColumnElements.isEmpty()?1:xmlColumnElements.size() ));
		
		String hidemode = Strings.nullToEmpty( attr_val("hidemode") );
		
		if(!hidemode.isEmpty()){
			lst.add("hidemode "+hidemode);
		}
		else{
			// hidemode 3 is the default when the attribute is unset.
			lst.add("hidemode 3");
        }
		
		lst.add("novisualpadding");
                
        lst.add("ins 0");
		
		return StringUtil.implode(lst, ",");
	}
    
    /**
     * convert gap string into hidpi compatible value 
     * 
     * @param gap space separated gap values
     * @return gap string with plain numbers scaled to px
     */
    private String fix_gap_str(String gap){
		
    	// When the JDK scales for hidpi, the gap string passes through unchanged. Otherwise each
    	// space-separated token that StringUtil.isNumeric accepts becomes Swing.scale(n) followed
    	// by "px", and any other token is kept as it is.
    	if(Swing.is_jdk_managed_hidpi()){
    		return gap;
    	}
    	
    	String[] vals = StringUtil.explode(gap, " ");
    	
    	List<String> fixed = new ArrayList<>();
    	
    	for (String src : vals) {
    		
    		String val = src;
    		
    		if(StringUtil.isNumeric(val)){
    			val =  "" + Swing.scale(Integer.valueOf(val) ) + "px";
    		}
    		
			fixed.add( val );
		}
    	
    	return StringUtil.implode(fixed, " ");
    	
    }
    
    @Override
	protected boolean is_attr_constrain(String key) {
    	// id, margin, mode and every GridPanel.-prefixed key count as constraint attributes.
    	return key.equals("id") || key.startsWith("GridPanel.") || key.equals("margin")  || key.equals("mode");
	}
	
	/**
	 * create column migLayout definition string from xml element declaration
	 * 
	 * @return column constraints string
	 */
	private final String createColumnConstraints(){
		
		XML_element xml_def = node().xpath_elem("GridPanel.ColumnDef");
		
		// Reset on every call, so building the layout again does not add the same columns twice.
		xmlColumnElements = new ArrayList<>();
		
		if(xml_def == null){
			// With no ColumnDef there is one column: "100%" becomes "[grow,min:100%:max]".
			return getMigCompatibleSizeConstraints("100%"); // default, one column taking at least 100% of space
		}
		
		List<String> lst = new ArrayList<>();
		
		Iterator<XML_element> itr = xml_def.element_iterator();
		String w, cs;
		while(itr.hasNext()){
			
			XML_element c = itr.next();
			
			boolean is_gap = "ColumnGap".equals( c.getLocalName() );
			
			w = c.attr_val("width");
			
			if( is_gap ){
				
				// A ColumnGap width w becomes the gap between two column brackets, as "w:w:wpush";
				// width 10 gives "10:10:10push". It is not added to xmlColumnElements but raises
				// columnGapCount, which setSpanConstraints subtracts from spans.
				lst.add(   w.concat(":").concat(w).concat(":").concat(w).concat("push")  );
				
				columnGapCount ++;
				
				continue;
			}
			
			String pref = "";
			String cell_align = "";
			
			// Keywords map to fixed MigLayout sizes ("max" gives "[max!]"), "fill" to a growing
			// column, "0%" to the preferred size and an empty width to a default column. Anything
			// else is parsed by getMigCompatibleSizeConstraints.
			switch(w){
			case "max":
			case "maximum":
				cs = "[" + pref + "max!" + cell_align + "]";
				break;
			case "min":
			case "minimum":
				cs = "[" + pref + "min!" + cell_align + "]";
				break;
			case "fill":
				cs = "[grow]";
				break;
			case "0%":
				cs = "[" + pref + "pref" + cell_align + "]";
				break;
			case "":
				cs = "[]";
				break;
			default:
				cs = getMigCompatibleSizeConstraints(w);
			}
			
			lst.add(cs);
			
			xmlColumnElements.add(c);
			
		}
		
		
		// Brackets and gap specs are joined with no separator, e.g. "[grow][10:10:10push][pref]".
		return StringUtil.implode(lst, "");
	}
	
	private String createRowConstraints(){
		
		XML_element xml_def = node().xpath_elem("GridPanel.RowDef");
		
		xmlRowElements = new ArrayList<>();
		
		if(xml_def == null){
			// Without a RowDef, the rows use MigLayout defaults with content aligned to the top.
			return "[align top]";
		}
		
		List<String> lst = new ArrayList<>();
		
		Iterator<XML_element> itr = xml_def.element_iterator();
		
		String cs;
		String h;
		
		while(itr.hasNext()){
			XML_element c = itr.next();
			
			h = c.attr_val("height");
			
			String localName = c.getLocalName();
			boolean is_gap = "RowGap".equals(localName);
			
			if(is_gap){
				// A RowGap height is inserted verbatim between row brackets and is not added to
				// xmlRowElements.
				lst.add(h);
				continue;
			}
			
			String cell_align = "";
			
			switch(h){
			case "max":
			case "maximum":
				cs =  "[max!" + cell_align + "]";
				break;
			case "min":
			case "minimum":
				cs =  "[min!" + cell_align + "]";
				break;
			case "fill":
				cs = "[grow]";
				break;
			case "0%":
				cs = "[pref]";
				break;
			default:
				cs = getMigCompatibleSizeConstraints(h);
			}
			
			lst.add(cs);
			
			xmlRowElements.add(c);
		}
		
		return StringUtil.implode(lst, "");
	}
	
	/**
	 * emplace additional component constraints if any
	 * @return component constraints string
	 */
	protected String emplace_comp_constraints( Node_base ref_compn ){
		
		// The casts expect the child node to be a Component_node_base whose object is an AWT
		// Container.
		Component_node_base compn = (Component_node_base)ref_compn;
		
		Container comp = (Container)compn.object();
		XML_element elm = compn.node();
		
		// check client property
		Insets marg = null;
		
		if(comp instanceof JComponent){
			marg = (Insets)((JComponent)comp).getClientProperty("margin");
		}
		
		List<String> attrs = new ArrayList<String>();
				
		
		if(comp instanceof JComponent) {
			
			JComponent jcomp = (JComponent)comp;
			// A "minimum_size_plain" client property, when present, sets wmin and hmin.
			Dimension comp_min = (Dimension) jcomp.getClientProperty("minimum_size_plain");
			
			if(comp_min!=null) {
				attrs.add("wmin " + comp_min.width);
				attrs.add("hmin " + comp_min.height);
			}
			
		}
		
		
		
		// Order of pieces: explicit constraints and fill, spans, alignment, height, then margin
		// gaps, then alignment taken from the column and row definitions.
		setFillConstraint(elm, attrs);
		
		setSpanConstraints(elm, attrs);
				
		setAlignConstraints(elm, attrs);
		
		setHeightConstraint(elm, attrs);
		
		if(marg!=null){
			
			// A "margin" Insets client property becomes a gap on each of the four sides.
			attrs.add("gaptop " + marg.top);
			attrs.add("gapbottom " + marg.bottom);
			attrs.add("gapleft " + marg.left);
			attrs.add("gapright " + marg.right);
			
		}
		
		// The cell comes only from the order of children, with child_count still equal to this
		// child's zero-based index. With 3 columns, the fifth child (child_count 4) gets column 1
		// and row 1.
		int columnCount = xmlColumnElements.isEmpty()?1:xmlColumnElements.size();
		int child_column = child_count % columnCount;
		int child_row = child_count / columnCount;
		
		/*
		 *  apply alignment from the column / row def when the child sets none
		 */
		if( elm.attr_val("GridPanel.HAlign").isEmpty() && ! xmlColumnElements.isEmpty() ){
			
			XML_element column_def_elm;
			
			column_def_elm = xmlColumnElements.get(child_column);
			
			if(column_def_elm!=null){
				
				String halign = column_def_elm.attr_val("halign");
				if(!halign.isEmpty()) { 
					attrs.add("alignx " + convertAlignString(halign));
				}
				
			}
			
		}
		
		
		// Row valign applies only while child_row is within the defined rows; children in rows
		// past the RowDef get none.
		if( elm.attr_val("GridPanel.VAlign").isEmpty() && child_row < xmlRowElements.size() ){
			
			XML_element row_def_elm;
			
			row_def_elm = xmlRowElements.get(child_row);
			
			if(row_def_elm!=null){
				
				String valign = row_def_elm.attr_val("valign");
				if(!valign.isEmpty()) { 
					attrs.add("aligny " + convertAlignString(valign));
				}
				
			}
				
		}
		
		
		return StringUtil.implode(attrs, ",");
	}
	
	/**
	 * set fill attribute
	 * @param xml_el child element
	 * @param flags constraint list to add to
	 */
	private final void setFillConstraint(XML_element xml_el, List<String> flags){
		
		String v ;
		
		// GridPanel.Constrains is raw MigLayout text and is copied through first.
		v = Strings.nullToEmpty( xml_el.attr_val("GridPanel.Constrains") );
		
		if(!v.isEmpty()){
			flags.add(v);
		}
		
		v = xml_el.attr_val("GridPanel.Fill");
		
		// An unset or unrecognised GridPanel.Fill falls to growx; "none" adds push instead of any
		// grow.
		switch(v){
		case "both":
			flags.add( "grow" );
			break;
		case "horizontal":
			flags.add( "growx" );
			break;
		case "vertical":
			flags.add( "growy" );
			break;
		case "none":
			flags.add( "push" );
			break;
		default:
			flags.add( "growx" );
		}
		
	}
	
	private final void setSpanConstraints(XML_element xml_el, List<String> flags){
		
		String v ;
		
		v = xml_el.attr_val("GridPanel.ColumnSpan");
		
		if(v.length()>0){
			
			// A non-numeric ColumnSpan makes Integer.valueOf throw NumberFormatException.
			int i = Integer.valueOf(v);
			
			// The span is declared in columns that include gap columns, so the gap count is
			// subtracted. Span 5 with 2 ColumnGaps gives "spanx 3", and span 2 with 2 gaps keeps
			// "spanx 2".
			int columns = i - columnGapCount;
			
			if(columns > 0) {
				flags.add("spanx " + Integer.toString( columns ) );
			}
			else if(columns == 0 ) { // set visible column count span as specified 
				flags.add("spanx " + Integer.toString( i ) );
			}
			else {
				// impossible setting 
				Assert.debug("negative column span?????");
			}
		}
		
		v = xml_el.attr_val("GridPanel.RowSpan");
		
		if(v.length()>0){
			// RowSpan is passed through verbatim, with no gap adjustment.
			flags.add( "spany " + v );
		}
		
	}
	
	private final String convertAlignString(String v){
		// "middle" is mapped to MigLayout's "center"; any other value, including the empty string,
		// is returned unchanged.
		switch(v){
		case "middle":
		case "center":
			v = "center";
			break;
		}
		
		return v;
	}
	
	private final void setAlignConstraints(XML_element xml_el, List<String> flags){
		
		String v ;
		
		// horizontal align
		
		v = xml_el.attr_val("GridPanel.HAlign");
		
		v = convertAlignString(v);
		
		// Empty alignment attributes add nothing, so MigLayout defaults apply.
		if(v.length()>0){
			flags.add("alignx " + v);
		}
		
		// vertical align
		
		v = xml_el.attr_val("GridPanel.VAlign");
		
		v = convertAlignString(v);
		
		if(v.length()>0){
			flags.add("aligny " + v);
		}
		
	}
	
	private final void setHeightConstraint(XML_element xml_el, List<String> flags){
		
		String v ;
		
		v = xml_el.attr_val("GridPanel.Height");
		
		if(v.length()>0){
			// Keywords become pushy with an optional size keyword; any other value is a height,
			// e.g. "20" gives "height 20lp" when the JDK is not scaling for hidpi.
			switch(v){
			case "100%":
			case "fill":
				flags.add("pushy");
				break;
			case "min":
			case "minimum":
				flags.add("pushy min");
				break;
			case "max":
			case "maximum":
				flags.add("pushy max");
				break;
			case "preferred":
			case "pref":
				flags.add("pushy pref");
				break;
			default:
				flags.add("height " + getMigCompatibleSizeValue(v));
				break;
			}
		}
		
	}
	
	private String getMigCompatibleSizeValue(String val){
		
		// Chooses the form from the first and last characters, so val must be non-empty. "50%"
		// gives "min:50%:50%", "12px" gives "12lp" without JDK hidpi scaling, and a bare "12"
		// gives "12lp" or "12px". A value starting with a letter passes through unchanged.
		char u = val.charAt( val.length() -1 );
		char u0 = val.charAt( 0 );
				
		StringBuffer buff = new StringBuffer();
		
		if( Character.isAlphabetic(u0) ){
			
			buff.append(val);
			
		}
		else if(u=='%'){
			buff.append("min:").append(val).append(":").append(val);
		}
		else if(u=='x'){
			
			if(!Swing.is_jdk_managed_hidpi()){
				val = val.replace("px", "lp");
			}
			
			buff.append(val);
		}
		else{
			buff.append(val);
			
			if(!Swing.is_jdk_managed_hidpi()){
				buff.append("lp");
			}
			else{
				buff.append("px");
			}
		}
		
		return buff.toString();
	}
	
	private String getMigCompatibleSizeConstraints(String val){
		
		// The first and last characters are read before px scaling; val must be non-empty.
		char u = val.charAt( val.length() -1 );
		char u0 = val.charAt( 0 );
				
		String cs;
		
		List<String> sp= new ArrayList<String>();
		
		// Every "<digits>px" group is rescaled through Swing.scale before the case is chosen.
		val = Swing.scale_regex_group("([0-9]+)px", val, "%spx");
		
		// A range or a value starting with a letter is kept and made growable, e.g. "pref" gives
		// "[grow,pref]".
		if( val.indexOf(":")>-1 || Character.isAlphabetic(u0)  ){
			
			sp.add("grow");
			
			sp.add( val );
			
		}
		else if(u=='%'){
			
			sp.add("grow");
			
			// A percentage becomes a growable minimum, e.g. "30%" gives "[grow,min:30%:max]".
			sp.add( "min:" + val + ":max" );
			
		}
		else if(u=='x'){
			
			String replace = "px!";
			
			if(!Swing.is_jdk_managed_hidpi()){
				replace = "lp!";
			}
			
			// An explicit px size becomes a fixed size, e.g. "40px" gives "[Npx!]" with the scaled
			// N, or "lp!" when the JDK is not scaling for hidpi.
			val = val.replace("px", replace);
			
			sp.add( val );
			
		}
		else{
			
			// A bare number is a fixed size in lp, or in px under JDK hidpi scaling, e.g. "40"
			// gives "[40lp!]".
			val = val + ( !Swing.is_jdk_managed_hidpi() ?  "lp" : "px");
			
			// value in px
			sp.add( val + "!" );
		}
		
		
		// wrap
		
		cs = "[" + StringUtil.implode(sp, ",") + "]";
		
		return cs;
		
	}
	
	/**
	 * Children connected since the last component_connector() call; gives the cell index used by
	 * emplace_comp_constraints.
	 */
	int child_count = 0;
	/**
	 * True only while the first connected child has GridPanel.Fill "both" and GridPanel.Height
	 * "100%" (case-insensitive).
	 */
	boolean child_covered = false;
	/**
	 * Created once on first request and reused afterwards.
	 */
	private Container_node_base.Component_connector component_connector;
	/**
	 * key method invoked when child component node connects to this component node
	 * client code should override emplace_comp_constraints() definition
	 * to setup positioning constraint parameters
	 */
    @Override
    protected Container_node_base.Component_connector component_connector() {
    	
    	// Each request restarts the count, so cell positions start again at column 0, row 0.
    	child_count = 0;
    	
    	if ( component_connector==null ) {
    		component_connector = new Component_connector() {
    			@Override
    			protected void _connect(Node parent_compn, Node node_compn) {
    				
    				
    				Swing_panel swing_panel = (Swing_panel)parent_compn.object();             
    				Component comp = (Component)node_compn.object();
    				
    				// the first child covers the panel when it fills both directions at 100% height
    				
    				if(child_count == 0) {
    					
    					boolean filled_both = "both".equalsIgnoreCase( node_compn.attr_val("GridPanel.Fill") );
    					boolean _100_height = "100%".equalsIgnoreCase( node_compn.attr_val("GridPanel.Height") );
    					
    					child_covered = filled_both && _100_height;
    					
    				}
    				else {
    					// Any child after the first clears the flag.
    					child_covered = false;
    				}
    				
    				swing_panel.add(comp, emplace_comp_constraints((Node_base)node_compn));
    				
    				// Incremented only after the constraints are computed, so each child sees its
    				// own zero-based index.
    				child_count++;
    				
    			}
    		};
    	}
    	
    	return component_connector;
    	
    }
    
    public static void main(String[] args) {
		System.out.println(0.73);
	}
	
}
