package fad.swingXt;

import fad.oldcache.Cache;
import fad.oldcache.Caches;
import fad.util.Assert;
import fad.xml.Transformer_factory_cache;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import managed_data.Managed_context;

/**
 * A label that displays a memory status monitor. At predefined
 * intervals, it displays the amount of memory the VM is currently
 * using.<br><br>
 *
 * Clicking the label clears the caches and runs the garbage collector
 * until no more memory is freed.
 *
 * @see java.lang.Runtime#freeMemory()
 * @see java.lang.Runtime#totalMemory()
 */
@SuppressWarnings("serial")
public class INMemMonitor extends JLabel {

 private static long max;

 private long sleepTime = 5000; // five seconds between updates
 private Color normalColor;      // display mem in this color
 private Color criticalColor;    // display when threshold is reached
 private int curMeg = 0;         // currently used memory
 private int peakMeg = 0;        // most used by app
 private boolean autoCollect = false;

 private boolean isFreeing = false; // true if freeing mem

 private boolean clickEnabled = true;

 private volatile Thread updateThread;


 private float threshold = .98f;

 public static int getCurrent() {
  // Used memory is the total recorded by the latest getMax call minus the current free memory.
  // This method does not read totalMemory itself.
  return getMegVal(max-runtime.freeMemory());
 }

    public static int getMax() {
 	 // The assignment refreshes the static max as a side effect of every call.
 	 return getMegVal(max=runtime.totalMemory());
    }


 // Runtime class gives us access to overall memory stats
 private static Runtime runtime = Runtime.getRuntime();
 /**
  * Creates a new MemoryMonitor with default colors
  * (green-normal, red-critical and white on black).
  */
 public INMemMonitor() {
  this(false, new Color(0, 192, 0), Color.red,
       Color.white, Color.black);
 }

 @Override
	public void addNotify() {
		super.addNotify();
		startUpdateThread();
 	}

 @Override
	public void removeNotify() {
		super.removeNotify();
		Thread t = updateThread;
		updateThread = null;
		if(t != null) {
			t.interrupt();
		}
 	}

 /**
  * Creates a new Memory Monitor with the colors specified.
  *
  * @param autoCollectOn ignored, auto-collect is always off
  * @param normalColor color for status below the threshold
  * @param criticalColor color for status at or above the threshold
  * @param background ignored
  * @param foreground ignored
  */
 public INMemMonitor(boolean autoCollectOn, Color normalColor, Color criticalColor, Color background,
		 Color foreground) {

  super();
  this.normalColor = normalColor;
  this.criticalColor = criticalColor;
  // autoCollect is always false, whatever the argument, as the Javadoc states.
  this.autoCollect = false;


  addMouseListener(getMouseListener());
  int maxMeg = getMax();
  curMeg = getCurrent();

  setToolTipText("<html>Memory usage.<br>Click to free memory</html>");
  setText(curMeg+"M of "+maxMeg+"M");
  setHorizontalAlignment(SwingConstants.LEFT);

 }

 private MouseListener getMouseListener() {
  if(mouseHandler == null) {
   mouseHandler = createMouseHandler();
  }
  return mouseHandler;
 }

 private Thread startUpdateThread() {
  if(updateThread == null) {
   updateThread = createUpdateThread();
   // Only one update thread per instance, at minimum priority. Later addNotify calls reuse it.
   updateThread.setPriority(Thread.MIN_PRIORITY);
   updateThread.start();
  }
  return updateThread;
 }

 static int getMegVal(long v) {
  // The factor is 1/1048576 (2^-20), e.g. 52428800 bytes gives 50.
  return (int)Math.round((double)v * 0.00000095367431640625); // bytes to megabytes
 }

 private Thread createUpdateThread() {
  Thread t = new Thread(new UpdateRunnable(this));
  t.setName("Mem Monitor Thread");
  return t;
 }

 private MouseListener mouseHandler;

 private MouseListener createMouseHandler() {
  return new MouseAdapter() {
   @Override
	public void mouseClicked(MouseEvent me) {
    // Locking the monitor serializes clicks. isFreeing makes the update loop skip its label
    // refresh while memory is being freed.
    synchronized(INMemMonitor.this) {
    	if(clickEnabled){
    		isFreeing = true;
    		setText("Freeing memory...");
    		long init = runtime.freeMemory();
    		long last;

    		// Caches are cleared before collecting so their entries can be reclaimed by the gc
    		// loop.
    		for(Cache c:Caches.getCaches()) {
    			c.clear();
    		}
    		Transformer_factory_cache.cache.clear();
    		Managed_context.getDefaultContext().clear();

    		// collect until no more memory is freed
    		do {
    			last = init;
    			runtime.gc();
    			init = runtime.freeMemory();
    		}
    		while(init > last);

    		// The peak is reset after freeing, so the next update records a fresh peak and
    		// rebuilds the tooltip.
    		peakMeg = 0;
    		isFreeing = false;
    	}
    }
   }
  };
 }

	private boolean stop = false;

 /**
  * Standalone test frame showing the monitor next to a button that opens a window with 20 text
  * fields.
  */
 public static void main(String[] args) {

		JFrame jf = new JFrame();
		JButton b = new JButton("click");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFrame jf2 = new JFrame("dlg2");
				for (int i = 0; i < 20; i++) {
					jf2.getContentPane().add(new Swing_textfield());
				}
				jf2.setSize(400, 400);
				jf2.setVisible(true);
			}
		});
		jf.getContentPane().setLayout(new FlowLayout());
		jf.getContentPane().add(b);
		jf.getContentPane().add(new INMemMonitor());
		jf.setSize(400, 400);
		jf.setVisible(true);
	}

 private static final class UpdateRunnable implements Runnable {

  private final WeakReference<INMemMonitor> ref;

  public UpdateRunnable(INMemMonitor target) {
	super();
	this.ref = new WeakReference<INMemMonitor>(target);
  }

  private INMemMonitor getMonitor() {
	  return ref.get();
  }

  @Override
  public void run() {
   while(true) {
    final INMemMonitor target = getMonitor();
    if(target == null || target.updateThread != Thread.currentThread()) {
     break;
    }
    if(!target.isFreeing) {
     // Labels are changed only through invokeLater on the event dispatch thread. Measuring and
     // building the tooltip happen on the update thread.
     SwingUtilities.invokeLater(new Runnable() {
		 @Override
	public void run() {
       int maxMeg = getMax();
       int current = getCurrent();
       target.setText(current + "M of "+maxMeg+"M");
       target.curMeg = getCurrent();
    }});


   // The tooltip is rebuilt only when a new peak is reached. It lists each cache as name
   // (size/max) and the managed context document counts.
   if(target.curMeg > target.peakMeg) {
    target.peakMeg = target.curMeg; // new peak reached
    Font f = UIManager.getFont("Label.font");

    // The CSS copies the Label.font name and size so the HTML tooltip matches the label's font.
    String cssRule = "body {  font-family: "+f.getName()+"; font-size: "+f.getSize()+"pt;  }" + "a, p, li { font-family: "+f.getName()+"; font-size: "+f.getSize()+"pt;  }";
    String str = "<html><style type=\"text/css\">"+cssRule;
    // We are finished building the style tag
    str = str +""+"</style>";

    str = str + "<body>Peak memory usage="+target.peakMeg+"M.<br>Click to free memory<br>"
    		+ "<h5>Caches</h5>";
    str = str + "<ul>";

    for(Cache c:Caches.getCaches()) {
    	Object name = c.getName();
    	int maxElements = c.getMaxElements();
    	int size = c.getSize();
  	  str = str + "<li>"+name+" ("+size+"/"+maxElements+")"+"</li>";
    }
    Managed_context c = Managed_context.getDefaultContext();

    int r = c.all_registered().size();
    int t = c.all_transients().size();
    int total = r + t;

    str = str+ "<li>" + String.format("%d documents (%d r/%d t) (%d HIT/%d MISS)", total, r, t, c.CACHE_HIT, c.CACHE_MISS)+"</li>";


    str = str+ "</ul></body></html>";

    final String html = str;
    SwingUtilities.invokeLater(new Runnable() {
		 @Override
	public void run() {
    	 target.setToolTipText(html);}});
   }

   // With threshold .98, e.g. 98M of 100M shows the critical color and 97M the normal color.
   if(((double)target.curMeg / (double)getMax()) >= target.threshold) {
    SwingUtilities.invokeLater(new Runnable() {
		 @Override
	public void run() {target.setForeground(target.criticalColor);}});
    if(target.autoCollect) {
    }
   } else {
    SwingUtilities.invokeLater(new Runnable() {
		 @Override
	public void run() {target.setForeground(target.normalColor);}});
   }
   SwingUtilities.invokeLater(new Runnable() {
		 @Override
	public void run() {target.setText(target.curMeg+"M of "+getMax()+ "M");}});   }

   try {
    synchronized(this) {
     // Waits sleepTime (5000 ms) on the runnable between updates. An interrupt is passed to
     // Assert.debug and the loop continues.
     this.wait(target.sleepTime);
    }
   } catch (InterruptedException ix) {
	   Assert.debug(ix);
   }
  }
 }
}

}
