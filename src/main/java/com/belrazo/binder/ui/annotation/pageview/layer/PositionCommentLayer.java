/*
 * Draws circular markers for position comments on top of a page and lets the user drag them. The
 * page-to-view Matrix from onMatrixChanged, together with the size from setPageSize, turns each
 * comment's page coordinates into view margins. renderComments rebuilds every marker from the
 * stored list each time it runs, and draws nothing until a matrix has arrived. Markers for the
 * user's own comments, and the optional creation marker, get a DragTouchListener that moves the
 * view with the finger. On release it converts the screen distance back to page units and reports
 * it to the PositionCommentDragListener. Drag bookkeeping lives in fields of the layer, so all
 * listeners share it.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.binder.model.CommentPosition;

import app.sign.SignToolCallbacks;

import app.widgets.CircleBadgeView;

import com.belrazo.util.Log;

import java.util.List;

import util.display.DisplayUtils;

public class PositionCommentLayer extends FrameLayout implements PageLayer, PageLayer.MatrixListener {
    private static final String TAG = PositionCommentLayer.class.getSimpleName();
    private Context context;

    /**
     * The callback handler.
     */
    private SignToolCallbacks pageControl;
    /**
     * Maps page coordinates to this layer's pixels. It stays null until the first onMatrixChanged,
     * and renderComments draws nothing while it is null.
     */
    private Matrix pageMatrix;
    /**
     * Page size in page units, from setPageSize. onMatrixChanged maps it to pageBounds and the
     * drag code divides by pageHeight, so it should be set before the first matrix arrives.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * Marker edge length in pixels, set once from 40 dp. Half of it, by integer division, is
     * subtracted from the mapped point so the marker is centred on the comment.
     */
    private int commentSize;
    private boolean pendingUpdate = false;
    private boolean previewMode = false;

    /**
     * A move only counts as a drag once a delta exceeds 2 pixels on either axis. Below that, the
     * release is handled as a tap.
     */
    private final int MOVE_THRESHOLD = 2;
    private final int DRAG_STATE_IDLE = 0;
    private final int DRAG_STATE_DRAGGING = 1;
    private int dragState = DRAG_STATE_IDLE;
    /**
     * The page rectangle in layer pixels, recomputed in onMatrixChanged. Drag clamping and the
     * screen-to-page scale both read it.
     */
    private RectF pageBounds = new RectF();

    /**
     * Touch state shared by every DragTouchListener of this layer. The local down position and
     * last delta drive the marker while it moves; the raw screen positions give the drag distance
     * on release.
     */
    private int downX = 0;
    private int downY = 0;
    private int deltaX = 0;
    private int deltaY = 0;
    private float rawDownX = 0f;
    private float rawDownY = 0f;
    /**
     * Page position of the marker for a new comment. A value of 0 on either axis means no creation
     * marker is drawn; a drag in create mode adds to these values.
     */
    private float commentX, commentY;

    /**
     * The last list passed to renderComments, kept so onMatrixChanged and
     * showCreatePositionComment2 can redraw it.
     */
    private List<CommentPosition> positionComments;

    private PositionCommentDragListener dragListener;

    public PositionCommentLayer(@NonNull Context context) {
        super(context);
        this.context = context;
        commentSize = DisplayUtils.dpToPx(context, 40);
    }

    /**
     * Zoom, key, scroll and hit tests are not handled by this layer and report false.
     */
    @Override
    public boolean toggleZoom(float x, float y) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }

    /**
     * Sets the creation position and redraws the stored list with the creation marker. Nothing
     * appears if x or y is not above 0. If no matrix has arrived yet, the values are kept for the
     * redraw that the next matrix change posts.
     */
    public void showCreatePositionComment2(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        commentX = x;
        commentY = y;


        renderComments(positionComments, true);
    }

    /**
     * Resetting the creation position to 0,0 keeps the creation marker hidden, including on later
     * redraws from onMatrixChanged.
     */
    public void showPositionComments2(List<CommentPosition> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        commentX = 0;
        commentY = 0;

        renderComments(positionComments, false);
    }

    /**
     * The list is stored before the matrix check, so a call made before the matrix exists is still
     * drawn once onMatrixChanged posts its redraw.
     */
    public void renderComments(List<CommentPosition> positionComments, boolean showCreating) {
        this.positionComments = positionComments;

        if (pageMatrix == null) {
            return;
        }

        // Every call rebuilds all markers, so no position or listener carries over from the
        // previous render.
        removeAllViews();

        if (this.positionComments != null) {
            for (final CommentPosition comment : this.positionComments) {

                // compute comment position
                float points[] = new float[2];
                points[0] = comment.getX();
                points[1] = comment.getY();
                // Example: a matrix that scales by 2 and translates by (10, 20) maps a comment at
                // (100, 50) to (210, 120). With commentSize 120 the margins become 150 and 60,
                // which centres the marker on that point.
                pageMatrix.mapPoints(points);

                android.widget.FrameLayout.LayoutParams lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = (int) (points[0] - commentSize / 2);
                lp.topMargin = (int) (points[1] - commentSize / 2);
                lp.gravity = (Gravity.LEFT | Gravity.TOP);

                // add a marker view
                CircleBadgeView tv = new CircleBadgeView(getContext(), comment.getIndex());

                // Own comments can be dragged and tapped through DragTouchListener. Other comments
                // are tap-only, and in preview mode they get no listener at all.
                if (comment.getCreator().isMyself()) {
                    tv.setOnTouchListener(new DragTouchListener(comment, tv, false));
                } else {
                    if (!previewMode) {
                        tv.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (pageControl != null) {
                                    pageControl.setPageListener(comment);
                                }
                            }
                        });
                    }
                }

                addView(tv, lp);
            }
        }

        // The creation marker is drawn only when both coordinates are positive and the caller
        // asked for it. It has badge index 0 and no CommentPosition.
        if (commentX > 0 && commentY > 0 && showCreating) {
            float points[] = new float[2];
            points[0] = commentX;
            points[1] = commentY;
            pageMatrix.mapPoints(points);

            android.widget.FrameLayout.LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) (points[0] - commentSize / 2);
            lp.topMargin = (int) (points[1] - commentSize / 2);
            lp.gravity = (Gravity.LEFT | Gravity.TOP);

            CircleBadgeView tv = new CircleBadgeView(getContext(), 0, false);
            tv.setOnTouchListener(new DragTouchListener(null, tv, true));
            addView(tv, lp);

        }

        invalidate();
    }

    @Override
    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        return false;
    }

    @Override
    public boolean scaleTo(float scale, float tx, float ty, float dur) {
        return false;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void updateSelection() {

    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        this.pageMatrix = matrix;

        // pageBounds uses pageWidth and pageHeight as they are at this moment, so setPageSize must
        // come before the matrix for the bounds to match the page.
        this.pageMatrix.mapRect(pageBounds, new RectF(0, 0, pageWidth, pageHeight));
        // The redraw is posted to the view's message queue, so it runs after this call returns.
        // showCreating is true, so a creation marker with positive coordinates reappears.
        post(new Runnable() {
            @Override
            public void run() {
                renderComments(positionComments, true);
            }
        });
    }

    public void setPageControl(SignToolCallbacks pageControl) {
        this.pageControl = pageControl;
    }

    public void setPositionCommentDragListener(PositionCommentDragListener listener) {
        this.dragListener = listener;
    }

    public void setPreviewMode(boolean preview) {
        this.previewMode = preview;
    }

    /**
     * Receives drag results in page units: onCommentDragged gets an existing comment with its
     * clamped new position, and onCreatePositionChanged gets the updated creation position.
     */
    public interface PositionCommentDragListener {
        /**
         * Notification of when a comment marker view has been dragged.
         *
         * @param comment
         * @param newx
         * @param newy
         */
        void onCommentDragged(CommentPosition comment, float newx, float newy);

        /**
         * Notification of when a comment create marker is dragged.
         *
         * @param x
         * @param y
         */
        void onCreatePositionChanged(float x, float y);
    }

    /**
     * Handles touches on one marker. Moving drags the view within pageBounds, releasing after a
     * drag reports a new page position, and releasing without a drag counts as a tap. comment is
     * null for the creation marker, whose drags update commentX and commentY instead.
     */
    class DragTouchListener implements OnTouchListener {
        private CommentPosition comment;
        private boolean isCreateMode;
        private View commentView;

        public DragTouchListener(CommentPosition comment, View view, boolean createMode) {
            this.comment = comment;
            this.commentView = view;
            this.isCreateMode = createMode;
        }

        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each press starts idle and zeroes the deltas, so an earlier gesture on any
                    // marker cannot leave the shared state as dragging.
                    dragState = DRAG_STATE_IDLE;

                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();

                    downX = x;
                    downY = y;
                    deltaX = 0;
                    deltaY = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The test reads the delta from the previous move event, before it is updated
                    // below, so the state switches to dragging one event after the threshold is
                    // crossed.
                    if ((Math.abs(deltaX) > MOVE_THRESHOLD ||
                            Math.abs(deltaY) > MOVE_THRESHOLD) &&
                            dragState != DRAG_STATE_DRAGGING) {
                        dragState = DRAG_STATE_DRAGGING;
                    }

                    // Stops the parent from taking over the gesture, for example to scroll, while
                    // the marker is being moved.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    // The delta is measured from the position recorded at ACTION_DOWN, in the
                    // marker's own coordinates.
                    deltaX = x - downX;
                    deltaY = y - downY;

                    float l = commentView.getLeft() + deltaX;
                    float t = commentView.getTop() + deltaY;
                    float r = commentView.getRight() + deltaX;
                    float b = commentView.getBottom() + deltaY;

                    // keep the marker inside the page bounds
                    if (l <= pageBounds.left) {
                        l = pageBounds.left;
                    }
                    if (r - DisplayUtils.dpToPx(context, 40) <= pageBounds.left) {
                        l = pageBounds.left;
                        r = pageBounds.left + DisplayUtils.dpToPx(context, 40) + 10;
                    }
                    if (r >= pageBounds.right) {
                        r = pageBounds.right;
                    }
                    if (l + DisplayUtils.dpToPx(context, 40) > pageBounds.right) {
                        l = pageBounds.right - DisplayUtils.dpToPx(context, 40) - 10;
                        r = pageBounds.right;
                    }

                    // The same clamping is applied vertically against the top and bottom of the
                    // page.
                    if (t <= pageBounds.top) {
                        t = pageBounds.top;
                    }
                    if (b - DisplayUtils.dpToPx(context, 40) < pageBounds.top) {
                        t = pageBounds.top;
                        b = pageBounds.top + DisplayUtils.dpToPx(context, 40) + 10;
                    }
                    if (b >= pageBounds.bottom) {
                        b = pageBounds.bottom;
                    }
                    if (t + DisplayUtils.dpToPx(context, 40) >= pageBounds.bottom) {
                        t = pageBounds.bottom - DisplayUtils.dpToPx(context, 40) - 10;
                        b = pageBounds.bottom;
                    }

                    // Only the view's frame changes; its LayoutParams keep the old margins. The
                    // next layout pass or renderComments therefore places the marker from its
                    // stored coordinates again.
                    commentView.layout((int) l, (int) t, (int) r, (int) b);

                    break;

                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);

                    if (dragState == DRAG_STATE_DRAGGING) {
                        if (isCreateMode) {
                            // convert the screen drag distance into page coordinates
                            commentX += (event.getRawX() - rawDownX)
                                    / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            commentY += (event.getRawY() - rawDownY)
                                    / ((pageBounds.bottom - pageBounds.top) / pageHeight);

                            v.getParent().requestDisallowInterceptTouchEvent(false);

                            if (dragListener != null) {
                                dragListener.onCreatePositionChanged(commentX, commentY);
                            }
                        } else {
                            // Dragging the point marker.

                            if (comment != null) {
                                int commentX = comment.getX();
                                int commentY = comment.getY();

                                // compute comment position
                                float points[] = new float[2];
                                points[0] = commentX;
                                points[1] = commentY;
                                pageMatrix.mapPoints(points);

                                // threshhold is half the marker size in page units. Example:
                                // commentSize 120 and scale 2 give 30, so newX is raised to at
                                // least 30, and a newX beyond pageWidth - 30 becomes pageWidth -
                                // 35. newY is limited the same way against pageHeight.
                                float scale = (pageBounds.bottom - pageBounds.top) / (pageHeight);
                                int threshhold = (int) (commentSize / 2 / scale);

                                // The new position is the comment's stored page position plus the
                                // raw screen distance divided by the scale, truncated to int.
                                int newX = (int) (commentX + (event.getRawX() - rawDownX) / scale);
                                int newY = (int) (commentY + (event.getRawY() - rawDownY) / scale);

                                if (newX <= threshhold) {
                                    newX = threshhold;
                                }
                                if (newX > pageWidth - threshhold) {
                                    newX = (int) (pageWidth - threshhold - 5);
                                }

                                if (newY >= pageHeight - threshhold) {
                                    newY = (int) (pageHeight - threshhold) - 5;
                                }
                                if (newY <= threshhold) {
                                    newY = threshhold;
                                }

                                if (dragListener != null) {
                                    dragListener.onCommentDragged(comment, newX, newY);
                                }
                            }
                        }

                        // Returns to idle so the next gesture starts fresh.
                        dragState = DRAG_STATE_IDLE;
                    } else {
                        // Click on the comment.

                        if (!previewMode) {
                            if (pageControl != null) {
                                pageControl.setPageListener(comment);
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture releases the parent and, if a drag was under way,
                    // reports the new position as ACTION_UP does. A cancel never counts as a tap.
                    v.getParent().requestDisallowInterceptTouchEvent(false);

                    if (dragState == DRAG_STATE_DRAGGING) {
                        if (isCreateMode) {
                            commentX += (event.getRawX() - rawDownX)
                                    / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            commentY += (event.getRawY() - rawDownY)
                                    / ((pageBounds.bottom - pageBounds.top) / pageHeight);

                            v.getParent().requestDisallowInterceptTouchEvent(false);

                            if (dragListener != null) {
                                dragListener.onCreatePositionChanged(commentX, commentY);
                            }
                        } else {
                            // Dragging the point marker.

                            if (comment != null) {
                                int commentX = comment.getX();
                                int commentY = comment.getY();

                                // compute comment position
                                float points[] = new float[2];
                                points[0] = commentX;
                                points[1] = commentY;
                                pageMatrix.mapPoints(points);

                                float scale = (pageBounds.bottom - pageBounds.top) / (pageHeight);
                                int threshhold = (int) (commentSize / 2 / scale);

                                int newX = (int) (commentX + (event.getRawX() - rawDownX) / scale);
                                int newY = (int) (commentY + (event.getRawY() - rawDownY) / scale);

                                if (newX <= threshhold) {
                                    newX = threshhold;
                                }
                                if (newX > pageWidth - threshhold) {
                                    newX = (int) (pageWidth - threshhold - 5);
                                }

                                if (newY >= pageHeight - threshhold) {
                                    newY = (int) (pageHeight - threshhold) - 5;
                                }
                                if (newY <= threshhold) {
                                    newY = threshhold;
                                }

                                dragListener.onCommentDragged(comment, newX, newY);
                            }
                        }
                        dragState = DRAG_STATE_IDLE;
                    }
                    break;

            }

            // Returning true for every event keeps the whole gesture, including its move and up
            // events, delivered to this marker.
            return true;
        }
    }

}
