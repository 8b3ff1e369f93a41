package app.svg;

import android.graphics.Path;

import java.util.Locale;

/**
 * "M x y": starts a new sub-path at (x, y).
 */
public class MoveToSegment extends PathSegment {
    private float x;
    private float y;

    public MoveToSegment(float x, float y) {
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
        return SegmentType.moveTo;
    }

    @Override
    public void addTo(Path path) {
        path.moveTo(x, y);
    }

    @Override
    public String toSvg() {
        return String.format(Locale.US, "M %f %f", x, y);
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
