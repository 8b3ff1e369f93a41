/*
 * Shows a page bitmap cropped to fill this layout, scrolled so that a comment's position on the
 * page comes into view, and places a numbered CircleBadgeView over that point. showPositionComment
 * maps the page-space point into scaled bitmap pixels using the page size, the rotation and a fill
 * scale. Where the bitmap overflows, it picks a scroll offset that centres the point, then shifts
 * the offset again if the badge would cross the right or bottom edge. The image is drawn through a
 * matrix with the same scale and offset, so the badge and the image stay aligned.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import app.widgets.CircleBadgeView;

import util.display.DisplayUtils;

public class PositionCommentPreview extends FrameLayout {

    private static final String TAG = PositionCommentPreview.class.getSimpleName();

    public PositionCommentPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPositionComment(Bitmap bitmap, int index, int w, int h, int x, int y, long r) {
        if (bitmap == null) {
            Log.w(TAG, "showPositionComment: no bitmap!");
            return;
        }
        // Each call replaces the previous image and badge.
        removeAllViews();

        float originPageWidth;
        float originPageHeight;
        // For any rotation that is not a multiple of 180, such as 90 or 270, the page's width and
        // height are swapped before x and y are scaled against them.
        if (r % 180 != 0) {
            // 横竖颠倒
            originPageWidth = h;
            originPageHeight = w;
        } else {
            originPageWidth = w;
            originPageHeight = h;
        }

        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // The view must already be laid out. With a zero width and height the scale is zero, and
        // the point and the image collapse to the top-left corner.
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ImageView imgView = new ImageView(getContext());
        addView(imgView, lp);
        imgView.setImageBitmap(bitmap);
        imgView.setScaleType(ImageView.ScaleType.MATRIX);
        // Taking the larger ratio makes the bitmap cover the whole view, as with centre-crop, so
        // only one axis can overflow. Example: a 1000x800 view and a 500x500 bitmap give max(2.0,
        // 1.6) = 2.0, which makes a 1000x1000 scaled bitmap.
        final float scale =
                Math.max((float) viewWidth / (float) bitmapWidth, (float) viewHeight / (float) bitmapHeight);
        float scaledBitmapWidth = (bitmapWidth) * scale;
        float scaledBitmapHeight = (bitmapHeight) * scale;
        // With that scaled bitmap, a 100x100 page and x=50, y=90, the point lands at 500, 900 in
        // scaled bitmap pixels.
        int commentDisplayX = (int) ((x / originPageWidth) * scaledBitmapWidth);
        int commentDisplayY = (int) ((y / originPageHeight) * scaledBitmapHeight);

        int offsetX;
        int offsetY;
        int circleLeft;
        int circleTop;
        // The one-pixel slack treats a bitmap that fills the width up to rounding as not
        // overflowing, so it is not scrolled sideways.
        if (scaledBitmapWidth <= viewWidth + 1) {
            offsetX = 0;
        } else {
            if (commentDisplayX > viewWidth / 2) {
                offsetX = commentDisplayX - viewWidth / 2;
            } else {
                offsetX = 0;
            }
        }
        // Keeps the visible window inside the bitmap. In the example, offsetY starts at 900 - 400
        // = 500 and is clamped to 1000 - 800 = 200.
        if ((offsetX + viewWidth) > scaledBitmapWidth) {
            offsetX = (int) (scaledBitmapWidth - viewWidth);
        }
        if (scaledBitmapHeight <= viewHeight + 1) {
            offsetY = 0;
        } else {
            if ((commentDisplayY) > viewHeight / 2) {
                offsetY = commentDisplayY - viewHeight / 2;
            } else {
                offsetY = 0;
            }
        }
        if ((offsetY + viewHeight) > scaledBitmapHeight) {
            offsetY = (int) (scaledBitmapHeight - viewHeight);
        }

        // The badge is a square with this side length, so half of it is subtracted to centre the
        // badge on the point. With 100 px, the example badge sits at 450, 650.
        int dotRadius = DisplayUtils.dpToPx(getContext(), 44.0f);
        circleLeft = commentDisplayX - offsetX - dotRadius / 2;
        circleTop = commentDisplayY - offsetY - dotRadius / 2;

        // If the badge would cross the right edge, it is pinned to that edge. offsetX is then
        // recomputed so the comment point sits half a badge from that edge and stays under the
        // badge.
        if (circleLeft + dotRadius > viewWidth) {
            offsetX = commentDisplayX + dotRadius / 2 - viewWidth;
            circleLeft = viewWidth - dotRadius;
        }

        if (circleTop + dotRadius > viewHeight) {
            offsetY = commentDisplayY + dotRadius / 2 - viewHeight;
            circleTop = viewHeight - dotRadius;
        }
        // The scale is applied first and the translation after it, in screen pixels, which matches
        // how offsetX and offsetY were computed on the scaled bitmap.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-offsetX, -offsetY);
        final CircleBadgeView badgeView = new CircleBadgeView(getContext(), index, false);
        lp = new LayoutParams(dotRadius, dotRadius);
        lp.leftMargin = circleLeft;
        lp.topMargin = circleTop;
        addView(badgeView, lp);
        imgView.setImageMatrix(matrix);

    }

    public void showPositionCommentFromFile(String path, int index, int w, int h, int x, int y,
            long r) {
        // decodeFile returns null when the file cannot be decoded, and showPositionComment then
        // logs a warning and returns without changing the view.
        showPositionComment(BitmapFactory.decodeFile(path), index, w, h, x, y, r);
    }
}
