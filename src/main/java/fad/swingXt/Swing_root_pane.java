/*
 * Builds a root pane whose real content pane is a JLayer wrapping a BorderLayout panel, with an
 * optional tool bar at NORTH and the caller's content at CENTER. getContentPane and setContentPane
 * work on that inner content, not on the layer. The layer's UI paints nothing extra until blurring
 * is enabled, when a frosted glass UI is swapped in. In stacking mode the inner pane uses a
 * CardLayout: add_component adds each component as a new named card and shows it, and
 * remove_component shows the card before it. The UI addon is registered by the static block, which
 * runs before any constructor and so before every updateUI call.
 */
package fad.swingXt;

import fad.collection.Lists;
import fad.swingXt.graphics.layer.Frosted_glass_layer_ui;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.Swing_root_pane_ui_addon;
import fad.swingXt.widget.statusbar.IStatusBar;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayer;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.plaf.LayerUI;
import javax.swing.plaf.RootPaneUI;

public class Swing_root_pane extends JRootPane {
    /**
     * Same id JRootPane uses, so the registry resolves this pane to its root pane UI.
     */
    public static final String UI_CLASS_ID = "RootPaneUI";
    private JComponent toolBar;
    /**
     * Assigned only after the JRootPane constructor has run, so it reads false while that
     * constructor installs the default content pane.
     */
    private final boolean stacking;
    private final CardLayout stacking_layout = new CardLayout();
    /**
     * Identity map so that components with overridden equals or hashCode never share a card name.
     */
    private final Map<Component,String> card_names = new IdentityHashMap<>();
    /**
     * Only grows, even across removeComponents, so card names are never reused.
     */
    private int card_count;
    private final JLayer<Container> content_pane_layer = new JLayer<>();
    private JComponent content_pane_wrapper;
    private Container content_pane;
    
    static {
        Swing_laf_addon_registry.put_addon(new Swing_root_pane_ui_addon());
    }
    
    public Swing_root_pane(final Window parent) {
        this(parent,false);
    }
    
    public Swing_root_pane(final Window parent, final boolean stacking) {
        // A plain LayerUI paints its view unchanged and keeps the layer's UI non-null for
        // blur_enabled.
        content_pane_layer.setUI(new LayerUI()); // Initialize UI to a no-op.
        
        this.stacking = stacking;
        
        // getContentPane here returns the pane that the JRootPane constructor installed through
        // setContentPane; for dialogs it is made opaque with the panel background.
        if (parent instanceof JDialog) {
            final JComponent contentPane = (JComponent)getContentPane();
            contentPane.setOpaque(true);
            getContentPane().setBackground(Swing.panel_background());
        }
        
        if (stacking) {
            // The CardLayout goes on the inner content pane, not on the layer, so cards replace
            // each other inside the tool bar wrapper.
            getContentPane().setLayout(stacking_layout);
        }
        
        init();
    }

    JLayer content_pane_layer() {
        return content_pane_layer;
    }

    public void blur_enabled(final boolean enabled) {
        content_pane_layer.setUI(enabled ? new Frosted_glass_layer_ui() : new LayerUI());
        Swing.revalidate_component(content_pane_layer);
    }

    public void refresh() {
    }

    public boolean blur_enabled() {
        return content_pane_layer.getUI() instanceof Frosted_glass_layer_ui;
    }

    @Override
    public void setGlassPane(final Component glass) {
        // A null glass pane is ignored, and the window is revalidated and repainted only once this
        // pane has a window ancestor.
        if (glass != null) {
            super.setGlassPane(glass);
            if (Swing.window_ancestor(this) != null) {
                glass.revalidate();
                Swing.window_ancestor(this).validate();
                Swing.window_ancestor(this).repaint();
            }
        }
    }
    
    private JComponent content_pane_tool_bar_wrapper() {
        // Created lazily because setContentPane reaches it from the JRootPane constructor, before
        // this class's initializers have run.
        if (content_pane_wrapper == null) {
            content_pane_wrapper = new JPanel(new BorderLayout());
            content_pane_wrapper.setOpaque(true);
        }
        return content_pane_wrapper;
    }

    @Override
    protected JLayeredPane createLayeredPane() {
        return new Swing_layered_pane(this);
    }
    
    private void init() {
        setWindowDecorationStyle(JRootPane.NONE);
        putClientProperty("JRootPane.useWindowDecoration", false);
        
        if (SystemUtil.is_mac()) {
        }

        // The nesting is layer, then wrapper, then content, and only the layer becomes JRootPane's
        // content pane.
        content_pane_layer.setView(content_pane_tool_bar_wrapper());
        super.setContentPane(content_pane_layer);
    }
    
    public void setContentPane(Container contentPane) {
        // In stacking mode calls are ignored after construction, and the inner pane stays the one
        // installed while stacking still read false.
        if (!stacking) {
            JComponent wrapper = content_pane_tool_bar_wrapper();
            // The previous content is taken out so that CENTER holds only the new one.
            if (content_pane != null)
                wrapper.remove(content_pane);
            content_pane = contentPane;
            wrapper.add(contentPane, BorderLayout.CENTER);
        }
    }
    
    public int component_count() {
        return getContentPane().getComponentCount();
    }
    
    public void add_component(Component c) {
        if (stacking) {
            // Each card gets a name that is never reused. The new card is shown at once.
            String s = String.valueOf(card_count++);
            // For example, three adds name the cards 0, 1 and 2; removing 1 and adding again gives
            // 3.
            card_names.put(c,s);
            getContentPane().add(c,s);
            stacking_layout.show(getContentPane(),s);
        } else {
            // CENTER takes effect only when the content pane's layout is a BorderLayout.
            getContentPane().add(c,BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
    
    public void remove_component(Component c) {
        if (!stacking) {
            getContentPane().remove(c);
        } else {
            // i is the card's position among the content pane's children. With cards 0, 1 and 2,
            // removing the one at index 2 shows card 1, while removing index 0 makes no show call
            // and leaves the visible card to CardLayout.
            int i = Lists.immutableListOf(getContentPane().getComponents()).indexOf(c);
            if ((i-1)>=0) {
                // Show the card below the removed one.
                String s = card_names.get(getContentPane().getComponent(i-1));
                stacking_layout.show(getContentPane(),s);
            }
            // Removal by index comes after the show call, because the previous card's name is
            // looked up by position before the children shift.
            getContentPane().remove(i);
            card_names.remove(c);
        }
        revalidate();
        repaint();
    }
    
    public List<Component> components() {
        return Lists.immutableListOf(getContentPane().getComponents());
    }
    public void removeComponents() {
        getContentPane().removeAll();
        // card_count is left unchanged, so later cards continue the numbering.
        card_names.clear();
    }
    
    public void setStatusBar(IStatusBar statusBar) {
    }

    public void setToolBar(JComponent toolBar) {
        // Setting the same tool bar again does nothing and null is ignored, so this method cannot
        // remove a tool bar.
        if (this.toolBar == toolBar) return;
        if (toolBar != null) {
            if (this.toolBar != null)
                content_pane_tool_bar_wrapper().remove(this.toolBar);
            this.toolBar = toolBar;
            content_pane_tool_bar_wrapper().add(toolBar,BorderLayout.NORTH);
            
            revalidate();
            repaint();
        }
    }
    
    @Override
    public Container getContentPane() {
        return content_pane;
    }
    
    public JComponent getToolBar() {
        return null;
    }
    
   @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }
    
    @Override
    public void updateUI() {
        // The UI comes from the addon registry that the static block fills.
        setUI((RootPaneUI)Swing_laf_addon_registry.getUI(this));
    }
    
    /**
     * Opens a frame with a tab pane as its tool bar, for manual checking.
     */
    public static void main(String[] args) { // Test Source
        Swing.swing_initialize();
        Swing_frame window = new Swing_frame();
        window.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        window.setSize(640,480);
        
        Swing_tab_pane tabs = new Swing_tab_pane();
        
        JPanel panel = new Swing_panel();
        panel.setLayout(new FlowLayout());
        panel.add(new JButton("1a"));
        panel.add(new JButton("1b"));
        
        tabs.addTab ("Tab 1",panel);
        
        JPanel panel2 = new Swing_panel(new BorderLayout());
        panel2.add(tabs);
        
        window.setToolBar(panel2);
        
        window.setVisible(true);
    }
}
