/*
 * Receives raw touch events and brackets gestures with start and end hooks.
 */
package app.viewer;

import android.view.MotionEvent;

import app.svg.TextAreaShape;

public interface TouchHandler
{
  void setListener(TextAreaShape listener);

  void handleTouch(MotionEvent event);

  void onTouchStart();

  void onTouchEnd();
}
