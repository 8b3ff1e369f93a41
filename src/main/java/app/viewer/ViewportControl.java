/*
 * Pan and scroll control for a viewport, with bounds, a zoom query and an SvgElement listener.
 */
package app.viewer;

import android.graphics.RectF;

import app.svg.SvgElement;

public interface ViewportControl
{
  void setListener(SvgElement listener);

  boolean canPan(float dx, float dy);

  boolean isZoomed();

  void setBounds(RectF bounds);

  void setTitle(String title);

  void scrollBy(float dx, float dy);
}
