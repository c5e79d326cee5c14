/*
 * Root view of a window: it holds one main child view at index 0 and sends repaint requests to the
 * host that created it.
 */
package appKit;

import appKit.ui.BlurDecorator;
import appKit.ui.View;

public class Scene extends View
{
   BlurDecorator blurDecorator = new BlurDecorator();
  private final ApplicationEnvironment.SceneHost sceneHost;
  /**
   * Set by the Swing host frame while a resize event is handled, then cleared.
   */
  protected boolean resizing = false;

  protected Scene(ApplicationEnvironment.SceneHost sceneHost)
  {
    this.sceneHost = sceneHost;
  }

  public ApplicationEnvironment.SceneHost getSceneHost() {
    return this.sceneHost;
  }

  public boolean isDoubleBufferingEnabled() {
    return false;
  }

  private View view;

  public void setView(View newView) {
    View oldView = this.view;
    if (newView != oldView) {
      // The field stays null while the old view is removed and the new one inserted.
      this.view = null;

      if (oldView != null) {
        removeView(oldView);
      }
      if (newView != null) {
        insert(newView, 0);
      }
      this.view = newView;
    }
  }

  public void paint(GraphicsContext context)
  {
    super.paint(context);
  }

  public void
  repaint(int x, int y, int width, int height)
  {
    // Repaints go through the host, not the view tree.
    this.sceneHost.repaint(x, y, width, height);
  }
}
