/*
 * Adds connectors to the painter base for shapes drawn as a path: fill colour or outline-only
 * style, border colour and width, rounded corners, and vertical and horizontal alignment. Each
 * connector casts the node's object to AbstractPathPaintDelegate, except rounded, which needs a
 * Rectangle_painter, so subclasses must instantiate a matching painter. super.init runs first, so
 * the inherited alpha, stretch, insets, keepRatio and child connectors stay registered.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.decorator.AbstractPathPaintDelegate;
import fad.swingXt.decorator.Rectangle_painter;

import fusion.lang.Objects;

import java.awt.Color;

import ixrerix.XML_element;

public abstract class Path_painter_node_base extends Painter_node_base {
	public Path_painter_node_base(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}
	@Override
	public void init() {
		super.init();
		register_connector("rounded", roundedConnector);
		register_connector("border", borderConnector);
		register_connector("borderWidth", borderWidthConnector);

		register_connector("fill", fillConnector);
		register_connector("valign", valignConnector);
		register_connector("halign", halignConnector);
	}
	public static final Attr_connector fillConnector = new Attr_connector() {
		@Override
		public void connect(Node inst, String infix, String value) {
			AbstractPathPaintDelegate painter = (AbstractPathPaintDelegate) inst.object();
			// fill="none" switches to outline style and returns without touching the fill colour;
			// any other value is decoded as a colour.
			if ("none".equalsIgnoreCase(value)) {
				painter.setStyle(AbstractPathPaintDelegate.Style.OUTLINE);
				return;
			}
			painter.setFill(Types.decodeColor(value));
		}
	};
	public static final Attr_connector borderWidthConnector = new Attr_connector() {
		@Override
		public void connect(Node inst, String infix, String value) {
			// The border width is decoded as a float, so fractional values such as 1.5 are kept.
			float size = Types.decodeFloat(value);
			AbstractPathPaintDelegate painter = (AbstractPathPaintDelegate) inst.object();
			painter.setBorderWidth(size);
		}
	};
	public static final Attr_connector roundedConnector = new Attr_connector() {

		@Override
		public void connect(Node inst, String infix, String value) {
			Rectangle_painter painter = (Rectangle_painter) Objects.cast(inst.object());
			int size = Types.decodeInt(value);
			// A positive size turns rounding on with equal corner width and height, so rounded="8"
			// gives 8 by 8 corners; zero or a negative value leaves the painter's rounding as it
			// was, which means this attribute cannot switch rounding off.
			if (size > 0) {
				painter.setRounded(true);
				painter.setRoundWidth(size);
				painter.setRoundHeight(size);
			}
		}
	};
	public static final Attr_connector borderConnector = new Attr_connector() {

		@Override
		public void connect(Node inst, String infix, String value) {
			Color color = Types.decodeColor(value);
			AbstractPathPaintDelegate painter = (AbstractPathPaintDelegate) inst.object();
			painter.setBorderPaint(color);
		}
	};
	public static final Attr_connector valignConnector = new Attr_connector() {

		@Override
		public void connect(Node inst, String infix, String value) {
			int align = Types.decodeConstant(value);
			AbstractPathPaintDelegate painter = (AbstractPathPaintDelegate) inst.object();
			painter.setValign(align);
		}
	};
	public static final Attr_connector halignConnector = new Attr_connector() {

		@Override
		public void connect(Node inst, String infix, String value) {
			int align = Types.decodeConstant(value);

			AbstractPathPaintDelegate painter = (AbstractPathPaintDelegate) inst.object();
			painter.setHalign(align);
		}
	};
}
