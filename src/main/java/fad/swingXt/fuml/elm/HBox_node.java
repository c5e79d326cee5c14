/*
 * Lays out children in a single horizontal flow, reusing the grid panel's per-child constraints.
 * createLayout first sums the flex values of all Component_node_base children into flexTotal and
 * returns a nogrid MigLayout with baseline-aligned rows. emplace_comp_constraints then appends
 * each child's width share. Because the column and row definitions are never read here, the base
 * class treats every child as column 0 and adds no definition alignment.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;

import java.util.List;

import javax.swing.JComponent;

import galteza.text.Strings;

import net.miginfocom.swing.MigLayout;

import ixrerix.XML_element;

public class HBox_node extends Gridpanel_node_modern{
	
	public HBox_node( XML_element elm, Mapper ui_gen, Processor util) {
		super(elm, ui_gen, util);
	}
	
	/**
	 * Sum of child flex values, filled in createLayout before any child is connected.
	 */
	private int flexTotal = 0;
	
	@Override
	protected MigLayout createLayout(JComponent comp){
		
		// calculate flex parameters
		List<XML_element> child_nodes = child_nodes();
		
		for (int i = 0; i < child_nodes.size(); i++) {
			
			XML_element child_elm = child_nodes.get(i);
			Object elm_proc = processor().node(child_elm);
			
			if(elm_proc instanceof Component_node_base){
				flexTotal +=  ((Component_node_base)elm_proc).flex_value();
			}
		}
		
		return new MigLayout("nogrid, insets 0 0", "", "[align base]");
	}
	
	@Override
	protected String emplace_comp_constraints( Node_base ref_compn ){
	
		XML_element elm = ref_compn.node();
		
		String cc = super.emplace_comp_constraints(ref_compn);
		
		String flex = Strings.nullToEmpty( elm.attr_val("flex") );
		
		if(!flex.isEmpty()){
			if(!cc.isEmpty()){
				cc += ",";
			}
			
			// With a total above 1 the child gets its share as a percentage; flex 1 of total 4
			// gives "width min:25.0%:max". Otherwise, unless Fill is "none", it gets
			// "min:max:max".
			if(flexTotal>1){
				cc += "width min:" + (Double.parseDouble(flex) / flexTotal * 100.0) + "%:max";
			}
			else if( !"none".equals( elm.attr_val("GridPanel.Fill") ) ){
				cc += "width min:max:max";
			}
			
			
		}
		
		return cc;
	}
	
	@Override
	protected boolean is_attr_constrain(String key) {
		// Unlike the grid panel, only GridPanel.* keys and flex (in any case) count as constraint
		// attributes.
		return key.startsWith("GridPanel.") || "flex".equalsIgnoreCase(key);
	}
	
	
}
