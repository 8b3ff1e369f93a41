package app.signature.draw;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.annotation.TextTagData;
import app.sign.SignToolCallbacks;
import app.svg.SvgElement;
import callback.DrawCallback;
import callback.MovableCallback;
import callback.SelectCallback;

/**
 * What the draw tools share: the element in the making, the style it gets, the callbacks and the
 * page bounds. Subclasses read the touches in onTouchEvent.
 */
public abstract class DrawToolBase<T extends SvgElement> implements DrawTool {

    protected T element;
    protected TouchResult result = new TouchResult();
    /** The points of the current touch, in order. */
    protected final PathRecorder pathRecorder = new PathRecorder();

    protected DrawCallback drawListener;
    protected SelectCallback selector;
    protected MovableCallback movableCallback;
    protected SignToolCallbacks pageControl;
    protected TextTagData tagData;

    protected Integer strokeColor;
    protected float strokeWidth;
    protected Integer fillColor;
    protected float fontSize;
    protected RectF pageBounds;
    protected int pageIndex;
    private View view;

    @Override
    public void attach(View view) {
        this.view = view;
    }

    /** A new element takes the tool's colours and stroke width. */
    protected void addElement(T element) {
        element.setStrokeColor(strokeColor);
        element.setFillColor(fillColor);
        if (strokeWidth > 0) {
            element.setStrokeWidth(strokeWidth);
        }
    }

    protected void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** A touch counts when it falls on the page (anywhere while the page bounds are unknown). */
    protected boolean isValidTouch(MotionEvent event) {
        return pageBounds == null || pageBounds.isEmpty() || pageBounds.contains(event.getX(), event.getY());
    }

    protected void trackPoint(PointF point, MotionEvent event) {
        point.set(event.getX(), event.getY());
    }

    /** The finished element goes to the draw callback; the tool starts over. */
    protected void finishElement() {
        T done = element;
        reset();
        if (done != null && drawListener != null) {
            drawListener.onElementCreated(done);
        }
    }

    @Override
    public abstract TouchResult onTouchEvent(MotionEvent event);

    @Override
    public boolean onGestureEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (element != null) {
            element.draw(canvas);
        }
    }

    @Override
    public void reset() {
        element = null;
        result = new TouchResult();
        pathRecorder.clear();
    }

    @Override
    public void clear() {
        reset();
        invalidate();
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        return element;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setCurrentSvgElement(SvgElement element) {
        this.element = (T) element;
    }

    @Override
    public boolean isEditing() {
        return element != null;
    }

    public boolean isFreehand() {
        return false;
    }

    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean shouldShowSelection() {
        return isSelectable();
    }

    @Override
    public boolean usesStroke() {
        return true;
    }

    @Override
    public boolean toggleZoom(float pointX, float pointY) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean scaleTo(float scaleFactor, float pointX, float pointY, float deltaFactor) {
        return false;
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void setPageBounds(RectF bounds) {
        this.pageBounds = bounds;
    }

    @Override
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public void setSignArea(float left, float top, float width, float height) {
    }

    @Override
    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawListener = drawCallback;
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        this.selector = selectCallback;
    }

    @Override
    public void setMovableCallback(MovableCallback movableCallback) {
        this.movableCallback = movableCallback;
    }

    @Override
    public void setPageControl(SignToolCallbacks pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        this.tagData = textTagData;
    }

    /** Records the points of one touch. */
    public static class PathRecorder {
        private final List<PointF> points = new ArrayList<>();

        public void record(float x, float y) {
            points.add(new PointF(x, y));
        }

        public List<PointF> getPoints() {
            return points;
        }

        public void clear() {
            points.clear();
        }
    }
}
