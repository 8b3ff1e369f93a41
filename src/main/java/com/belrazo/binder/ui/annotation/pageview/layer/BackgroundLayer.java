/*
 * Shows the page bitmap as the zoomable bottom layer and publishes where the page sits on screen.
 * computeFitMatrix fills baseMatrix with a centered fit of the page inside the view, and it is
 * recomputed when the page size, the bitmap or the layout changes. The parent's suppMatrix holds
 * the user's zoom and pan. Each time getImageViewMatrix runs, every registered MatrixListener
 * receives baseMatrix followed by suppMatrix, so overlay layers can follow the page.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belrazo.binder.ui.annotation.pageview.common.ZoomImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLayer extends ZoomImageView implements PageLayer {

    /**
     * Last zoom set by toggleZoom or scaleTo; toggleZoom reads it to choose the next step.
     */
    public float scale;
    private List<MatrixListener> listeners = new ArrayList<MatrixListener>();
    private Matrix baseMatrix = new Matrix();
    /**
     * The same object is reused for every notification, so a listener that keeps the Matrix it
     * receives sees it overwritten by later calls.
     */
    private Matrix scaledMatrix = new Matrix();

    private float pageWidth;
    private float pageHeight;

    public BackgroundLayer(Context context) {
        super(context);
    }

    @Override
    protected float getMaxZoom() {
        return 8f;
    }

    @Override
    public boolean toggleZoom(float pointX, float pointY) {
        if (bitmapHolder.getBitmap() == null) {
            return false;
        }

        // cycle through 2x, 4x and back to 1x
        if (scale < 2f) {
            scale = 2.0f;
        } else if (scale < 4f) {
            // A value from 2 up to just below 4 goes to 4, and 4 or more (for example 6 after a
            // pinch) goes back to 1.
            scale = 4.0f;
        } else {
            scale = 1f;
        }

        scaleTo(scale, pointX, pointY, 0f);
        return true;
    }

    @Override
    public boolean scaleTo(float scaleFactor, float pointX, float pointY, float deltaFactor) {
        if (bitmapHolder.getBitmap() == null) {
            return false;
        }

        Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + scaleFactor + "], focusX = [" + pointX + "], focusY = [" + pointY + "], deltaFactor = [" + deltaFactor + "]");
        // Factors below 1 become 1, so 0.5 zooms to 1x; this method sets no upper limit.
        if (scaleFactor >= 1f) {
            scale = scaleFactor;
        } else {
            scale = 1f;
        }
        zoomTo(scale, pointX, pointY);
        return true;
    }


    @Override
    protected Matrix getImageViewMatrix() {
        super.getImageViewMatrix();

        // concatenate both matrices
        scaledMatrix.set(baseMatrix);
        // Listeners get the page fit followed by the user's zoom and pan, while the caller gets
        // the parent's displayMatrix.
        scaledMatrix.postConcat(suppMatrix);

        // notify listeners
        for (MatrixListener listener : this.listeners) {
            listener.onMatrixChanged(scaledMatrix);
        }

        // return the parent's display matrix
        return displayMatrix;
    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // compute matrix fit to view
        computeFitMatrix(pageWidth, pageHeight, baseMatrix);
    }

    @Override
    protected void panBy(float dsx, float dsy) {
        // p_width and p_height hold the x and y translation (entries 2 and 5) of displayMatrix,
        // and scale holds its x scale (entry 0).
        float p_width = getValue(displayMatrix, 2);
        float p_height = getValue(displayMatrix, 5);
        float scale = getValue(displayMatrix, 0);
        float scaledWidth = bitmapHolder.getWidth() * scale;
        float scaledHeight = bitmapHolder.getHeight() * scale;

        // keep the scaled page inside the view; no panning along an axis that fits
        if (this.displayWidth >= scaledWidth) {
            dsx = 0;
        } else {
            // Example: a view 1000 wide and a bitmap 500 wide at scale 4 give 2000; with
            // translation -300, dsx is clamped to [-700, 300], so translation plus dsx stays
            // between -1000 and 0.
            dsx = Math.max((float) this.displayWidth - scaledWidth - p_width, dsx);
            dsx = Math.min(-p_width, dsx);
        }
        if (this.displayHeight >= scaledHeight) {
            dsy = 0;
        } else {
            dsy = Math.max((float) this.displayHeight - scaledHeight - p_height, dsy);
            dsy = Math.min(-p_height, dsy);
        }

        super.panBy(dsx, dsy);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Before the first layout getWidth and getHeight are 0, which gives a fit of scale 0; this
        // call replaces it using the real size.
        computeFitMatrix(pageWidth, pageHeight, baseMatrix);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setBitmap(Bitmap bitmap, final boolean init, int matrixValue) {
        // The fit depends on the bitmap width, so it is recomputed with the new bitmap before the
        // parent takes it and tells the listeners.
        bitmapHolder.setBitmap(bitmap);
        computeFitMatrix(pageWidth, pageHeight, baseMatrix);
        super.setBitmap(bitmap, init, matrixValue);
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        if (bitmapHolder.getBitmap() == null) {
            return false;
        }

        Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + distanceX + "], dy = [" + distanceY + "]");
        panBy(distanceX, distanceY);
        return true;
    }

    protected void computeFitMatrix(float pageWidth, float pageHeigth, Matrix m) {
        float viewWidth = (float) getWidth();
        float viewHeight = (float) getHeight();

        m.reset();

        // The fit scale is the smallest of three values: maxBaseScale times bitmap width per page
        // width (maxBaseScale alone without a bitmap), view width per page width, and view height
        // per page height.
        float scale = maxBaseScale;
        Bitmap bitmap = bitmapHolder.getBitmap();
        if (bitmap != null) {
            float scaleByBitmap = (float) bitmap.getWidth() / pageWidth;
            scale *= scaleByBitmap;
        }

        float widthScale = viewWidth / pageWidth;
        float heightScale = viewHeight / pageHeigth;
        float minScale = Math.min(widthScale, scale);
        scale = Math.min(heightScale, scale);
        scale = Math.min(minScale, scale);

        // Example with maxBaseScale taken as 1: view 1080x1920, page 612x792 and bitmap 1224 wide
        // give 2, 1.765 and 2.42, so the scale is 1.765, the x offset about 0 and the y offset
        // (1920 - 1397.6) / 2 ≈ 261.
        m.postScale(scale, scale);
        m.postTranslate((viewWidth - pageWidth * scale) / 2F, (viewHeight - pageHeigth * scale) / 2F);
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        return false;
    }

    @Override
    public void updateSelection() {

    }

    @Override
    public void clearSelection() {

    }

    public void resetMatrix() {
        // Drops the user's zoom and pan, then rebuilds the display matrix and applies it; the
        // rebuild notifies listeners with the fit alone.
        suppMatrix.reset();
        Matrix scaleMatrix = getImageViewMatrix();
        setImageMatrix(scaleMatrix);
    }

    public void addListener(MatrixListener listener) {
        this.listeners.add(listener);
    }

    public boolean isZoomed() {
        // The 1.01 threshold allows for rounding, so a scale of 1.005 still counts as not zoomed.
        return getScale(suppMatrix) > 1.01d;
    }
}
