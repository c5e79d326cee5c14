/*
 * Arranges child components in one vertical MigLayout column with no insets, sizing each child's
 * height from its "flex" attribute. createLayout must run before children are placed: it walks the
 * child XML elements, looks up the node the processor built for each, and adds up their flex
 * values in flexTotal. emplace_comp_constraints later reads that total to turn one child's flex
 * into a percentage of the column height. It also stretches containers and horizontally filling
 * children to full width.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.Swing_panel;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;

import galteza.text.Strings;

import net.miginfocom.swing.MigLayout;

import ixrerix.XML_element;

public class VBox_node extends  Gridpanel_node_modern {


    public VBox_node(XML_element node,
                     Mapper factory, Processor processor)
    {
        super(node, factory, processor);
    }

    /**
     * Sum of the children's flex values, built in createLayout; emplace_comp_constraints divides
     * by it, so it must be filled first.
     */
    private int flexTotal = 0;

    @Override
    protected MigLayout createLayout(JComponent containingComponent)
    {
        // vertical flow layout without insets; sums up the flex values of the children
        String colConstraints ="";
        String layoutConstraints = "flowy, fill, insets 0 0";

        List children = child_nodes();
        for(int i=0; i< children.size(); i++)
        {
            XML_element child= (XML_element) children.get(i);
            Object obj = this.processor().node(child);
            // Only children the processor turned into Component_node_base instances add to the
            // flex total; other children count as zero.
            if(obj instanceof Component_node_base)
            {
                Component_node_base cnd = (Component_node_base) obj;
                flexTotal += cnd.flex_value();
            }
        }
        return new MigLayout(layoutConstraints,
                   colConstraints,
                   "[align top]");
    }


    @Override
    protected String emplace_comp_constraints(Node_base comp_node)
    {
        XML_element anchor = comp_node.node();

        String base_constraints = super.emplace_comp_constraints(comp_node);

        String flex = Strings.nullToEmpty(anchor.attr_val("flex"));

        if(!flex.isEmpty())
        {
            if(!base_constraints.isEmpty())
                base_constraints += ",";

            // Example: flex "1" with flexTotal 4 gives 1/4*100 = 25.0, so "height min:25.0%:max".
            // With a total of 0 or 1 the child takes the full height. A non-numeric flex makes
            // Double.parseDouble throw NumberFormatException.
            if( flexTotal>1)
                base_constraints += "height min:" + (Double.parseDouble(flex)/flexTotal *100.0) + "%:max";
            else
                base_constraints += "height min:max:max";

        }
        boolean is_container = comp_node instanceof Container_node_base;
        // Containers, "both" or "horizontal" fill, and a GridPanel.Fill that is present but empty
        // all stretch to full width.
        if(is_container ||
                "both".equals(anchor.attr_val("GridPanel.Fill")) ||
                "horizontal".equals(anchor.attr_val("GridPanel.Fill"))||
                "".equals(anchor.attr_val("GridPanel.Fill")))
        {
                base_constraints += ",width min:max:max";
            JComponent comp = (JComponent) comp_node.object();
            // Preferred width is raised to the maximum width while the preferred height is kept,
            // so the component asks for the whole column width.
            comp.setPreferredSize(
                    new Dimension(comp.getMaximumSize().getSize().width,
                        comp.getPreferredSize().getSize().height));
        }

        if(is_container)
            base_constraints += ",height min:max:max";

        return base_constraints;
    }

    /**
     * Attributes named GridPanel.* and flex (in any case) count as layout constraints.
     */
    protected boolean is_attr_constrain(String name)
    {
        return name.startsWith("GridPanel.") || "flex".equalsIgnoreCase(name);
    }

}
