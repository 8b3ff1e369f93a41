package app.viewer;

import android.graphics.RectF;

import svg.BaseShape;

/**
 * Callers can check canPan before calling scrollBy.
 */
public interface ViewportControl
{
  void setListener(BaseShape listener);

  boolean canPan(float dx, float dy);

  boolean isZoomed();

  void setBounds(RectF bounds);

  void setTitle(String title);

  void scrollBy(float dx, float dy);
}
