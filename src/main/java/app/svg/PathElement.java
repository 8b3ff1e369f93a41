package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.editor.ElementType2;

/**
 * An SVG path (&lt;path d="..."&gt;) made of PathSegments: freehand strokes, highlights and the
 * outline of an arrow (ArrowLineShape builds its segments in updatePath).
 */
public class PathElement extends SvgElement {
    protected List<PathSegment> segments = new ArrayList<>();

    public List<PathSegment> getSegments() {
        return segments;
    }

    public void setSegments(List<PathSegment> segments) {
        this.segments = segments;
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.Points;
    }

    @Override
    public ShapeType getElementType() {
        return ShapeType.svgPath;
    }

    /**
     * The end points of the segments, in order.
     */
    public List<PointF> getPoints() {
        List<PointF> points = new ArrayList<>();
        for (PathSegment segment : segments) {
            if (segment instanceof MoveToSegment) {
                points.add(new PointF(((MoveToSegment) segment).getX(), ((MoveToSegment) segment).getY()));
            } else if (segment instanceof LineToSegment) {
                points.add(new PointF(((LineToSegment) segment).getX(), ((LineToSegment) segment).getY()));
            } else if (segment instanceof CurveSegment) {
                points.add(new PointF(((CurveSegment) segment).getX(), ((CurveSegment) segment).getY()));
            }
        }
        return points;
    }

    /**
     * Moves the point last hit by hitHandle to (x, y); shapes with editable points override it.
     */
    public void movePoint(float x, float y) {
    }

    /**
     * Builds the drawn path from the segments.
     */
    @Override
    public void updatePath() {
        Path newPath = new Path();
        for (PathSegment segment : segments) {
            segment.addTo(newPath);
        }
        setPath(newPath);
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (path == null) {
            updatePath();
        }
        Paint fill = createFillPaint();
        if (fill != null) {
            canvas.drawPath(path, fill);
        }
        Paint stroke = createStrokePaint();
        if (stroke != null) {
            canvas.drawPath(path, stroke);
        }
    }

    @Override
    public void translate(float dx, float dy) {
        for (PathSegment segment : segments) {
            segment.translate(dx, dy);
        }
        updatePath();
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);
        for (PathSegment segment : segments) {
            segment.scale(scale);
        }
        updatePath();
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        if (other instanceof PathElement) {
            List<PathSegment> copies = new ArrayList<>();
            for (PathSegment segment : ((PathElement) other).segments) {
                copies.add(segment.clone());
            }
            segments = copies;
        }
    }

    /**
     * The "d" attribute of the path.
     */
    public String getPathData() {
        StringBuilder sb = new StringBuilder();
        for (PathSegment segment : segments) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(segment.toSvg());
        }
        return sb.toString();
    }

    @Override
    public String getText() {
        return String.format(Locale.US, "<path d=\"%s\" %s/>", getPathData(), getSvgStyle());
    }
}
