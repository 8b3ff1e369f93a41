/*
 * Holds a straight segment between two endpoints that can be dragged by either end, moved and
 * scaled as a whole, drawn with the stroke paint and written as an SVG line tag. translate, scale
 * and onMoveHandle each rebuild the path from the endpoints; the plain setters do not, and
 * drawShape builds the path only when none exists yet.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.editor.ElementType2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LineElement extends SvgElement {
    private float x1;
    private float x2;
    private float y1;
    private float y2;

    /**
     * Start point first; onMoveHandle matches the touched handle against these same values.
     */
    @Override
    public List<PointF> getHandlePoints() {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(x1, y1));
        points.add(new PointF(x2, y2));
        return points;
    }

    @Override
    public void onMoveHandle(float toX, float toY) {
        Log.d("SvgLineElement", "currentHandle: " + touchedPoint);
        Log.d("SvgLineElement", "current x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d("SvgLineElement", "moveHandle() called with: toX = [" + toX + "], toY = [" + toY + "]");
        // point 1
        if (touchedPoint.x == x1 && touchedPoint.y == y1) {
            x1 = toX;
            y1 = toY;
        } // point 2
        else if (touchedPoint.x == x2 && touchedPoint.y == y2) {
            x2 = toX;
            y2 = toY;
        }
        updatePath();
        touchedPoint.x = toX;
        touchedPoint.y = toY;
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);
        x1 = x1 * scale;
        y1 = y1 * scale;
        x2 = x2 * scale;
        y2 = y2 * scale;
        updatePath();
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        LineElement svgLine = (LineElement) other;
        this.x1 = svgLine.x1;
        this.x2 = svgLine.x2;
        this.y1 = svgLine.y1;
        this.y2 = svgLine.y2;
    }

    @Override
    public SvgElement.ShapeType getElementType() {
        return ShapeType.svgLine;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!isDrawable())
            return;
        if (path == null) {
            updatePath();
        }
        Paint paint = createStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public String getContent() {
        StringBuffer sb = new StringBuffer();
        String stroke = "none";
        Integer strokeColor = getStrokeColor();
        if (strokeColor != null) {
            int red = Color.red(strokeColor.intValue());
            int green = Color.green(strokeColor.intValue());
            int blue = Color.blue(strokeColor.intValue());
            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }
        String fill = "none";
        if (getFillColor() != null) {
            int red = Color.red(getFillColor().intValue());
            int green = Color.green(getFillColor().intValue());
            int blue = Color.blue(getFillColor().intValue());
            fill = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }
        sb.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fill, stroke,
                getOpacity().intValue() * 1.0 / 255, (int) getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round", (int) getStrokeWidth()));
        return sb.toString();
    }

    @Override
    public String getText() {
        StringBuffer sb = new StringBuffer();
        sb.append("<line ");
        sb.append(String.format(Locale.US, "x1=\"%.0f\" y1=\"%.0f\" ",
                x1, y1));
        sb.append(String.format(Locale.US, "x2=\"%.0f\" y2=\"%.0f\" ",
                x2, y2));
        sb.append(getContent());
        sb.append(" />");
        return sb.toString();
    }

    @Override
    public void updatePath() {
        if (path == null)
            path = new Path();
        else
            path.rewind();
        path.moveTo(getX1(), getY1());
        path.lineTo(getX2(), getY2());
        setPath(path);
    }

    @Override
    public void translate(float x, float y) {
        x1 += x;
        y1 += y;
        x2 += x;
        y2 += y;
        updatePath();
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.Line;
    }

    public float getX1() {
        return x1;
    }

    public float getX2() {
        return x2;
    }

    public float getY1() {
        return y1;
    }

    public float getY2() {
        return y2;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }

    @Override
    public String toString() {
        return "uniqueId = " + this.getUniqueId() + " isHidden: " + isHidden() + " Line: [" + x1 + ", " + y1 + "] -> [" + x2 + ", " + y2 + "]";
    }
}
