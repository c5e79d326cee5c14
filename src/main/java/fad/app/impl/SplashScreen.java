package fad.app.impl;

import fad.util.Assert;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

/** System splash screen. */
public class SplashScreen
{
  /** Identifier of this splash screen. */
  public static final String ID_SPLASHSCREEN = "splashScreen";

  /** Path to a splash screen image in the filesystem. */
  private String imagePath;
  /** Splash screen image. */
  private Image image;


  private ImageCanvas canvas;

  /** <code>true</code> if the splash screen currently displayed. */
  private boolean visible = false;
  /** Frame for displaying splash screen. */
  private JFrame frame;
  /** Frame title. */
  private String title;
  /** Graphics for splash screen. */
  private Graphics2D g;
  private FontMetrics fm;
  private String text;

  /** Runnable for update of splash screen text on Event Dispatch Thread. */
  private final Runnable edtSetText = new Runnable()
  {
	@Override
	public void run()
	{
	   // This reads the field when it runs, so several queued updates all draw the latest text.
	   setTextImpl(text);
	}
  };

  private static final Logger logger
    = Logger.getLogger(SplashScreen.class.getPackage().getName());


  public SplashScreen()
  {
    super();
  }

  public SplashScreen(String imagePath)
  {
    super();
    setImagePath(imagePath);
  }

  public void setImagePath(String imagePath)
  {
    this.imagePath = imagePath;
  }

  public String getImagePath()
  {
    return imagePath;
  }

  public Image getImage()
  {
    // The image is loaded once and cached. A failed load leaves it null, so the next call tries
    // again.
    if ((image == null) && (getImagePath() != null))
    {
      image = loadImage(getImagePath());
    }

    return image;
  }

  public JFrame getComponent()
  {
    return frame;
  }

  protected void splash()
  {
    this.visible = true;
    // Without a JVM splash screen (java -splash:image), the image is shown in a frame of its own.
    if (java.awt.SplashScreen.getSplashScreen() == null)
    {
      Component content = createContentPane();
      if (content != null)
      {
        frame = new JFrame(getTitle());
        frame.setUndecorated(true);
        frame.getContentPane().add(content);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    }
  }


  public String getTitle()
  {
	    if (title == null) {
	      // With no title set, the application advisor's title is used.
	      return Application.app_advisor().application_title();
	    }
	    return title;
  }

  /**
   * Sets a title of this splash screen.
   * @param title title of this splash screen.
   */
  public void setTitle(String title)
  {
    this.title = title;
  }

  public int getWidth()
  {
    // This needs a JVM splash screen to be showing.
    return java.awt.SplashScreen.getSplashScreen().getBounds().width;
  }

  protected Component createContentPane()
  {
    Image image = getImage();

    // Callers get null when no image could be loaded.
    if (image == null) return null;

	else {
      this.canvas = new ImageCanvas(image);
      return this.canvas;
    }
  }


  public boolean isVisible()
  {
    return visible;
  }

  protected void dispose()
  {
    // The native splash, the frame and the cached graphics are all released.
    java.awt.SplashScreen splashScreen = java.awt.SplashScreen.getSplashScreen();
    if (splashScreen != null) {
      splashScreen.close();
    }

    visible = false;

    if (frame != null) {
      frame.dispose();
    }

    // Release Graphics2D reference held by the splash screen.
    if (g != null) {
    	g.dispose();
    }
  }

  private void oldDispose()
  {
    if ((frame != null) && frame.isVisible())
    {
      frame.dispose();
      frame = null;
    }
  }

  public Frame getFrame()
  {
    return frame;
  }

  private Image loadImage(String path)
  {
    Image image = null;
    File file = new File(path);

    // A missing file logs a warning, and an unreadable file goes to Assert.debug. Either way the
    // result is null.
    if ((file != null) && (file.exists()))
    {
      try
      {
        image = ImageIO.read(file);
      }
      catch (IOException ex)
      {
    	Assert.debug(ex);
      }
    }
    else
    {
      logger.warning("Unable to locate the splash screen image using: " + path);
    }

    return image;
  }
  /** Canvas showing the splash screen image with a text label. */
  private class ImageCanvas extends JPanel
  {
    /** Image for painting. */
    private Image image;
    private JLabel label;

    public ImageCanvas(Image image)
    {
        super();

        this.label = new JLabel();

        setBackground(Color.white);

        this.image = image;

        // Blocks until the image is fully loaded, so getWidth and getHeight below return its real
        // size instead of -1.
        loadImage();

        Dimension d = new Dimension(image.getWidth(null), image.getHeight(null));

        setBorder(new LineBorder(Color.black));
        setSize(d);
        setPreferredSize(d);
        setMinimumSize(d);

        setLayout(new BorderLayout());

        ImagePanel imagePanel = new ImagePanel();
        imagePanel.setLayout(new BorderLayout());

        add(imagePanel);

        imagePanel.add(this.label, BorderLayout.SOUTH);
    }

    public void setText(String text)
	{
      this.label.setText(text);
	}

    private void loadImage()
    {
        MediaTracker mt = new MediaTracker(this);

        mt.addImage(image, 0);

        try
        {
            // An interrupt just ends the wait early.
            mt.waitForID(0);
        }
        catch (InterruptedException ex)
        {
        }
    }

    private class ImagePanel extends JPanel
    {
        ImagePanel()
        {
            super();
        }

        @Override
        public void paintComponent(Graphics g)
        {
            // The area is cleared first so transparent parts of the image do not show old pixels.
            g.clearRect(0, 0, getWidth(), getHeight());
            g.drawImage(image, 0, 0, this);
        }
     }
  }

  private final void updateSplash()
  {
    java.awt.SplashScreen.getSplashScreen().update();
  }

  private final Rectangle getSplashBounds()
  {
    java.awt.SplashScreen splashScreen = java.awt.SplashScreen.getSplashScreen();

    if (splashScreen != null) {
      return splashScreen.getBounds();
    }
	else {
      return null;
    }
  }

  private final Graphics2D getSplashGraphics()
  {
    // Graphics and font metrics are made once and reused. fm is set only here, so the graphics
    // must be fetched before fm is used.
    if (g == null)
    {
      g = java.awt.SplashScreen.getSplashScreen().createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      Font font = UIManager.getFont("Label.font");
      g.setFont(font);

      fm = g.getFontMetrics(g.getFont());
    }

    return g;
  }

  private final void setTextImpl(String text)
  {
    // The frame shown in place of the JVM splash screen takes the text in its label.
    if (java.awt.SplashScreen.getSplashScreen() == null)
    {
      if (canvas != null) canvas.setText(text);
      return;
    }
    Graphics2D g = getSplashGraphics();
    Rectangle r = getSplashBounds();

    // The Clear composite wipes the overlay to transparent, and setPaintMode below restores normal
    // drawing.
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0,0, getSplashBounds().width, getSplashBounds().height);

    g.drawRect(0, 0, r.width - 1, r.height - 1);
    g.setPaintMode();
    g.setColor(Color.BLACK);
    // The baseline sits near the bottom edge, for example height 300 and font height 16 give y =
    // 300 + 10 - 16 = 294.
    g.drawString(text, 3, r.height + 10 - fm.getHeight());

    // Overlay drawing shows on screen only after update.
    updateSplash();
  }

/**
 * Sets a text of this splash screen. Automatically repaints this component on Event Dispatch Thread
 * This method can be safely called from outside Event Dispatch Thread if splash
 * screen is present.
 * @param s text of this splash screen.
 */
public void setText(String s)
{
  // The text is stored before dispatch so edtSetText can pick it up later.
  text = s;

  // On the Event Dispatch Thread the text is drawn at once, and other threads queue the drawing.
  if (EventQueue.isDispatchThread()) {
	  setTextImpl(s);
  } else {
	  EventQueue.invokeLater(edtSetText);
  }
}
}
