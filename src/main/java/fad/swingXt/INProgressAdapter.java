/*
 * Callbacks for an animated progress display: start, stop, per-fraction painting and end of
 * ramp-up.
 */
package fad.swingXt;

public interface INProgressAdapter {

  void animationStarting();

  void animationStopping();

  void paintSubComponents(double fraction);

  void rampUpEnded();
}
