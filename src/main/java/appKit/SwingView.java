/*
 * Lets a Swing component live in the view tree. It wraps the component in a private container that
 * refuses further children and borders, and copies the view's size and location onto that
 * container. The container joins the scene's AWT host the first time the view gets a parent or is
 * validated, so by then the view must be in a scene hosted by the Swing host. Painting draws the
 * container with the Graphics2D taken from the Java 2D context.
 */
package appKit;

import appKit.ui.View;

import java.awt.Component;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class SwingView extends View
{
  private boolean addedToScene = false;
  private JComponent jComponent;

  public SwingView(JComponent component)
  {
    setJComponent(component);
  }

  public void setJComponent(JComponent component) {
    this.jComponent = createJComponentContainer(component);
    invalidate();
  }

  private final JComponent createJComponentContainer(JComponent component) {
    return new JComponentContainer(component);
  }

  public boolean setSize(int width, int height) {
    // The container is updated only when the view reports its size really changed; the same holds
    // for location below.
    if (super.setSize(width, height)) {
      this.jComponent.setSize(width, height);
      return true;
    }
    return false;
  }

  public boolean setLocation(int x, int y) {
    if (super.setLocation(x, y)) {
      this.jComponent.setLocation(x, y);
      return true;
    }
    return false;
  }

  private final boolean addToScene() {
    // The flag makes sure the container is added to the host only once.
    if (!(this.addedToScene))
    {
      getSceneHost().add(this.jComponent);
      this.addedToScene = true;
      return true;
    }
    return false;
  }

  protected void setParent(View parent) {
    super.setParent(parent);
    // Invalidated only when this call did the first add.
    if (addToScene())
      invalidate();
  }

  public void validate()
  {
    // The first validate adds the container instead of validating it; later calls validate the
    // container, then the view.
    if (!(addToScene()))
    {
      this.jComponent.validate();
    }super.validate();
  }

  public void invalidate() {
    super.invalidate();
    this.jComponent.invalidate();
  }

  private final SwingApplicationEnvironment.AwtHostImpl getSceneHost()
  {
    // Works only when the scene's host is the Swing AwtHostImpl; any other host fails the cast.
    return ((SwingApplicationEnvironment.AwtHostImpl)getScene().getSceneHost());
  }

  public void paint(GraphicsContext context)
  {
    Graphics2D graphics = ((Java2dGraphicsContext)context).currentGraphics2dContext;
    // Paints the container and its child straight onto the scene's current graphics.
    this.jComponent.paint(graphics);
  }

  private class JComponentContainer extends JComponent
  {
    private final JComponent view;

    public JComponentContainer(JComponent component)
    {
      this.view = component;
      // Calls the superclass add directly because the override below throws, so only the wrapped
      // component ever gets in.
      super.addImpl(component, null, getComponentCount());
    }

    protected void addImpl(Component component, Object constraints, int index)
    {
      throw new UnsupportedOperationException("Adding components to SwingViewContainer is not supported");
    }

    public void setBorder(Border border)
    {
      throw new IllegalArgumentException("SwingViewContainer.setBorder() not allowed");
    }

    protected boolean isPaintingOrigin()
    {
      // Repaint requests from inside the wrapped component are routed to start at this container.
      return true;
    }

    public boolean isOptimizedDrawingEnabled() {
      // Tells Swing children may overlap, so it paints all of them.
      return false;
    }

    public void doLayout()
    {
      int width = getWidth();
      int height = getHeight();
      // The wrapped component always fills the container.
      this.view.setBounds(0, 0, width, height);
    }
  }
}
