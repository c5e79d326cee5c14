/*
 * Base element for painter markup that builds Paint_delegate_base objects. init registers
 * attribute connectors for alpha, stretch, insets and keepRatio. It also registers child
 * connectors that add nested Rectangle, Text, Image and SimpleGradient painters to the parent
 * delegate, or hand grayscale, HSB and color-tint children to it as filters. Once connected, the
 * delegate is marked with the managed property. Subclasses supply instantiate and must produce a
 * Paint_delegate_base, since every connector casts the node's object to that type.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.fuml.Grammar;

import java.awt.AlphaComposite;
import java.awt.Insets;
import java.awt.image.BufferedImageOp;

import ixrerix.XML_element;

public abstract class Painter_node_base extends Node_base {
	public Painter_node_base(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder, false);
	}
	protected void on_connected(boolean created) {
		super.on_connected(created);
		Paint_delegate_base t = (Paint_delegate_base) object();
		// Runs after the superclass handling, so a connected delegate always carries the managed
		// property.
		t.put_property("managed", true);
	}
	@Override
	public void init() {
		// super.init is not called, so only the connectors registered here and by subclasses
		// apply.
		register_connector("alpha", alphaConnector);
		register_connector("stretch", stretchConnector);
		register_connector("insets", insetsConnector);
		register_connector("keepRatio", keepRatioConnector);
		register_connector(Grammar.Rectangle.tagname(), paintDelegateConnector);
		register_connector(Grammar.Text.tagname(), paintDelegateConnector);
		register_connector(Grammar.Image.tagname(), paintDelegateConnector);
		register_connector(Grammar.SimpleGradient.tagname(), paintDelegateConnector);
		register_connector(Grammar.GrayscaleFilter.tagname(), imageFilterConnector);
		register_connector(Grammar.HSBFilter.tagname(), imageFilterConnector);
		register_connector(Grammar.ColorTintFilter.tagname(), imageFilterConnector);
	}
	/**
	 * Adds the child node's delegate into the parent's delegate, so nested painters become part of
	 * the parent.
	 */
	private static final Connector paintDelegateConnector = new Connector() {
		@Override
		public void connect(Node inst, Node pi) {
			Paint_delegate_base t = (Paint_delegate_base) inst.object();
			Paint_delegate_base pi2 = (Paint_delegate_base) pi.object();
			t.add(pi2);
		}
	};

	/**
	 * The child's object must be a BufferedImageOp; it is handed to the parent delegate's
	 * setFilters.
	 */
	private static final Connector imageFilterConnector = new Connector() {
		@SuppressWarnings("deprecation")
		@Override
		public void connect(Node inst, Node pi) {
			Paint_delegate_base t = (Paint_delegate_base) inst.object();
			BufferedImageOp obj = (BufferedImageOp) pi.object();
			t.setFilters(obj);
		}
	};
	public static final Attr_connector keepRatioConnector = new Attr_connector() {

		@Override
		public void connect(Node inst, String infix, String value) {
			Paint_delegate_base t = (Paint_delegate_base) inst.object();
			t.setKeepAspectRatioEnabled(Types.bool(value));
		}
	};
	
	/**
	 * Returns the width attribute decoded as an int, or 0 when the attribute is empty; for example
	 * width="120" gives 120.
	 */
	public int getWidth() {
		String width = attr_val("width");
		if (width.length() > 0) {
			return Types.decodeInt(width);
		}
		return 0;
		
	}
	/**
	 * Same rule as getWidth, applied to the height attribute: an empty value yields 0.
	 */
	public int getHeight() {
		String height = attr_val("height");
		if (height.length() > 0) {
			return Types.decodeInt(height);
		}
		return 0;
		
	}
	public static final Attr_connector insetsConnector = new Attr_connector() {
		@Override
		public void connect(Node inst, String infix, String value) {
			Insets insets = Types.decodeInsets(value);
			Paint_delegate_base t = (Paint_delegate_base) inst.object();
			t.setInsets(insets);
		}
	};
	public static final Attr_connector stretchConnector = new Attr_connector() {
		@Override
		public void connect(Node inst, String attr, String value) {
			Paint_delegate_base del = (Paint_delegate_base) inst.object();
			// Values match case-insensitively: both sets both stretches, vertical or horizontal
			// sets one and clears the other, and none clears both; any other value leaves the
			// current stretch settings untouched.
			if ("both".equalsIgnoreCase(value)) {
				del.setHorizontalStretch(true);
				del.setVerticalStretch(true);
			}
			else if ("vertical".equalsIgnoreCase(value)) {
				del.setVerticalStretch(true);
				del.setHorizontalStretch(false);
			}
			else if ("horizontal".equalsIgnoreCase(value)) {
				del.setHorizontalStretch(true);
				del.setVerticalStretch(false);
			}
			else {
				if ("none".equalsIgnoreCase(value)) {
					del.setHorizontalStretch(false);
					del.setVerticalStretch(false);
				}
			}
		}
	};
	public static final Attr_connector alphaConnector = new Attr_connector() {

		@Override
		public void connect(Node inst, String attr, String value) {
			// Builds a SRC_OVER composite with the decoded float as its alpha, so alpha="0.5"
			// paints the delegate at half opacity; AlphaComposite.getInstance throws
			// IllegalArgumentException for values outside 0.0 to 1.0.
			AlphaComposite alpha = AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, Types.decodeFloat(value));
			Paint_delegate_base p = (Paint_delegate_base) inst.object();
			p.setComposite(alpha);
		}
	};
}
