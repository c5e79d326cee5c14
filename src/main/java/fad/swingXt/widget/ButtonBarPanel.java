/*
 * Lays out buttons with JGoodies Forms builders in one inner panel, bar: a button stack when the
 * orientation is VERTICAL, otherwise a horizontal button bar. createUI puts bar into a
 * BorderLayout and creates the builder that matches the orientation. Every add, gap and filler
 * method forwards to that builder, so each of them relies on createUI having run. removeAllButtons
 * swaps in a fresh panel and rebuilds, which also replaces the builder.
 */
package fad.swingXt.widget;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.Sizes;

import fad.swingXt.Swing;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.swingXt.dialog.ButtonAreaPanel;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class ButtonBarPanel extends JComponent implements SwingConstants{

   /**
    * Protected so subclasses can reach the button panel. removeAllButtons replaces it with a new
    * instance.
    */
   protected Swing_panel bar = new Swing_panel();

   private int orientation =  VERTICAL ;

   private ButtonBarBuilder barBuilder;

   private ButtonStackBuilder stackBuilder;

   /** creates a new ButtonBarBuilder
    */
   public ButtonBarPanel(int orientation , int gap) {
      this.orientation =  orientation ;
      // createUI is overridable and runs from the constructor, so a subclass override runs before
      // that subclass's own fields are initialized.
      createUI();
   }


   protected void createUI() {
      Stopwatch watch = Stopwatch.emplace_started();
      // Clears old content, so a rebuild from removeAllButtons does not stack a second panel.
      removeAll();
     setLayout(new BorderLayout());
     add(getButtonContainer());
     Swing.revalidate_component(bar) ;
     // Logs a warning only when the stopwatch reports the build as slow.
     if (watch.is_slow()) SystemUtil.logger.warning("ButtonBarPanel::createUI" +  watch) ;
   }

   protected Container getButtonContainer() {
      bar.setOpaque(false);
      // Each call creates a new builder on bar, discarding any layout state held by the previous
      // builder.
      this.emplace_builder();
      return bar;
   }

   protected void emplace_builder(){
      if(orientation == VERTICAL){
         stackBuilder = new ButtonStackBuilder(bar);
         // Column 1 fills its cell at preferred size with resize weight 1.0, so stacked buttons
         // stretch to the stack's width.
         stackBuilder.getLayout().setColumnSpec(1,new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1.0)) ;
      }else{
         barBuilder = new ButtonBarBuilder(bar);
      }
   }

   public void add(JComponent button) {
      // Uses a default 75 by 23 size.
      add(button, 75, 23);
   }

   public void addGap(){
      if(orientation == VERTICAL){
         // Vertical bars get a related gap everywhere except macOS, while horizontal bars get one
         // only on macOS.
         if(!SystemUtil.is_mac()) stackBuilder.addRelatedGap();
      }else{
         if(SystemUtil.is_mac()) barBuilder.addRelatedGap(); 
      }
   }

   public void addUnrelatedGap() {
      if(orientation == VERTICAL){
         stackBuilder.addUnrelatedGap();
      }else{
         barBuilder.addUnrelatedGap();
      }
   }

   public void addFiller(){
      if(orientation == VERTICAL){
         // Glue absorbs spare space, pushing the buttons after it toward the far end.
         stackBuilder.addGlue();         
      }else{
         barBuilder.addGlue();   
      }
   }

   public void addGap(int gap){
      if(orientation == VERTICAL){
         // Adds a related gap only on Windows, whatever the orientation.
         if(SystemUtil.is_windows()) stackBuilder.addRelatedGap();
      }else{
         if(SystemUtil.is_windows()) barBuilder.addRelatedGap();
      }
   }


   public void add(JComponent button, int width, int height) {
      if(orientation == VERTICAL){
         stackBuilder.addButton(button);
      }else{
         barBuilder.addButton(button);
      }
   }

   public void addFixed(JComponent button) {
      if(orientation == VERTICAL){
         stackBuilder.addFixed(button);
      }else{
         barBuilder.addFixed(button);
      }
   }

   public Component[] getButtons(){
      // Returns bar's current children, so the array does not reflect buttons added or removed
      // later.
      return bar.getComponents();
   }

   public void removeAllButtons() {
      bar = new Swing_panel();
      // Starts from an empty panel, because the old builder's rows or columns cannot be cleared in
      // place.
      createUI();
   }

   public void remove(AbstractButton button) {
      bar.remove(button);
   }

   public static void main(String[] args){
      // The demo builds a ButtonAreaPanel, not this class, and shows it with a button, filler,
      // button, gap and button sequence.
      ButtonAreaPanel panel = new ButtonAreaPanel(5, VERTICAL);
      panel.addButton(new JButton("test1"));
      panel.addFiller();
      panel.addButton(new JButton("test2"));
      panel.addGap();
      panel.addButton(new JButton("test3"));
      Swing_frame frame = new Swing_frame("test");
      frame.addComponent(panel);
      frame.setSize(400,400);
      frame.setVisible(true);
   }

}
