package fad.swingXt.action;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * The shared cut, copy and paste actions. Each follows the focused component: a text component
 * set up here keeps client properties that say whether cut, copy and paste are possible now
 * (editable, text selected), and the actions listen to them.
 */
public final class Swing_cut_copy_paste_helper {

	public static final String CUT_CLIENT_PROPERTY = "Swing_cut_copy_paste_helper.cut";
	public static final String COPY_CLIENT_PROPERTY = "Swing_cut_copy_paste_helper.copy";
	public static final String PASTE_CLIENT_PROPERTY = "Swing_cut_copy_paste_helper.paste";
	/** Client property of a component: the data flavors it can paste (an Iterable of DataFlavor). */
	private static final String PASTE_FLAVORS_CLIENT_PROPERTY = "Swing_cut_copy_paste_helper.flavors";

	private static final List<DataFlavor> TEXT_FLAVORS = List.of(DataFlavor.stringFlavor);
	private static Clipboard local_clipboard;

	public static final Action CUT_ACTION = new CutCopyAction(true);
	public static final Action COPY_ACTION = new CutCopyAction(false);
	public static final Action PASTE_ACTION = new PasteAction();

	private Swing_cut_copy_paste_helper() {
	}

	/** The system clipboard, or one of the program's own where there is none. */
	public static synchronized Clipboard clipboard() {
		if (!GraphicsEnvironment.isHeadless()) {
			try {
				return Toolkit.getDefaultToolkit().getSystemClipboard();
			} catch (Exception e) {
				// no access to the system clipboard
			}
		}
		if (local_clipboard == null)
			local_clipboard = new Clipboard("local");
		return local_clipboard;
	}

	/** Keeps the cut, copy and paste state of the text component up to date. */
	public static void setup(JTextComponent c) {
		update(c);
		c.addCaretListener(e -> update(c));
		c.addPropertyChangeListener("editable", e -> update(c));
		c.addPropertyChangeListener("enabled", e -> update(c));
	}

	private static void update(JTextComponent c) {
		boolean selection = c.getSelectionStart() != c.getSelectionEnd();
		boolean editable = c.isEditable() && c.isEnabled();
		c.putClientProperty(CUT_CLIENT_PROPERTY, selection && editable);
		c.putClientProperty(COPY_CLIENT_PROPERTY, selection && c.isEnabled());
		c.putClientProperty(PASTE_CLIENT_PROPERTY, editable);
	}

	private static boolean state(JComponent c, String key, int transferAction) {
		if (c == null)
			return false;
		Object v = c.getClientProperty(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		TransferHandler h = c.getTransferHandler();
		return h != null && (h.getSourceActions(c) & transferAction) != 0;
	}

	public static boolean isCutEnabled(JComponent c) {
		return state(c, CUT_CLIENT_PROPERTY, TransferHandler.MOVE);
	}

	public static boolean isCopyEnabled(JComponent c) {
		return state(c, COPY_CLIENT_PROPERTY, TransferHandler.COPY);
	}

	public static boolean isPasteEnabled(JComponent c) {
		if (c == null)
			return false;
		Object v = c.getClientProperty(PASTE_CLIENT_PROPERTY);
		if (v instanceof Boolean)
			return (Boolean) v;
		return c.getTransferHandler() != null && data_flavors(c) != null;
	}

	/** The flavors the component can paste: text for a text component; null when it can paste none. */
	@SuppressWarnings("unchecked")
	public static Iterable<DataFlavor> data_flavors(JComponent c) {
		if (c == null)
			return null;
		Object own = c.getClientProperty(PASTE_FLAVORS_CLIENT_PROPERTY);
		if (own instanceof Iterable)
			return (Iterable<DataFlavor>) own;
		if (c instanceof JTextComponent)
			return TEXT_FLAVORS;
		return null;
	}
}
