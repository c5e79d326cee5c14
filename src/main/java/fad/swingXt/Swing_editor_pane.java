/*
 * An HTML-capable editor pane that installs its own HTML editor kit and registers styled-text
 * formatting actions under command names. Painting runs through a delegate support object, and the
 * standard text rendering is offered to it as one painter. Data binding is bound when the
 * component joins a displayable hierarchy and unbound when it leaves. A lazily created combo box
 * rewrites the paragraphs of the selection with a chosen HTML tag. A caret listener is created
 * once a styled kit is set and is registered in addNotify.
 */
package fad.swingXt;

import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_cut_copy_paste_helper;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.html.Swing_html_editor_kit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class Swing_editor_pane extends JEditorPane implements BindingSupport,
		Painter_support {

	public Swing_editor_pane() {
		init();
	}

	public Swing_editor_pane(String type, String text) {
		super(type, text);
		init();
	}

	public Swing_editor_pane(String url) throws IOException {
		super(url);
		init();
	}

	public Swing_editor_pane(URL url) throws IOException {
		super(url);
		init();
	}

	/**
	 * Each constructor ends here, after the superclass has chosen a kit. The custom kit is
	 * registered for text/html first, so a pane that already holds an HTML kit for that type is
	 * switched to it. The paint support is created here, and painting needs it.
	 */
	private void init() {
		putClientProperty(HONOR_DISPLAY_PROPERTIES, true);
		// The kit map is per instance, so other editor panes keep their own kit for text/html.
		setEditorKitForContentType("text/html", new Swing_html_editor_kit());
		if (getEditorKit() instanceof HTMLEditorKit
				&& getContentType().equals("text/html")) {
			setEditorKit(getEditorKitForContentType("text/html"));
		}
		addMouseListener(new Swing_text_contextmenu_listener());
		ps = new Paint_delegate_support_default<Swing_editor_pane>(this);
		initActions();
		Swing_cut_copy_paste_helper.setup(this);
	}

	/**
	 * These keys are the action commands that callers such as main set on their actions. The
	 * StyledEditorKit actions only act on editors that hold a styled document.
	 */
	private void initActions() {
		ActionMap am = getActionMap();
		am.put("cmd_font_bold", new StyledEditorKit.BoldAction());
		am.put("cmd_font_italic", new StyledEditorKit.ItalicAction());
		am.put("cmd_font_underline", new StyledEditorKit.UnderlineAction());
		am.put("cmd_align_left", new StyledEditorKit.AlignmentAction("cmd_align_left", StyleConstants.ALIGN_LEFT));
		am.put("cmd_align_right", new StyledEditorKit.AlignmentAction("cmd_align_right", StyleConstants.ALIGN_RIGHT));
		am.put("cmd_align_center", new StyledEditorKit.AlignmentAction("cmd_align_center", StyleConstants.ALIGN_CENTER));
		am.put("cmd_align_justified", new StyledEditorKit.AlignmentAction("cmd_align_justified", StyleConstants.ALIGN_JUSTIFIED));
		
	}
	
	@Override
	public void setEditorKit(EditorKit kit) {
		super.setEditorKit(kit);
		// The handler is created once, on the first StyledEditorKit installed; HTMLEditorKit is
		// one. It is only registered as a listener in addNotify.
		if (kit instanceof StyledEditorKit && caretHandler == null) {
			caretHandler = new CaretHandler();
		}
	}

	@Override
	public void setText(String t) {
		// The markup is rewritten by Swing.scale_px before parsing, so pixel values in the text
		// pass through that scaling.
		t = Swing.scale_px(t);
		super.setText(t);
		// The caret goes back to the start of the new content.
		setCaretPosition(0);
	}

	@Override
	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}

	@Override
	public void doLayout() {
		super.doLayout();
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
	}

	// ============ PAINT AREA ============
	private Paint_delegate_support_default<Swing_editor_pane> ps;

	public void setPainters(Map<Integer, List<Paint_delegate_base>> painters) {
		ps.setPainters(painters);
	}

	public List<Paint_delegate_base> getPainters() {
		return ps.getPainters();
	}

	/**
	 * This lets the ordinary text rendering appear as one painter among the delegates. It calls
	 * the superclass paintComponent directly, bypassing this class's override, so painting does
	 * not loop back into ps. doPaint draws nothing.
	 */
	private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
		public void paint(java.awt.Graphics2D g, JComponent jc, int width,
				int height) {
			Swing_editor_pane.super.paintComponent(g);
		}

		public void doPaint(java.awt.Graphics2D g, JComponent jc, int width,
				int height) {
		}
	};

	public Paint_delegate_base<JComponent> getComponentPainter() {
		return componentPainter;
	}

	public void setComponentTransparency(float transparency) {
		ps.setComponentTransparency(transparency);
	}

	public void setPainter(Integer key, Paint_delegate_base painter) {
		ps.setPainter(key, painter);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Hints are set on the incoming graphics before create(), so the copy inherits them. The
		// copy is disposed afterwards, so clip or transform changes made by painters do not reach
		// the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g;
		Swing.setup_text_anti_aliasing(g2);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2 = (Graphics2D) g2.create();
		ps.paint(g2, this, getWidth(), getHeight());
		g2.dispose();
	}

	// ============ DND AREA ============

	private final DefaultBindingSupport bs = new DefaultBindingSupport(this);

	@Override
	public synchronized void setDropTarget(final DropTarget dt) {
		super.setDropTarget(dt);
	}

	/**
	 * Any drop target is removed while the peer is created and binding runs, then set again. The
	 * caret listener added here is removed in removeNotify, so repeated add/remove cycles keep at
	 * most one registration.
	 */
	@Override
	public void addNotify() {
		DropTarget t = getDropTarget();
		if (t != null)
			setDropTarget(null);
		super.addNotify();
		getBindingSupport().bind();
		if (t != null)
			setDropTarget(t);
		addCaretListener(caretHandler);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		getBindingSupport().unbind();
		removeCaretListener(caretHandler);
	}

	public void unbind() {
		getBindingSupport().unbind();
	}

	private DefaultBindingSupport getBindingSupport() {
		return bs;
	}

	public void setBindingPath(String path, Object source) {
		getBindingSupport().setBindingPath(path, source);
	}

	public String getBindingPath() {
		return getBindingSupport().getBindingPath();
	}

	public BindingContext getBindingContext() {
		return getBindingSupport().getBindingContext();
	}

	public Binding getBinding() {
		return getBindingSupport().getBinding();
	}

	private final Hyperlink_visit_listener linkVisitor = new Hyperlink_visit_listener(
			this);

	private JComboBox selector;

	private CaretListener caretHandler;

	/**
	 * The selector is built on first request and reused afterwards; every caller gets the same
	 * combo box.
	 */
	public JComboBox getParagraphSelector() {
		if (selector == null) {
			selector = new ParagraphSelector();
		}
		return selector;
	}

	/**
	 * Documents that are not HTML are ignored. The attributes of the paragraph at the selection
	 * start are copied, and the element name is swapped for the tag. They are then written with
	 * replace=true over the selected range, so every paragraph in the range takes the first
	 * paragraph's attributes. The range end is inclusive, so a collapsed selection still changes
	 * the caret's paragraph.
	 */
	protected void applyTag(HTML.Tag tag) {
		if (!(getDocument() instanceof HTMLDocument)) {
			return;
		}

		final HTMLDocument h_doc = (HTMLDocument) getDocument();

		final int start = getSelectionStart();
		final int end = getSelectionEnd();

		Element elem = h_doc.getParagraphElement(start);
		MutableAttributeSet set = new SimpleAttributeSet(elem.getAttributes());
		set.addAttribute(StyleConstants.NameAttribute, tag);

		h_doc.setParagraphAttributes(start, end - start, set, true);
	}

	/**
	 * Demo: the buttons reach the pane's actions only through the command names registered in
	 * initActions.
	 */
	public static void main(String[] args) {
		final Swing_frame frame = new Swing_frame();
		final Swing_editor_pane jep = new Swing_editor_pane("text/html", "");
		JComboBox box = jep.getParagraphSelector();
		jep.setText("<html>ein test<br/>tetetetete<br/></html>");
		Box b = new Box(BoxLayout.X_AXIS);
		{
			b.add(box);
			Swing_action act = new Swing_action("bold");
			act.setActionCommand("cmd_font_bold");
			act.setController(jep);
			b.add(new JButton(act));
			
			act = new Swing_action("italic");
			act.setActionCommand("cmd_font_italic");
			act.setController(jep);
			b.add(new JButton(act));
			
			act = new Swing_action("underline");
			act.setActionCommand("cmd_font_underline");
			act.setController(jep);
			b.add(new JButton(act));
			
			act = new Swing_action("left");
			act.setActionCommand("cmd_align_left");
			act.setController(jep);
			b.add(new JButton(act));
			
			act = new Swing_action("center");
			act.setActionCommand("cmd_align_center");
			act.setController(jep);
			b.add(new JButton(act));
			
			act = new Swing_action("right");
			act.setActionCommand("cmd_align_right");
			act.setController(jep);
			b.add(new JButton(act));
			
		}
		frame.addComponent(b);
		frame.addComponent(jep);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Combo box that applies the chosen HTML tag to the current paragraph.
	 */
	private class ParagraphSelector extends JComboBox implements ItemListener {

		/**
		 * Maps each tag to the label shown by the renderer. The model itself holds the tags.
		 */
		private final Map itemMap = new HashMap();

		public ParagraphSelector() {
			super();

			itemMap.put(HTML.Tag.P, "Paragraph");
			itemMap.put(HTML.Tag.H1, "Heading 1");
			itemMap.put(HTML.Tag.H2, "Heading 2");
			itemMap.put(HTML.Tag.H3, "Heading 3");
			itemMap.put(HTML.Tag.H4, "Heading 4");
			itemMap.put(HTML.Tag.H5, "Heading 5");
			itemMap.put(HTML.Tag.H6, "Heading 6");
			itemMap.put(HTML.Tag.PRE, "Preformatted");

			Vector v = new Vector();
			v.addElement(HTML.Tag.P);
			v.addElement(HTML.Tag.H1);
			v.addElement(HTML.Tag.H2);
			v.addElement(HTML.Tag.H3);
			v.addElement(HTML.Tag.H4);
			v.addElement(HTML.Tag.H5);
			v.addElement(HTML.Tag.H6);
			v.addElement(HTML.Tag.PRE);

			// The order of the vector is the order shown in the list.
			setModel(new DefaultComboBoxModel(v));
			setRenderer(new ParagraphRenderer());
			addItemListener(this);
			// Because the combo box cannot take focus, a click on it does not move focus away from
			// the editor.
			setFocusable(false);
		}

		public void itemStateChanged(ItemEvent event) {
			// The cast holds because the model contains only HTML.Tag values.
			HTML.Tag t = (HTML.Tag) event.getItem();

			applyTag(t);
		}

		private class ParagraphRenderer extends DefaultListCellRenderer {
			public ParagraphRenderer() {
				setOpaque(true);
			}

			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				// The shown text is the label from itemMap, not the tag's own string.
				setText((String) itemMap.get(value));
				return this;
			}
		}
	}
	
	private class CaretHandler implements CaretListener {
		public void caretUpdate(CaretEvent e) {
			// The cast relies on the handler being created only after a StyledEditorKit is set;
			// that kit creates StyledDocuments. The alignment is read from the character element
			// at the caret position.
			StyledDocument doc = (StyledDocument) getDocument();
			Element element = doc.getCharacterElement(e.getDot());
			switch (StyleConstants.getAlignment(element.getAttributes())) {
			case StyleConstants.ALIGN_CENTER:
				break;
				
			case StyleConstants.ALIGN_LEFT:
				break;
				
			case StyleConstants.ALIGN_RIGHT:
				break;
				
			case StyleConstants.ALIGN_JUSTIFIED:
				break;
			}
		}
	}
	
}
