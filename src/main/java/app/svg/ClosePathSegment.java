package app.svg;

import android.graphics.Path;

/**
 * "Z": closes the current sub-path.
 */
public class ClosePathSegment extends PathSegment {

    @Override
    public SegmentType getType() {
        return SegmentType.closePath;
    }

    @Override
    public void addTo(Path path) {
        path.close();
    }

    @Override
    public String toSvg() {
        return "Z";
    }

    @Override
    public void translate(float dx, float dy) {
    }

    @Override
    public void scale(float scale) {
    }
}
