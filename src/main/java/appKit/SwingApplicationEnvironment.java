/*
 * Runs an application in a Swing window. The constructor installs itself on the app, builds one
 * scene host component and a frame around it sized 800 by 600, and calls startup so the executor
 * exists and the app gets the scene. It then shows the frame on the event thread. The frame
 * forwards resizes to the scene and exits the JVM on close. The host paints the scene through one
 * reused context wrapper. It prefers an offscreen volatile image the size of the screen device and
 * copies only the clip region to the screen.
 */
package appKit;

import fad.swingXt.Swing_frame;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.VolatileImage;

import javax.swing.SwingUtilities;

public class SwingApplicationEnvironment<E extends Application> extends ApplicationEnvironment<E> {

    private final SwingApplicationEnvironment<E>.HostFrame primaryHostFrame;
    private final AwtHostImpl primarySceneHost;

    static {
        // Asks the Sun AWT not to erase the background before painting or on resize; set in a
        // static block so they are in place before this class builds any window.
        System.setProperty("sun.awt.noerasebackground", "true");
        System.setProperty("sun.awt.erasebackgroundonresize", "false");
    }

    protected SwingApplicationEnvironment(E app) {
        super(app);
        // Installed before startup so the app can call getApplicationEnvironment inside its
        // startup.
        app.install(this);

        this.primarySceneHost = new AwtHostImpl();
        this.primaryHostFrame = new HostFrame();
        this.primaryHostFrame.setScene(this.primarySceneHost);
        this.primaryHostFrame.setSize(800, 600);

        // startup runs on the constructor's thread, before the frame is visible.
        startup();

        // Showing the frame is deferred to the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                SwingApplicationEnvironment.this.primaryHostFrame.setVisible(true);
            }
        });
    }

    protected void startup() {
        // The superclass call comes first so the executor exists before the app's startup runs.
        super.startup();
        this.application.startup(this.primarySceneHost.getScene());
    }

    public void exit() {
        // Disposing the frame fires WINDOW_CLOSED, which the frame turns into System.exit(0).
        this.primaryHostFrame.dispose();
    }

    private class HostFrame extends Swing_frame {

        private AwtHostImpl sceneHost;
        private Scene scene;

        public HostFrame() {
            enableEvents(393341L);

            Platform platform = SwingApplicationEnvironment.this.getPlatform();
            switch (platform.getType()) {
                case OSX:
                    getRootPane().putClientProperty("apple.awt.brushMetalLook", "true");

                    break;
                default:
                    break;
            }

            setRootPaneCheckingEnabled(false);
            setFocusTraversalKeysEnabled(false);
        }

        public void invalidate() {
            super.invalidate();
        }

        public void setScene(AwtHostImpl host) {
            this.sceneHost = host;
            this.scene = host.getScene();

            // The host component is added to the frame so it receives paint calls.
            add(host);
        }

        protected void processEvent(AWTEvent event) {
            try {
                switch (event.getID()) {

                    case ComponentEvent.COMPONENT_RESIZED:
                        // The scene is sized from the host component, not the frame, so it matches
                        // the area it draws in.
                        scene.resizing = true;
                        int width = this.sceneHost.getWidth();
                        int height = this.sceneHost.getHeight();
                        this.scene.setSize(width, height);
                        break;

                    case WindowEvent.WINDOW_CLOSING:
                        SwingApplicationEnvironment.this.exit();
                        break;

                    case WindowEvent.WINDOW_CLOSED:
                        System.exit(0);
                }

                // Default event handling runs after the cases above, then scene and frame are
                // validated on every event.
                super.processEvent(event);

                this.scene.validate();
                validate();
            } finally {
                // Cleared in finally so a throwing handler cannot leave the scene flagged as
                // resizing.
                this.scene.resizing = false;
            }
        }
    }

    public static class AwtHostImpl extends Container implements ApplicationEnvironment.SceneHost {

        private transient Scene scene;

        AwtHostImpl() {
            this.scene = new Scene(this);
            setFocusTraversalKeysEnabled(false);
        }

        public Scene getScene() {
            return this.scene;
        }

        private void paintScene(Graphics2D graphics) {
            this.scene.paint(getGraphicsContext(graphics));
        }

        public void invalidate() {
            super.invalidate();
        }

        public final GraphicsContext getGraphicsContext() {
            // AWT getGraphics gives null when the component is not displayable, and that null is
            // then wrapped.
            return getGraphicsContext((Graphics2D) getGraphics());
        }

        private Java2dGraphicsContext currentGraphicsContext
                = new Java2dGraphicsContext();

        /**
         * One wrapper object is reused: each call swaps in the given Graphics2D, so any context
         * handed out earlier now draws on the newest graphics.
         */
        private final GraphicsContext getGraphicsContext(Graphics2D graphics)
        {
            this.currentGraphicsContext.currentGraphics2dContext = graphics;
            return this.currentGraphicsContext;
        }

        private final void setRenderingHints(Graphics2D graphics)
        {
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));

            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
       
         private VolatileImage volatileImage = null;
        private final boolean volatileOffscreenImageEnabled = true;
      
        /**
         * Paints the scene into an offscreen volatile image and copies the clip area to the
         * screen; it returns false when the image contents were lost, so the caller paints
         * directly.
         */
        protected boolean paintVolatileImageBuffered(Graphics2D graphics) { GraphicsConfiguration deviceConfiguration = graphics.getDeviceConfiguration();
          // The image matches the whole device bounds, not the component, so resizing the window
          // does not force a new image.
          Rectangle bounds = deviceConfiguration.getBounds();

          // 2 = VolatileImage.IMAGE_INCOMPATIBLE
          if ((this.volatileImage == null) || (this.volatileImage.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE))
          {
            // The old image is flushed to release its resources before replacement.
            if (this.volatileImage != null) {
              this.volatileImage.flush();
            }

            this.volatileImage = deviceConfiguration
              .createCompatibleVolatileImage(bounds.width, bounds.height, Transparency.TRANSLUCENT);
          }
          int validationResult = this.volatileImage.validate(deviceConfiguration);

          // paint only calls this after making sure the clip is non-empty.
          Rectangle clipBounds = graphics.getClipBounds();

          // 0 = IMAGE_OK, 1 = IMAGE_RESTORED
          if ((validationResult == VolatileImage.IMAGE_OK) || (validationResult == VolatileImage.IMAGE_RESTORED)) {
            Graphics2D imageGraphics = this.volatileImage.createGraphics();
            setRenderingHints(imageGraphics);
            // The scene paints only within the clip region.
            imageGraphics.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

            try
            {
              paintScene(imageGraphics);
            } finally {
              imageGraphics.dispose();
            }

          }
          else {
            // The copy below still runs, and contentsLost decides whether the caller falls back to
            // direct painting.
            this.volatileImage.flush();
          } int right = clipBounds.x + clipBounds.width;
          int bottom = clipBounds.y + clipBounds.height;
          // Source and target rectangles are equal, e.g. clip x=10, y=20, w=100, h=50 copies
          // corners (10,20) to (110,70) onto the same place, so the image uses component
          // coordinates.
          graphics.drawImage(this.volatileImage, clipBounds.x, 
            clipBounds.y, right, bottom, clipBounds.x, 
            clipBounds.y, right, bottom, this);

          return !this.volatileImage.contentsLost();
        }

        public void paint(GraphicsContext context)
        {
            // Only a Java2dGraphicsContext is accepted; any other context fails the cast.
            paint(((Java2dGraphicsContext)context).currentGraphics2dContext);
        }

        public void repaint(int x, int y, int width, int height)
        {
            super.repaint(x, y, width, height);
        }

        public void paint(Graphics graphics)
        {
            Graphics2D g2d = (Graphics2D)graphics;
            // The clip is narrowed to the component's bounds, so a clip lying fully outside
            // becomes empty and nothing is painted.
            g2d.clipRect(0, 0, getWidth(), getHeight());

            Rectangle clipBounds = g2d.getClipBounds();
            if ((clipBounds == null) || (clipBounds.isEmpty())) {
                return;
            }
           // Direct painting runs only when the buffered path reports lost contents, since the
           // flag is always true.
           if ((!this.volatileOffscreenImageEnabled) || (!(paintVolatileImageBuffered(g2d))) ) {
                paintScene(g2d);
            }
        }
    }

}
