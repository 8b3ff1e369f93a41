package app.svg;

import android.graphics.Path;

/**
 * One command of an SVG path ("d" attribute) of a PathElement.
 */
public abstract class PathSegment implements Cloneable {

    public enum SegmentType {
        moveTo,
        lineTo,
        curveToCubic,
        closePath
    }

    public abstract SegmentType getType();

    /** Adds the command to the path. */
    public abstract void addTo(Path path);

    /** The command in SVG path syntax, e.g. "L 10.0 20.0". */
    public abstract String toSvg();

    public abstract void translate(float dx, float dy);

    public abstract void scale(float scale);

    @Override
    public PathSegment clone() {
        try {
            return (PathSegment) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
