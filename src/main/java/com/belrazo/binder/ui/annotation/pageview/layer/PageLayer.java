package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * Interface to handle multi layer page view
 */
public interface PageLayer {

    /**
     * Toggle page zoom.
     */
    public boolean toggleZoom(float pointX, float pointY);

    /**
     * Handle key down
     */
    boolean onKeyDown(int keyCode);

    /**
     * Scale page
     *
     * @return whether scale was consumed or not
     */
    boolean scaleTo(float scale, float focusX, float focusY, float deltaFactor);

    /**
     * Test if the point is inside the page
     *
     * @param x x position
     * @param y y position
     * @return whether point is within the page
     */
    boolean containsPoint(float x, float y);

    /**
     * Update selection status of the selected element
     */
    void updateSelection();

    /**
     * Clear selection status for current element
     */
    void clearSelection();

    /**
     * Set page size
     */
    void setPageSize(float width, float height);

    /**
     * Scroll page by specified distance
     *
     * @return whether page was scrolled
     */
    public boolean scrollBy(float distanceX, float distanceY);

    /**
     * Listen matrix change event
     */
    interface MatrixListener {
        /**
         * The matrix maps page coordinates to view coordinates. BackgroundLayer reuses one
         * instance for every call, so copy it to keep a snapshot.
         */
        void onMatrixChanged(Matrix matrix);
    }
}
