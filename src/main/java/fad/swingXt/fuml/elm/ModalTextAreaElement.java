/*
 * Provides a markup element and its component, ModalTextArea. The component shows one line of text
 * in a non-editable Swing_combobox and edits it in a popup holding a multi-line JTextArea. A click
 * toggles the popup and a key press opens it. On opening, the area is loaded from the stored text;
 * when the popup hides, the area's text is committed through setText, so getText reflects only
 * closed edits. Key and document listeners registered on the component reach the area, and binding
 * is attached in addNotify and detached in removeNotify.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_combobox;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.renderer.LabelRendererController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

import ixrerix.XML_element;

public class ModalTextAreaElement extends Component_node_base
{
    public ModalTextAreaElement(XML_element element, Mapper mapper, Processor processor)
    {
        super(element, mapper, processor);
    }

    public Object instantiate()
    {
        return new ModalTextArea();
    }

    /**
     * Shows the component with three lines of sample text in a 400 by 400 frame, for trying it by
     * hand.
     */
    public static void main(String[] args)
    {
        Swing_frame frame = new Swing_frame();

        ModalTextArea area = new ModalTextArea();
        area.setText("Hallo\nDies ist ein mehrzeiliges Eingabefeld in Form einer ComboBox\nSehr viel Text steht drin");

        Swing_panel p = new Swing_panel(new BorderLayout());
        p.add(area, BorderLayout.NORTH);
        p.add(new TextField(), BorderLayout.SOUTH);
        frame.addComponent(p);
        frame.setSize(400, 400);
        frame.setVisible(true);
    }

    public static class ModalTextArea extends JComponent implements
            BindingSupport
    {
        /**
         * Display only: after setText it holds the committed text as its single, selected item.
         */
        private final Swing_combobox textField;

        private final JTextArea textArea;

        private final JButton button;

        private String text;

        private static final int LEFT_MARGIN = 2;

        private static final int RIGHT_MARGIN = 2;

        private JPopupMenu popup;

        public ModalTextArea()
        {
            textField = new Swing_combobox();
            textArea = new JTextArea(5, 50);
            button = new JButton("...");

            init();
        }




        /**
         * The only listener work happens as the popup hides: the area's text is committed then.
         * This means setPopupVisible(false) saves what was typed.
         */
        public JPopupMenu createPopup()
        {
            JPopupMenu retval = new JPopupMenu();
            retval.addPopupMenuListener(new PopupMenuListener()
            {

                public void popupMenuCanceled(PopupMenuEvent event)
                {
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
                {
                    setText(textArea.getText());
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent event)
                {
                }
            });

            retval.setLayout(new BorderLayout());
            retval.add(new JScrollPane(textArea));
            return retval;
        }




        /**
         * Key listeners are routed to the popup's text area rather than to this component, so they
         * see typing done in the popup. removeKeyListener mirrors this, so each listener is
         * removed from the same place it was added.
         */
        public synchronized void addKeyListener(KeyListener l)
        {
            textArea.addKeyListener(l);
        }




        public synchronized void removeKeyListener(KeyListener l)
        {
            textArea.removeKeyListener(l);
        }




        /**
         * Strips mouse, input-method and key listeners from a JComponent and, depth first, from
         * its JComponent descendants. Each of them then gets a key listener that opens the closed
         * popup and a mouse listener that toggles it on click. Components that are not JComponents
         * are skipped, along with their children.
         */
        private void removeMouseEvents(Component child)
        {
            if (child instanceof JComponent)
                {
                    JComponent jc = (JComponent) child;

                    Component[] cs = jc.getComponents();

                    for (int i = 0; i < cs.length; i++)
                        removeMouseEvents(cs[i]);

                    MouseListener[] ml = child.getMouseListeners();
                    for (MouseListener listener : ml)
                        child.removeMouseListener(listener);

                    InputMethodListener[] il = child
                            .getInputMethodListeners();
                    for (InputMethodListener listener : il)
                        child.removeInputMethodListener(listener);

                    KeyListener[] kl = child.getKeyListeners();
                    for (KeyListener listener : kl)
                        {
                            System.out.println(listener);
                            child.removeKeyListener(listener);
                        }

                    child.addKeyListener(new KeyListener()
                    {
                        public void keyPressed(KeyEvent event)
                        {
                            // A key press only opens the popup; closing is left to a click or to
                            // the popup itself.
                            if (!ModalTextArea.this.isPopupVisible())
                                {
                                    ModalTextArea.this.toggleOpenClose();
                                }
                        }

                        public void keyReleased(KeyEvent event)
                        {
                        }

                        public void keyTyped(KeyEvent event)
                        {
                        }
                    });

                    child.addMouseListener(new MouseAdapter()
                    {
                        public void mouseClicked(MouseEvent e)
                        {
                            ModalTextArea.this.toggleOpenClose();
                        }
                    });
                }
        }




        protected void toggleOpenClose()
        {
            setPopupVisible(!isPopupVisible());
        }




        public boolean isPopupVisible()
        {
            return popup.isVisible();
        }

        /**
         * Opening reloads the area from getText(), so edits left over from an earlier opening are
         * replaced by the committed value. Focus then moves into the area so typing lands there.
         * Closing calls setVisible(false), which triggers the commit in the popup listener.
         */
        public void setPopupVisible(boolean visible)
        {
            if (visible)
                {
                    Point location = getPopupLocation();
                    setInitialText(getText());
                    popup.show(this, location.x, location.y);
                    textArea.requestFocus();
                }
            else
                popup.setVisible(false);
        }




        /**
         * Document listeners, except Swing's own text UI, caret and accessibility listeners, are
         * detached while the text is loaded, so filling the area fires no document events to
         * them. They are reattached in their original order. A document that is not an
         * AbstractDocument keeps its listeners and does fire.
         */
        private void setInitialText(String t)
        {
            DocumentListener[] listeners = null;
            if (textArea.getDocument() instanceof AbstractDocument)
                {
                    listeners = ((AbstractDocument) textArea.getDocument())
                            .getListeners(DocumentListener.class);
                    for (DocumentListener l : listeners)
                        if (!isSwingListener(l))
                            textArea.getDocument().removeDocumentListener(l);
                }

            textArea.setText(t);

            if (listeners != null)
                {
                    for (DocumentListener l : listeners)
                        if (!isSwingListener(l))
                            textArea.getDocument().addDocumentListener(l);
                }
        }

        private static boolean isSwingListener(DocumentListener l)
        {
            return l.getClass().getName().startsWith("javax.swing.");
        }




        /**
         * Works in this component's coordinates. bounds becomes the usable screen area (the screen
         * minus its insets), shifted by the screen origin. The requested rectangle is flipped
         * above the component when it would run past the bottom of that area and is shorter than
         * it. Example: component at screen y 900, a 1080-high screen, bottom inset 40 and top
         * inset 0. bounds then spans -900 to 140. py 24 plus ph 200 gives 224, which is past 140,
         * so y becomes -200 and the popup opens above. x, width and height are returned unchanged.
         */
        protected Rectangle computePopupBounds(int px, int py, int pw, int ph)
        {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            GraphicsConfiguration graphicsConfig = getGraphicsConfiguration();
            Point location = new Point();

            // screen origin expressed in this component's coordinates
            SwingUtilities.convertPointFromScreen(location, this);

            Rectangle bounds;

            if (graphicsConfig != null)
                {
                    Insets insets = toolkit.getScreenInsets(graphicsConfig);
                    bounds = graphicsConfig.getBounds();
                    bounds.width -= (insets.left + insets.right);
                    bounds.height -= (insets.top + insets.bottom);
                    bounds.x += (location.x + insets.left);
                    bounds.y += (location.y + insets.top);
                }
            else
                {
                    bounds = new Rectangle(location, toolkit.getScreenSize());
                }

            Rectangle rect = new Rectangle(px, py, pw, ph);

            if (py + ph > bounds.y + bounds.height && ph < bounds.height)
                {
                    rect.y = -rect.height;
                }

            return rect;
        }




        /**
         * Popup width is the component width minus its left and right insets, and height is a
         * fixed 200. Placement starts just below the component, with y equal to its height. Only
         * the resulting location is used.
         */
        private Point getPopupLocation()
        {
            Dimension size = getSize();
            Insets insets = getInsets();
            size.setSize(size.width
                    - (insets.right + insets.left), 200);

            Rectangle popupBounds = computePopupBounds(0, getBounds().height,
                    size.width, size.height);
            popupBounds.getSize();
            return popupBounds.getLocation();
        }




        /**
         * The combo box is stripped of its listeners, and its input and action maps are cleared,
         * before anything else, so the toggle listeners replace its own mouse and keyboard
         * handling. The popup is built afterwards, around the area.
         */
        private void init()
        {
            setLayout(new BorderLayout());

            removeMouseEvents(textField);
            textField.getInputMap().clear();
            textField.getActionMap().clear();

            Swing.transferFocusPatch(textArea);
            popup = createPopup();

            textField.setEditable(false);
            // The prototype value sizes the combo box, so its preferred width does not follow the
            // current text.
            textField.setPrototypeDisplayValue("Hallo");
            textField.setOpaque(true);
            textField.setRendererController(new LabelRendererController());

            add(textField, BorderLayout.CENTER);
        }




        /**
         * Background lives on the combo box, which fills the component, so that is what gets
         * painted and what getBackground reports.
         */
        public void setBackground(Color c)
        {
            textField.setBackground(c);
        }

        public Color getBackground()
        {
            return textField.getBackground();
        }




        /**
         * This is the popup area's document, so listeners added through it see edits made in the
         * popup and stay silent while setInitialText loads it.
         */
        public Document getDocument()
        {
            return textArea.getDocument();
        }




        /**
         * The area is not touched here; it picks up the new value the next time the popup opens.
         */
        public void setText(String text)
        {
            this.text = text;
            textField.removeAllItems();
            textField.addItem(text);
            textField.setSelectedItem(text);
        }




        public String getText()
        {
            return text;
        }




        /**
         * Field initialisers run before the constructor body, so bs exists even though it is
         * declared after the constructor.
         */
        private final DefaultBindingSupport bs = new DefaultBindingSupport(this);

        /**
         * Binds after super.addNotify(), once the component is in its hierarchy; removeNotify
         * unbinds before the component leaves it.
         */
        public void addNotify()
        {
            super.addNotify();
            this.getBindingSupport().bind();
        }

        public void removeNotify()
        {
            this.getBindingSupport().unbind();
            super.removeNotify();
        }

        public void unbind()
        {
            this.getBindingSupport().unbind();
        }

        private DefaultBindingSupport getBindingSupport()
        {
            return bs;
        }

        public void setBindingPath(String path, Object data)
        {
            getBindingSupport().setBindingPath(path, data);
        }

        public String getBindingPath()
        {
            return getBindingSupport().getBindingPath();
        }

        public BindingContext getBindingContext()
        {
            return getBindingSupport().getBindingContext();
        }

        public Binding getBinding()
        {
            return getBindingSupport().getBinding();
        }
    }
}
