package app.signature.draw;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.svg.TextAreaShape;

/**
 * Tool that places a single element on tap and lets it be dragged.
 */

public class FreehandDrawTool extends DrawToolBase<TextAreaShape> {

    /**
     * True while the placed element is selected for moving
     */
    private boolean drawing = false;

    /**
     * Last tracked touch position
     */
    private PointF startPoint = new PointF();

    /**
     * The shape is drawn only while the element is selected for moving. The background is always
     * drawn, after the shape.
     */
    @Override
    public void draw(Canvas canvas) {
        if (element != null) {
            if (drawing)
                element.drawShape(canvas);
            element.drawBackground(canvas);
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Moves by the offset from the last tracked point, then re-tracks it, so each
                // event applies only its own delta. For example, a last point of (10,10) and an
                // event at (14,7) move the element by (4,-3).
                if (isValidTouch(event) && drawing && element != null) {
                    element.moveClamped(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    result.active = false;
                    invalidate();
                    trackPoint(startPoint, event);
                }
                break;
            }
            // The first valid tap places the element at the tap position. A later tap while not
            // moving selects the existing element instead.
            case MotionEvent.ACTION_UP: {
                if (isValidTouch(event) && !drawing) {
                    pathRecorder.record(event.getX(), event.getY());

                    // If an element hasn't been created yet, create it
                    if (element == null) {
                        element = new TextAreaShape();
                        addElement(element);
                        if (tagData != null)
                            element.applyStyle(tagData);
                        element.setX(event.getX());
                        element.setY(event.getY());
                        result.active = false;
                        // Raise the event
                        drawListener.onElementCreated(element);
                    } else {
                        drawing = true;
                        invalidate();
                    }
                }

                // Stays active while the element is selected, including right after the tap that
                // selected it.
                if (drawing)
                    result.active = true;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                if (isValidTouch(event)) {
                    trackPoint(startPoint, event);

                    if (element != null) {
                        // A press inside the element's bounds starts a drag. A press outside it
                        // deselects everything.
                        if (element.getBounds().contains(event.getX(), event.getY())) {
                            drawing = true;
                            result.active = true;
                            invalidate();
                        } else {
                            selector.deselectAll();
                            drawing = false;
                        }
                    } else {
                        result.active = false;
                    }

                } else {
                    // An invalid touch drops any drag in progress.
                    drawing = false;
                    result.active = false;
                }
            }
        }

        return result;
    }

    @Override
    public void reset() {
        super.reset();
        drawing = false;
    }

    @Override
    public boolean isFreehand() {
        return true;
    }
}
