/*
 * Represents a circle by its center and radius, builds an Android Path from them on demand, draws
 * it with the inherited fill and stroke paints, and writes it out as an SVG ellipse tag. translate
 * and scale change the geometry and rebuild the path at once. The plain setters only store the
 * values, so updatePath must be called before drawing, bounds or hit tests can see them.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Locale;

import app.editor.ElementType2;

public class CircleElement extends SvgElement {
    private float centerX;
    private float centerY;
    private float radius;

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);

        // The cast requires other to be a CircleElement; any other subclass throws
        // ClassCastException after super.copyFrom has already copied the base fields.
        CircleElement that = (CircleElement) other;
        this.centerX = that.centerX;
        this.centerY = that.centerY;
        this.radius = that.radius;
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!isDrawable()) {
            return;
        }
        // The path is built lazily the first time the circle is drawn.
        if (path == null) {
            updatePath();
        }
        if (path != null) {
            // Fill is drawn before stroke so the outline lies on top; either paint is null when
            // its color is unset, which skips that pass.
            Paint fill = createFillPaint();
            if (fill != null) {
                canvas.drawPath(path, fill);
            }
            Paint stroke = createStrokePaint();
            if (stroke != null) {
                canvas.drawPath(path, stroke);
            }
        }
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            // rewind clears the old contour but keeps the Path object, so each rebuild reuses it.
            path.rewind();
        }
        path.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);
        // setPath also refreshes the cached bounds, which are outset by strokeWidth when a stroke
        // color exists.
        super.setPath(path);
    }

    @Override
    public void translate(float delta_x, float delta_y) {
        centerX += delta_x;
        centerY += delta_y;
        this.updatePath();
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * None of these setters touch the path.
     */
    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.None;
    }


    @Override
    public ShapeType getElementType() {
        return ShapeType.svgCircle;
    }

    /** The circle as an ellipse tag of equal radii (the tag the page reads back). */
    @Override
    public String getText() {
        // %.0f rounds each number, so a center x of 10.6 is written as cx="11".
        return String.format(Locale.US, "<ellipse cx=\"%.0f\" cy=\"%.0f\" rx=\"%.0f\" ry=\"%.0f\" style=\"fill:none;stroke:%s;stroke-width:%.0f\"/>",
                centerX, centerY, radius, radius, SvgStyle.toRgbString(getStrokeColor()), getStrokeWidth());
    }

    @Override
    public void scale(float scale) {
        // For center (10,20), radius 5 and stroke width 2, a scale of 2 gives center (20,40),
        // radius 10 and stroke width 4.
        super.scale(scale);
        centerX *= scale;
        centerY *= scale;
        radius *= scale;
        updatePath();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
