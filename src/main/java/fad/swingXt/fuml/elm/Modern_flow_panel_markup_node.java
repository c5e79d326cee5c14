/*
 * Markup element producing a transparent Swing_panel laid out by MigLayout. Children flow in rows
 * of three columns that fill the width, with no insets and no gaps. The panel ignores any
 * constraints passed with an added child and always uses grow, so each child stretches to fill its
 * cell. It logs each child's minimum width when added and, while painting, logs its own size
 * whenever that differs from the last painted size.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_panel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import net.miginfocom.swing.MigLayout;

import ixrerix.XML_element;

public class Modern_flow_panel_markup_node extends Panel_node_base
{
    public Modern_flow_panel_markup_node(XML_element element, Mapper mapper,
            Processor processor)
    {
        super(element, mapper, processor);
    }

    public Modern_flow_panel instantiate()
    {
        Modern_flow_panel retval = new Modern_flow_panel();
        // Not opaque, so the parent's background shows through between children.
        retval.setOpaque(false);
        return retval;
    }

    /**
     * panel laying out its children in three growing columns.
     */
    private class Modern_flow_panel extends Swing_panel
    {
        private final MigLayout layout;

        private Dimension size;

        public Modern_flow_panel()
        {
            this.layout = new MigLayout();
            this.layout.setLayoutConstraints("wrap 3, fillx, insets 0 0, gap 0 0");
            setLayout(layout);
        }

        protected void addImpl(Component comp, Object constraints, int index)
        {
            String constr = "grow";
            System.out.println("adding component minimal width "
                    + comp.getMinimumSize().width);

            super.addImpl(comp, constr, index);
        }

        protected void paintComponent(Graphics g)
        {
            if (size == null || !size.equals(getSize()))
                {
                    size = getSize();
                    System.out.println("size recalculate " + size);
                }

            super.paintComponent(g);
        }
    }
}
