package app.svg;

import android.graphics.Path;

import java.util.Locale;

/**
 * "C x1 y1 x2 y2 x y": a cubic Bezier curve to (x, y) with the control points (x1, y1) and
 * (x2, y2).
 */
public class CurveSegment extends PathSegment {
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private float x;
    private float y;

    public CurveSegment(float x1, float y1, float x2, float y2, float x, float y) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x = x;
        this.y = y;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public SegmentType getType() {
        return SegmentType.curveToCubic;
    }

    @Override
    public void addTo(Path path) {
        path.cubicTo(x1, y1, x2, y2, x, y);
    }

    @Override
    public String toSvg() {
        return String.format(Locale.US, "C %f %f %f %f %f %f", x1, y1, x2, y2, x, y);
    }

    @Override
    public void translate(float dx, float dy) {
        x1 += dx;
        y1 += dy;
        x2 += dx;
        y2 += dy;
        x += dx;
        y += dy;
    }

    @Override
    public void scale(float scale) {
        x1 *= scale;
        y1 *= scale;
        x2 *= scale;
        y2 *= scale;
        x *= scale;
        y *= scale;
    }
}
