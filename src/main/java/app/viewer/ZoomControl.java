/*
 * Zoom state access: current scale, reset, dismissal and a zoom-allowed check.
 */
package app.viewer;

public interface ZoomControl
{
  void reset();

  void dismiss();

  float getScale();

  void onScaleChanged();

  boolean canZoom();
}
