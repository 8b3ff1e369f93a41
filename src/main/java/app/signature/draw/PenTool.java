package app.signature.draw;

import android.view.MotionEvent;

import app.svg.LineToSegment;
import app.svg.MoveToSegment;
import app.svg.PathElement;
import app.svg.SvgElement;

/**
 * Freehand pen and highlighter: a drag on the page draws a path through the touched points; the
 * path is done when the finger lifts.
 */
public class PenTool extends DrawToolBase<PathElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isValidTouch(event)) {
                    element = new PathElement();
                    addElement(element);
                    element.setStyle2("fill:none;stroke:" + SvgElement.SvgStyle.toRgbString(element.getStrokeColor()));
                    pathRecorder.record(event.getX(), event.getY());
                    element.getSegments().add(new MoveToSegment(event.getX(), event.getY()));
                    element.updatePath();
                    result.active = true;
                    result.changed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (element != null) {
                    pathRecorder.record(event.getX(), event.getY());
                    element.getSegments().add(new LineToSegment(event.getX(), event.getY()));
                    element.updatePath();
                    result.changed = true;
                    invalidate();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        TouchResult done = result;
                        done.active = false;
                        finishElement();
                        return done;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                invalidate();
                break;
        }
        return result;
    }

    @Override
    public boolean isFreehand() {
        return true;
    }
}
