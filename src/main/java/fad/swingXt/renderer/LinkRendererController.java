/*
 * Renders a cell as a hyperlink, with a strip of 20-pixel action icons at its right edge.
 * configureState rebuilds the per-row action list from the registered actions the row's node
 * supports and always appends a delete action last. configurePainter draws the icons and sets an
 * icon tooltip while the mouse rolls over the cell. On a click, the distance from the cell's right
 * edge is turned into an action index: clicks on an icon start that action as a node task. Clicks
 * elsewhere run the click action, or open the node's document by id when no click action is set.
 */
package fad.swingXt.renderer;

import fad.lang.Resources;
import fad.swingXt.Swing;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_hyperlink;
import fad.swingXt.Swing_list;
import fad.swingXt.action.Swing_action;
import fad.swingXt.decorator.ComponentPainterSupport;
import fad.swingXt.decorator.ImagePaintDelegate;
import fad.swingXt.node.NodePopup;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_task;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Open_action;

public class LinkRendererController extends AbstractRendererController<Swing_hyperlink> {

    private String text;
    private Swing_action clickAction;
    /**
     * Tooltip restored at every configurePainter, before a hovered icon's name temporarily
     * replaces it.
     */
    private String defaultTooltip;
    /**
     * Delete icon, loaded once when the class is loaded and shared by every instance.
     */
    private static final Icon icon;

    static {
        Image image = Resources.getImage(LinkRendererController.class
                , "images/content-close-grey.png");

        icon = new ImageIcon(image);
    }

    /**
     * Actions registered through addAction. Only those the current row's node supports are copied
     * into actions.
     */
    private List<Swing_action> displayableActions = new ArrayList();
    /**
     * Per-row render list, rebuilt on each configureState. The delete action is always last, so it
     * sits rightmost at index 0.
     */
    private List<Swing_action> actions = new ArrayList();

    public LinkRendererController() {
        super();
        init();
    }

    public LinkRendererController(StringConverter controller) {
        super();
        setStringConverter(controller);
        init();
    }

    private void init() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Swing_action getClickAction() {
        return clickAction;
    }

    public void setClickAction(Swing_action clickAction) {
        this.clickAction = clickAction;
    }

    protected void configurePainter() {
        super.configurePainter();
        setTooltipText(defaultTooltip);
        Swing_hyperlink renderer = getRendererComponent();

        // The parent stores the last mouse position as the "__rollOver__" client property; null
        // means no hover.
        Point mouse = (Point) getParent().getClientProperty("__rollOver__");
        if (mouse != null && hasRollover(mouse)) {

            int idx = mouseToActionIndex(mouse);
            // Index 0 is the rightmost icon, so it maps to the last list entry.
            if (idx > -1 && idx < actions.size())
                super.setTooltipText(actions.get(actions.size() - idx - 1).getName());

            for (int i = 0; i < actions.size(); i++) {
                Icon icon = (Icon) ((Action) actions.get(actions.size() - i - 1)).getValue("__Icon__");
                Border border = super.createBorder();
                int right = 0;
                if (border != null)
                    right = border.getBorderInsets(getRendererComponent()).right;
                if (icon instanceof ImageIcon) {
                    Image image = ((ImageIcon) icon).getImage();
                    ImagePaintDelegate d = new ImagePaintDelegate(image);
                    d.setImage(image);
                    d.setWidth(15);
                    d.setHeight(15);
                    d.setAlignmentEnabled(true);
                    d.setHalign(SwingConstants.RIGHT);
                    d.setHorizontalStretch(false);
                    d.setVerticalStretch(false);
                    // Icon i is inset i*20 pixels plus the base border's right inset from the
                    // right edge, matching the arithmetic in mouseToActionIndex.
                    d.setInsets(new Insets(0, 0, 0, i * 20 + right));
                    renderer.setPainter(ComponentPainterSupport.FOREGROUND_LAYER + i, d);

                }
            }
        }
        else {
            for (int i = 0; i < actions.size(); i++) {
                // Clears the icon layers for the current action count, so no icons show without a
                // hover.
                renderer.setPainter(ComponentPainterSupport.FOREGROUND_LAYER + i, null);
            }
        }
    }

    /**
     * Reserves 20 pixels on the right per action, placed inside any border the superclass
     * supplies.
     */
    protected Border createBorder() {
        int num_actions = actions.size();
        AbstractBorder b = new EmptyBorder(0, 0, 0, 20 * num_actions);
        Border superBorder = super.createBorder();
        if (superBorder != null)
            b = new CompoundBorder(superBorder, b);
        return b;
    }

    protected void configureContent() {
        getRendererComponent().setText(getText() == null ? getStringValue() : getText());
    }

    protected void configureState() {
        // Rebuilt here, before super.configureState, so later reads of actions see the current
        // row's list.
        actions.clear();
        UI_node node = getNode();
        if (node != null) {
            for (Swing_action a : displayableActions) {
                if (node.hasAction(a.getActionCommand())) {
                    // Make a copy for rendering.
                    Swing_action aCopy = new Swing_action();
                    aCopy.setActionCommand(a.getActionCommand());
                    aCopy.setIcon(a.getSmallIcon());
                    actions.add(aCopy);
                }
            }
        }

        Swing_action a = new Swing_action();
        a.setActionCommand("cmd_delete");
        a.setIcon(icon);
        actions.add(a);
        super.configureState();
        getRendererComponent().setForeground(getForeground());
        Point mouse = (Point) getParent().getClientProperty("__rollOver__");
        if (mouse == null)
            getRendererComponent().getModel().setRollover(false);
        else {
            if (hasRollover(mouse)) {
                getRendererComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                getRendererComponent().getModel().setRollover(true);
            }
            else {
                getRendererComponent().getModel().setRollover(false);
                getRendererComponent().setCursor(Cursor.getDefaultCursor());
            }
        }

    }

    protected Swing_hyperlink createRendererComponent() {
        Swing_hyperlink hl = new Swing_hyperlink();
        // margin: top left bottom right
        hl.setMargin(new Insets(30, 120, 30, 30));
        hl.setBorder(new EmptyBorder(0, 120, 0, 0));
        hl.setBorderPainted(true);
        hl.setOpaque(true);
        hl.setHorizontalAlignment(SwingConstants.LEFT);
        return hl;
    }

    public boolean hasRollover(Point mouse) {
        Point rolloverLocation = getComponentAdapter().locationToCellCoordinates(mouse);
        // In a combo box, hovering anywhere in the column counts as rollover. Elsewhere, both row
        // and column must match.
        if (getComponentAdapter().getComponent() instanceof JComboBox && rolloverLocation != null && (rolloverLocation.x == getCol()))
            return true;
        return (rolloverLocation != null) && (rolloverLocation.x == getCol()) && (rolloverLocation.y == getRow());
    }

    protected UI_node getNode() {
        return getNode(getRow());
    }

    /**
     * Returns null for a row outside the adapter's node list, or when there is no list.
     */
    protected UI_node getNode(int row) {
        List nodes = getComponentAdapter().nodes();
        if (nodes != null && row >= 0 && row < nodes.size())
            return (UI_node) nodes.get(row);
        return null;
    }

    protected UI_node getNode(Point location) {
        Point rolloverLocation = getComponentAdapter().locationToCellCoordinates(location);
        return getNode(rolloverLocation.y);
    }

    public void doRightClick(Point location) {

        NodePopup popup = new NodePopup(getComponentAdapter(), getNode(location));
        if (popup.areItemsAvailable())
            popup.show(getComponentAdapter().getComponent(), location.x, location.y);
    }

    /**
     * Measures from the cell's right edge, minus the base border's right inset, in 20-pixel slots.
     * For a cell at x=100 with width 200 and no border, a mouse at x=285 is 15 pixels in, giving 0
     * (the rightmost icon). A mouse at x=265 gives 1. A point right of the edge gives -1.
     */
    private int mouseToActionIndex(Point mouse) {
        int mouseX   = mouse.x;

        Point p = getComponentAdapter().locationToCellCoordinates(mouse);

        Rectangle cellBounds = getComponentAdapter().getCellBounds(p.y, getCol());
        int renderAreaWidth = cellBounds.width + cellBounds.x;

        Border border = super.createBorder();
        if (border != null)
            mouseX += border.getBorderInsets(getRendererComponent()).right;

        int width    = renderAreaWidth - mouseX;

        if (width < 0) return -1;


        return width / 20;
    }

    public void doClick(Point mouse) {
        Map parameters = new HashMap();
        parameters.put("__source__", getParent());

        int idx = mouseToActionIndex(mouse);
        if (idx == -1) return;
        // An index at or past the action count means the click landed left of the icons, on the
        // link text.
        if (idx >= 0 && idx < actions.size()) {
            String actionCommand = actions.get(actions.size() - idx - 1).getActionCommand();
            UI_node node = getNode(mouse);
            // The task starts only when the node under the mouse still supports the command.
            if (node != null && node.hasAction(actionCommand)) {
                List nodes = new ArrayList();
                nodes.add(node);
                UI_node_task.start(actionCommand, parameters, nodes, getComponentAdapter().getComponent());
            }
        } else {
            doClickContent(mouse, parameters);
        }

    }

    private Component source(Map<Object, Object> parameters) {
        return (Component) parameters.get("__source__");
    }

    /**
     * The default Open_action takes the row node's domain object id. Every default parameter is
     * then rewritten through parseParameter before execute. Any failure is rethrown unchecked.
     */
    private void doClickContent(Point mouse, Map<Object, Object> parameters) {

        try {
            Swing_action action = getClickAction();
            if (action == null) {
                action = new Open_action();
                UI_node node = getNode(mouse);
                action.putDefaultParameter("id", ((Managed_document) node.domain_object()).id());
            }
            action.putDefaultParameter("__source__", getRendererComponent());
            action.putDefaultParameter("__window_source__", Swing.window_ancestor(source(parameters)));
            for (Map.Entry param : action.getDefaults().entrySet()) {
                Object value = param.getValue();
                value = parseParameter(value);
                action.putDefaultParameter(param.getKey(), value);
            }

            action.execute();
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }

    }

    public void setTooltipText(String defaultTooltip) {
        this.defaultTooltip = defaultTooltip;
        super.setTooltipText(defaultTooltip);
    }

    public void addAction(Swing_action action) {
        displayableActions.add(action);
    }

    /**
     * Small demo: a horizontally wrapping list of three sample names rendered as links.
     */
    public static void main(String[] args) {
        DefaultListModel dlm = new DefaultListModel();
        dlm.addElement("Jane Doe");
        dlm.addElement("John Smith");
        dlm.addElement("Kathy Green");

        Swing_frame frame = new Swing_frame("List Test");
        Swing_list _list = new Swing_list(dlm);
        _list.setSelectionEnabled(false);
        _list.setLayoutOrientation(Swing_list.HORIZONTAL_WRAP);
        _list.setVisibleRowCount(-1);
        _list.setFixedCellWidth(-1);
        _list.setRendererController(new LinkRendererController());
        frame.getContentPane().add(_list);
        frame.setSize(640, 480);
        frame.setVisible(true);
    }
}
