/*
 * Places a vertical button stack inside a viewport between an up and a down arrow button, so a bar
 * taller than its space can be scrolled. Hovering an arrow starts a worker thread that, until the
 * mouse leaves or the arrow is hidden, moves the view by one pixel on the event thread and waits
 * 10 ms between steps. A viewport change listener shows each arrow only while there is content to
 * scroll toward. The UI delegate comes from an add-on registry. A container listener and a shared
 * property listener install the button-bar look on each added button, and reinstall it when a
 * button's UI is replaced.
 */
package fad.swingXt.widget;

import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.plaf.ButtonBarAddon;
import fad.swingXt.plaf.ButtonBarUI;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.basic.BasicButtonBarButtonUI;
import fad.swingXt.resource.ArrowIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** represents a button bar with scroll buttons that allows to overpass 
 * the boundings of a container, typically the window */
public class ButtonBar extends ButtonBarPanel_modern{

   public static final String UI_CLASS_ID= "ButtonBarUI" ;

   static {
      // Runs once when the class loads, so it precedes the updateUI call in every constructor.
      Swing_laf_addon_registry.put_addon(new ButtonBarAddon()) ;
   }

   private JViewport viewPort ;
   
   /**
    * One pixel per step. With the 10 ms sleep, this scrolls at most about 100 pixels per second,
    * less the event-thread round trip.
    */
   private final int incr = 1;
   
   /**
    * A new thread is created on each mouse entry onto an arrow; exit and hiding interrupt the
    * current one.
    */
   private Thread thread; 
   
   private JButton north ;
   
   private JButton south ;
   
   /**
    * Stop signal for the worker loop. mouseExited and componentHidden set it, and mouseEntered
    * clears it.
    */
   private boolean mouseExited = false;
   
   // ------------------------------------------------------------------------------------------
   public ButtonBar() {
      // The superclass constructor calls the overriding createUI before this class's field
      // initializers run. Fields set there survive only because they have no initializer, and
      // tracker is not yet assigned, so it is attached on the next line instead.
      super(VERTICAL, 1);
      updateUI();
      bar.addContainerListener(tracker) ;
   }

   protected void scrollDown(){
      Dimension d = getSize();
      Dimension b = viewPort.getView().getPreferredSize();
      Point p =viewPort.getViewPosition();
      if(b.height > d.height){
      }
      // Example: a view 300 high in a bar 200 high gives dy = 100. From p.y 100 on, the view jumps
      // so its bottom meets the viewport extent's bottom; before that it moves down by incr.
      int dy = b.height - d.height;
      if(p.y > dy-1){
         doLayout();
         Dimension viewPortSize =viewPort.getExtentSize();
         int oben = b.height - viewPortSize.height;
         viewPort.setViewPosition(new Point(0,oben));

      }else{
         viewPort.setViewPosition(new Point(0,p.y + incr));
      }
    }
   
   protected void scrollUp(){
      Dimension d = getSize();
      Dimension b = viewPort.getView().getPreferredSize();
      Point p =viewPort.getViewPosition();
      if(b.height > d.height){
      }
      // A position below 1 is clamped to 0, so scrolling up never goes negative.
      int dy = p.y;
      if(dy < 1)
         viewPort.setViewPosition(new Point(0,0));
      else
         viewPort.setViewPosition(new Point(0,p.y-incr));
      
      doLayout();
   }

   // ------------------------------------------------------------------------------------------
   protected void createUI() {
     setLayout(new GridBagLayout());
 
     // construct the container panel first

     JPanel container = new Swing_panel(new GridBagLayout());
     container.setOpaque(false);
     GridBagConstraints c = Swing.makeGBC(0, 0, GridBagConstraints.BOTH);
      // Gives the button container all extra vertical space inside the scrolled view.
      c.weighty = 1.;
     container.add(getButtonContainer(), c);

     // now construct the viewport
     c = Swing.makeGBC(1);
     c.insets = new Insets(2, 2, 2, 2);
     viewPort = new JViewport();
     viewPort.setView(container);
     viewPort.setOpaque(false);
     
     viewPort.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
           Point p = viewPort.getViewPosition();
           Dimension view = viewPort.getViewSize();
           Dimension b = viewPort.getExtentSize();
           // Example: a view 300 high with an extent of 160 at p.y 140 gives 160 + 140 = 300, so
           // the down arrow hides. Hiding it fires ComponentHandler, which stops a running scroll.
           north.setVisible(p.y > 0);
           south.setVisible(b.height+p.y != view.height);
         }
       });
     
     //add the Arrow Buttons
     JPanel layoutPanel = new Swing_panel(new BorderLayout(3,3));
     north = new JButton(new ArrowIcon(ArrowIcon.Direction.UP));
     north.setBorder(null);
     north.setContentAreaFilled(false);
     north.setOpaque(false);
     
     south = new JButton(new ArrowIcon(ArrowIcon.Direction.DOWN));
     south.setBorder(null);
     south.setOpaque(false);
     south.setContentAreaFilled(false);
     // One handler serves both arrows and tells them apart by event source.
     MouseHandler mh = new MouseHandler();
     ComponentHandler ch = new ComponentHandler();
     north.addMouseListener(mh);
     south.addMouseListener(mh);
     north.addComponentListener(ch);
     south.addComponentListener(ch);
     
     
     layoutPanel.setOpaque(false);
     layoutPanel.add(north,BorderLayout.NORTH);
     layoutPanel.add(viewPort,BorderLayout.CENTER);
     layoutPanel.add(south,BorderLayout.SOUTH);
     
     add(layoutPanel,c);
   }
 
   // ------------------------------------------------------------------------------------------
   public void updateUI() {
         // Casts the registry's result, so the registry must supply a ButtonBarUI for this bar.
         setUI((ButtonBarUI)Swing_laf_addon_registry.getUI(this));
   }
   
   // ------------------------------------------------------------------------------------------
   public ButtonBarUI getUI() {
      return (ButtonBarUI)ui;
   }
 
   // ------------------------------------------------------------------------------------------
   public void setUI(ButtonBarUI ui) {
      super.setUI(ui);
      // Only direct children of the bar component that are buttons get the button-bar UI here;
      // buttons added later are handled by tracker.
      Component[] comps = getComponents();
      int n = comps.length;
      for (int i = 0; i < n; i++) {
         if (comps[i] instanceof AbstractButton) {
            ui.installButtonBarUI((AbstractButton)comps[i]);
         }
      }
   }
 
   // ------------------------------------------------------------------------------------------
   public String getUIClassID() { return UI_CLASS_ID; }
   
   // ------------------------------------------------------------------------------------------
   public void add(JComponent b, int left, int width) {
      // The superclass forwards only the component to its layout builder.
      super.add(b, left, width);
      // The tooltip copies a button's label at add time; later text changes do not update it.
      if (b instanceof AbstractButton) b.setToolTipText(((AbstractButton)b).getText());
   }

   /**
    * Attached to bar, the panel that holds the buttons. Each added button gets the current UI's
    * button look plus uiResetter, and removal detaches uiResetter again.
    */
   private final ContainerAdapter tracker = new ContainerAdapter() {
      public void componentAdded(ContainerEvent ce) {
         Component c = ce.getChild() ;
         if (c instanceof AbstractButton) {
            ButtonBarUI bbui = (ButtonBarUI)ButtonBar.this.ui;
            bbui.installButtonBarUI((AbstractButton)ce.getChild());
            c.addPropertyChangeListener(uiResetter);
         }
      }
      public void componentRemoved(ContainerEvent ce) {
         ce.getChild().removePropertyChangeListener(uiResetter) ;
      }
   };

   
   class MouseHandler extends MouseAdapter{
      
      public void mouseEntered(MouseEvent me){
         // Cleared before the thread starts, so a stop signal left over from an earlier exit does
         // not end the new loop at once.
         mouseExited = false;
         final Object source = me.getSource();
         final Runnable r = new Runnable() { 
           public void run() { 
             while(!mouseExited){
                try {
                  // Each step runs on the event thread and the worker blocks until it finishes, so
                  // steps never overlap with each other.
                  SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                     if(source == north){
                        scrollUp();
                     }else if(source == south){
                        scrollDown();
                     }
                  }});
                  
                  // An interrupt from mouseExited or componentHidden lands here as an exception
                  // and is swallowed. The loop then ends because the flag is already set.
                  Thread.sleep(10);
                }catch (Exception e) { 
                   
                } 
             }
           } 
         };

         
         thread = new Thread(r);
         thread.start();
         
      }
            
      public void mouseExited(MouseEvent me){
         mouseExited = true;
         // Spins on the calling thread until the worker has ended.
         thread.interrupt();
         while(thread.isAlive()){};
      }
   }
   
   class ComponentHandler extends ComponentAdapter{
      public void componentHidden(ComponentEvent ce){
         mouseExited = true;
         // The null check covers an arrow hidden before any hover started a thread.
         if(thread != null && thread.isAlive()){
            thread.interrupt();
            while(thread.isAlive()){}
         }
      }
   }
   
   /**
    * Static and shared by all bars. It restores the button-bar UI when a button's UI is replaced.
    * The instanceof check skips buttons that already have it, and the bar is looked up among the
    * button's ancestors.
    */
   private static final PropertyChangeListener uiResetter = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
         // Reacts to every property change of a listened button, not only UI changes; the
         // instanceof check below filters out the rest.
         if (e.getSource() instanceof AbstractButton) {
            AbstractButton b = (AbstractButton)e.getSource() ;
            ButtonBar bb = (ButtonBar)SwingUtilities.getAncestorOfClass(ButtonBar.class, b) ;
            if (bb != null) {
               if ( !(b.getUI() instanceof BasicButtonBarButtonUI) ) {
                  ((ButtonBarUI)bb.ui).installButtonBarUI(b);
               }
            }
         }
      }
      
   } ;
   
}
