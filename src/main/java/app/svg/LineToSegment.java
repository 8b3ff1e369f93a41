package app.svg;

import android.graphics.Path;

import java.util.Locale;

/**
 * "L x y": a straight line to (x, y).
 */
public class LineToSegment extends PathSegment {
    private float x;
    private float y;

    public LineToSegment(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public SegmentType getType() {
        return SegmentType.lineTo;
    }

    @Override
    public void addTo(Path path) {
        path.lineTo(x, y);
    }

    @Override
    public String toSvg() {
        return String.format(Locale.US, "L %f %f", x, y);
    }

    @Override
    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    @Override
    public void scale(float scale) {
        x *= scale;
        y *= scale;
    }
}
