package app.signature.draw;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.editor.ElementType2;
import app.svg.ArrowLineShape;
import app.svg.CircleElement;
import app.svg.LineElement;
import app.svg.RectElement;
import app.svg.SvgElement;

/**
 * Rectangle, line, ellipse (a circle in the dragged box) and arrow: a drag on the page spans the shape from the press point to the finger; the
 * shape is done when the finger lifts (a tap without a drag makes none).
 */
public class ShapeTool extends ObjectDrawTool<SvgElement> {
    private final ElementType2 kind;
    private final PointF startPoint = new PointF();

    public ShapeTool(ElementType2 kind) {
        this.kind = kind;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isValidTouch(event)) {
                    trackPoint(startPoint, event);
                    element = kind == ElementType2.Line ? new LineElement() : kind == ElementType2.Ellipse ? new CircleElement()
                            : kind == ElementType2.ArrowLine ? new ArrowLineShape() : new RectElement();
                    addElement(element);
                    span(event.getX(), event.getY());
                    result.active = true;
                    result.changed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (element != null) {
                    span(event.getX(), event.getY());
                    result.changed = true;
                    invalidate();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        TouchResult done = result;
                        done.active = false;
                        if (startPoint.x == event.getX() && startPoint.y == event.getY()) {
                            reset();
                        } else {
                            finishElement();
                        }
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

    private void span(float x, float y) {
        if (element instanceof LineElement) {
            LineElement line = (LineElement) element;
            line.setX1(startPoint.x);
            line.setY1(startPoint.y);
            line.setX2(x);
            line.setY2(y);
        } else if (element instanceof CircleElement) {
            CircleElement circle = (CircleElement) element;
            circle.setCenterX((startPoint.x + x) / 2);
            circle.setCenterY((startPoint.y + y) / 2);
            circle.setRadius(Math.max(Math.abs(x - startPoint.x), Math.abs(y - startPoint.y)) / 2);
        } else if (element instanceof ArrowLineShape) {
            ArrowLineShape arrow = (ArrowLineShape) element;
            arrow.startPoint = new PointF(startPoint.x, startPoint.y);
            arrow.endPoint = new PointF(x, y);
        } else {
            RectElement rect = (RectElement) element;
            rect.setX(Math.min(startPoint.x, x));
            rect.setY(Math.min(startPoint.y, y));
            rect.setWidth(Math.abs(x - startPoint.x));
            rect.setHeight(Math.abs(y - startPoint.y));
        }
        element.updatePath();
    }
}
