/*
 * Shows a PDF as a vertical JList with one rendered bitmap per page, using a JPedal PdfDecoder.
 * The list model reports the page count, and the cell renderer reads page images from a cache that
 * keeps at most 60 pages, dropping the least recently used. On a cache miss the page index is
 * queued for a DataLoader thread. That thread renders the page at a scaling that paint derives
 * from the scroll pane width, caches the image, widens the common cell size and schedules a
 * repaint. The view must sit in a JScrollPane's viewport, because addNotify, paint and
 * removeNotify all reach the scroll pane. Once resizing of the scroll pane pauses, the cache and
 * the page size are reset so that pages render again at the new width.
 */
package fad.swingXt;

import fad.util.Assert;
import fad.util.PdfUtil;
import fad.util.Resources;
import fad.util.SystemUtil;
import fad.util.io.Files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jpedal.PdfDecoder;
import org.jpedal.exception.PdfException;

/**
 * PDF view in which each page is rendered separately as a bitmap. Pages are
 * loaded on demand and only a limited number of rendered pages is cached.
 */
public class INPdfView extends Swing_panel {
  private static final long serialVersionUID = 9163702513674653760L;
  static {
    PdfDecoder.showErrorMessages = true;
  }

  @Override
  public DropTarget getDropTarget() {
    return null;
  }

  private final Swing_list list;
  private final PdfDecoder decoder;
  private final DataLoader loader = new DataLoader();
  /**
   * Largest page image rendered so far, starting at 0x0. Every list cell is this size plus 20
   * pixels in each direction.
   */
  private Dimension fixedPageDimension = new Dimension(0, 0);
  private final ResizeEndedListener resizeListener;

  /**
   * maximum number of hold images
   */
  private static final int MAX_CACHE_ENTRIES = 60;

  /**
   * access ordered cache of rendered pages, the least recently used page is
   * dropped once the limit is exceeded
   */
  private final LinkedHashMap<Integer, BufferedImage> cache = new LinkedHashMap<Integer, BufferedImage>(MAX_CACHE_ENTRIES + 1, .75F, true) {
    private static final long serialVersionUID = 1L;

    // This method is called just after a new entry has been added
    public boolean removeEldestEntry(Map.Entry<Integer, BufferedImage> eldest) {
      // Access order is true, so the eldest entry is the page least recently read or stored. The
      // 61st put therefore evicts one image, and at most 60 stay held.
      return size() > MAX_CACHE_ENTRIES;
    }
  };

  public INPdfView() {
    super(new BorderLayout());
    // The listener starts disabled, so the first resize burst only enables it. Each later burst
    // clears the cache and resets the page size, so every page is rendered again at the scaling
    // that paint derives from the new width.
    this.resizeListener = new ResizeEndedListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        synchronized (cache) {
          cache.clear();
        }
        fixedPageDimension = new Dimension(0, 0);
        adjustCellDimension();
      }
    }, true);
    this.list = new Swing_list(dataModel);
    list.setCellRenderer(cellRenderer);
    // This is only a placeholder size. The first validate finds it differs from 0+20 and schedules
    // 20x20 cells until a page has been rendered.
    list.setFixedCellWidth(9000);
    list.setFixedCellHeight(9000);
    list.setBackground(SystemColor.controlShadow);
    this.decoder = new PdfDecoder(false);
    add(list);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    loader.start();
    getEnclosingScrollPane().addComponentListener(resizeListener);
  }

  @Override
  public void paint(Graphics g) {
    // The 20 is the cell's 10-pixel border on both sides. Example: a pane width of 820 with a
    // 20-pixel scrollbar gives 780; with a page-1 media box width of 595, scaling is about 1.31.
    // Page 1's width sets the scaling used for every page.
    double width = getEnclosingScrollPane().getWidth() - 20 - getEnclosingScrollPane().getVerticalScrollBar().getWidth();
    if(width != 0) loader.scaling = (float) (width / decoder.getPdfPageData().getMediaBoxWidth(1));
    super.paint(g);
  }

  @Override
  public void removeNotify() {
    getEnclosingScrollPane().removeComponentListener(resizeListener);
    super.removeNotify();
    // The loader thread holds this view's monitor for its whole loop, so dispose waits here until
    // the current iteration ends and the thread leaves the loop.
    loader.kill();
    synchronized (this) {
      decoder.dispose();
    }
  }

  public void setUrl(URL url) throws IOException {
    File file = Resources.getFile(url);
    // flatten it into a temporary file
    File pdf = Files.createTempFile("docview", "pdf");
    try {
      // If flattening throws, the stack trace is printed and the unflattened file is opened
      // instead.
      PdfUtil.flattenPdf(file.getAbsolutePath(), pdf.getAbsolutePath());
      file = pdf;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    openStream(new FileInputStream(file));
  }

  public void openStream(InputStream in) throws RuntimeException {
    try {
      decoder.setRenderMode(35);
      decoder.useHiResScreenDisplay(false);
      decoder.useNewGraphicsMode = true;// switch rendering engine
      // The stream cache is 128 MiB, that is 134217728 bytes.
      decoder.setStreamCacheSize(128 * 1024 * 1024);
      // The stream is closed in the finally block whether or not opening succeeds. A PdfException
      // is rethrown unchecked, while a failure to close is only passed to Assert.debug.
      decoder.openPdfFileFromInputStream(in, true);
    }
    catch (PdfException e) {
      throw new RuntimeException(e);
    }
    finally {
      try {
        in.close();
      }
      catch (IOException e) {
        Assert.debug(e);
      }
    }
  }

  /**
   * Unlike setUrl, this opens the file directly, without flattening it first.
   */
  public void setData(File file) throws IOException {
    openStream(new FileInputStream(file));
  }

  /**
   * Returns null unless the parent is a JViewport whose own parent is a JScrollPane.
   */
  private final JScrollPane getEnclosingScrollPane() {
    Container c = getParent();
    if (c instanceof JViewport && c.getParent() instanceof JScrollPane) {
      return (JScrollPane) c.getParent();
    }
    return null;
  }

  @Override
  public void validate() {
    adjustCellDimension();
    super.validate();
  }

  private final void adjustCellDimension() {
    int cellWidth = list.getFixedCellWidth();
    int cellHeight = list.getFixedCellHeight();
    final int w = fixedPageDimension.width;
    final int h = fixedPageDimension.height;
    // The 20 matches the renderer's 10-pixel border on each side. Example: a 780x1010 page gives
    // 800x1030 cells. The change is posted to the event thread with the values captured now,
    // because this method is also called from the loader thread.
    if(cellWidth != w + 20 || cellHeight != h + 20) {
      log("adjustCellDimension()");
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          list.setFixedCellWidth(w + 20);
          list.setFixedCellHeight(h + 20);
          revalidate();
        }
      });
    }
  }

  /**
   * Single background renderer. The CopyOnWriteArrayList queue is filled from the event thread and
   * drained by the loader thread.
   */
  private final class DataLoader implements Runnable {
    private float scaling = 0.0f;
    private volatile boolean isAlive = false;
    private final List<Integer> queue = new CopyOnWriteArrayList<Integer>();

    public DataLoader() {}

    /**
     * queues the given page indices for rendering unless they are cached
     */
    public void load(int... indices) {
      log(String.format("%d images held in memory ", cache.size()));
      // Only pages already cached are skipped, so the same index can be queued more than once; run
      // checks the cache again before rendering.
      synchronized (cache) {
        for (int index : indices) {
          if(!cache.containsKey(index)) {
            queue.add(index);
          }
        }
      }
    }

    public void start() {
      synchronized (INPdfView.this) {
        // start renderer thread
        new Thread(this, "INPdfPane DataLoader").start();
      }
    }

    public void kill() {
      isAlive = false;
    }

    private void repaint() {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          INPdfView.this.repaint();
        }
      });
    }

    @Override
    public void run() {
      synchronized (INPdfView.this) {
        // A second call while the loop is running returns immediately.
        if(isAlive) return;
        isAlive = true;
        while (isAlive) {
          try {
            synchronized (loader) {
              try {
                // The 30 ms timed wait paces the loop to at most one page per pass. An interrupt
                // ends the thread.
                loader.wait(30);
              }
              catch (Throwable e) {
                Assert.debug(e);
                return;
              }
            }
            // Nothing is rendered until paint has set a non-zero scaling.
            if(queue.size() > 0 && scaling != 0.0f) {
              decoder.scaling = scaling;
              // Takes the last entry, so the most recently requested page, usually a visible one,
              // is rendered first.
              Integer index = queue.remove(queue.size() - 1);
              int page = index + 1;
              boolean cached;
              synchronized (cache) {
                cached = cache.containsKey(index);
              }
              if(!cached) {
                if(decoder != null && decoder.isPageAvailable(page)) {
                  BufferedImage image = decoder.getPageAsImage(page);
                  if(image == null) {
                    log("page couldn't be rendered " + index);
                    // A page that fails to render is dropped. It is queued again the next time the
                    // renderer asks for it.
                    continue;
                  }
                  // This is called on the loader thread; any change to the cell size is handed to
                  // the event thread by adjustCellDimension.
                  determinePageDimension(decoder, image, index);
                  synchronized (cache) {
                    cache.put(index, image);
                  }
                  repaint();
                }
                else {
                  log(String.format("page is not available %d (%s)", index, decoder.isPageAvailable(page)));
                  // An unavailable page goes back to the end of the queue, so it is tried again on
                  // the next pass.
                  queue.add(index);
                }
              }
            }
          }
          catch (Throwable e) {
            // Catching every Throwable here keeps the loop alive after one page fails.
            Assert.debug(e);
          }
        }
      }
      isAlive = false;
    }
  }

  /**
   * Debounces resize events. Each componentResized restarts a 500 ms timer, so resizeEnded fires
   * once, 500 ms after the last event.
   */
  private class ResizeEndedListener extends ComponentAdapter {
    private static final int DELAY = 500;
    private final Timer delayedTimer;
    private boolean enabled;

    public ResizeEndedListener(final ActionListener resizeEnded, boolean startDisabled) {
      this.enabled = (startDisabled) ? false : true;
      this.delayedTimer = new Timer(DELAY, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A Swing Timer repeats by default, so stopping it here makes each restart fire only
          // once.
          delayedTimer.stop();
          if(!enabled) {
            enabled = true;
            return;
          }
          resizeEnded.actionPerformed(e);
        }
      });
    }

    public void componentResized(ComponentEvent e) {
      delayedTimer.restart();
    }
  }

  private final void log(String msg) {
    SystemUtil.logger.info(msg);
  }

  /**
   * widens the fixed page dimension to the size of the given image
   */
  private final void determinePageDimension(PdfDecoder decoder, BufferedImage image, int index) {
    int width = image.getWidth();
    int height = image.getHeight();
    log(String.format("determined dimension %dx%d", width, height));
    Dimension dimension = fixedPageDimension;
    // The size only grows, per axis, until a resize resets it. Example: 780x1010 combined with an
    // 800x600 image gives 800x1010, and the cells are then resized.
    fixedPageDimension = new Dimension(Math.max(dimension.width, width), Math.max(dimension.height, height));
    if(dimension.width != fixedPageDimension.width || dimension.height != fixedPageDimension.height) {
      adjustCellDimension();
    }
  }

  private final ListCellRenderer cellRenderer = new ListCellRenderer() {
    private final CellRendererPane pane = new CellRendererPane();
    // One image panel is shared and stamped into every cell.
    private Swing_image_panel imgPanel;

    private Swing_image_panel getImagePanel() {
      if(imgPanel == null) {
        imgPanel = new Swing_image_panel();
        imgPanel.setStyle(Swing_image_panel.Style.CENTERED);
        imgPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      }
      return imgPanel;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      Swing_image_panel imgPanel = getImagePanel();
      BufferedImage image;
      synchronized (cache) {
        image = cache.get(index);
      }
      log(String.format("render image %d (%s)", index, image));
      // On a miss the page is queued, and the shared panel is returned with whichever image it
      // last held.
      if(image == null) {
        log("renderer request page " + index);
        loader.load(index);
        return imgPanel;
      }
      imgPanel.setImage(image);
      return imgPanel;
    }
  };
  /**
   * Elements are always null, because page images come from the cache. Each getElementAt call
   * still queues that page for rendering.
   */
  private final AbstractListModel dataModel = new AbstractListModel() {
    @Override
    public Object getElementAt(int index) {
      log("data model request page " + index);
      loader.load(index);
      return null;
    }
    @Override
    public int getSize() {
      return decoder.getPageCount();
    }
  };
}
