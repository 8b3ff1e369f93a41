package app.signature.draw;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.annotation.TextTagData;
import app.sign.SignToolCallbacks;
import app.svg.SvgElement;
import callback.DrawCallback;
import callback.MovableCallback;
import callback.SelectCallback;

/**
 * A tool of the draw layer: it turns the touches on the page into one element (in view
 * coordinates), draws it while it is made and hands it to the draw callback when it is done.
 * DrawToolFactory makes one per element type.
 */
public interface DrawTool {

    /** The view the tool draws on (redrawn as the element changes). */
    void attach(View view);

    TouchResult onTouchEvent(MotionEvent event);

    boolean onGestureEvent(MotionEvent event);

    void draw(Canvas canvas);

    /** Drops the element in the making. */
    void reset();

    void clear();

    SvgElement getCurrentSvgElement();

    void setCurrentSvgElement(SvgElement element);

    /** Whether an element is being made or edited. */
    boolean isEditing();

    boolean shouldShowSelection();

    boolean usesStroke();

    boolean toggleZoom(float pointX, float pointY);

    boolean onKeyDown(int keyCode);

    boolean scaleTo(float scaleFactor, float pointX, float pointY, float deltaFactor);

    boolean scrollBy(float distanceX, float distanceY);

    /** The page's rectangle in the view: touches outside it draw nothing. */
    void setPageBounds(RectF bounds);

    void setPageIndex(int pageIndex);

    /** The area (view coordinates) of a sign field to place. */
    void setSignArea(float left, float top, float width, float height);

    void setDrawCallback(DrawCallback drawCallback);

    void setSelectCallback(SelectCallback selectCallback);

    void setMovableCallback(MovableCallback movableCallback);

    void setPageControl(SignToolCallbacks pageControl);

    void setStrokeColor(Integer strokeColor);

    void setStrokeWidth(float strokeWidth);

    void setFillColor(Integer fillColor);

    void setFontSize(float fontSize);

    void setTextTagData(TextTagData textTagData);
}
