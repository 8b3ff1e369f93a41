package com.belrazo.binder.ui.annotation.pageview.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows a bitmap fitted to the view (base matrix) with the user's zoom and pan on
 * top (supp matrix). The display matrix is base followed by supp and is what the view draws with.
 */
public class ZoomImageView extends ImageView {

    /** The shown bitmap with its rotation. */
    public static class BitmapHolder {
        private Bitmap bitmap;
        private int rotation;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation % 360;
        }

        private boolean isOrientationChanged() {
            return (rotation / 90) % 2 != 0;
        }

        /** Width after rotation, 0 without a bitmap. */
        public int getWidth() {
            if (bitmap == null) {
                return 0;
            }
            return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
        }

        /** Height after rotation, 0 without a bitmap. */
        public int getHeight() {
            if (bitmap == null) {
                return 0;
            }
            return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
        }

        /** Rotates the bitmap about its centre and moves it back to the origin. */
        public Matrix getRotateMatrix() {
            Matrix matrix = new Matrix();
            if (bitmap != null && rotation != 0) {
                int cx = bitmap.getWidth() / 2;
                int cy = bitmap.getHeight() / 2;
                matrix.preTranslate(-cx, -cy);
                matrix.postRotate(rotation);
                matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            }
            return matrix;
        }
    }

    protected final BitmapHolder bitmapHolder = new BitmapHolder();
    /** Fits the bitmap into the view. */
    protected final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan. */
    protected final Matrix suppMatrix = new Matrix();
    /** baseMatrix followed by suppMatrix. */
    protected final Matrix displayMatrix = new Matrix();
    /** The fit never scales the bitmap up by more than this. */
    protected float maxBaseScale = 3f;
    protected int displayWidth = -1;
    protected int displayHeight = -1;

    private final float[] matrixValues = new float[9];
    private Runnable onLayoutRunnable;

    public ZoomImageView(Context context) {
        super(context);
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        displayWidth = right - left;
        displayHeight = bottom - top;
        Runnable r = onLayoutRunnable;
        if (r != null) {
            onLayoutRunnable = null;
            r.run();
        }
        if (bitmapHolder.getBitmap() != null) {
            computeBaseMatrix(bitmapHolder, baseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * Shows the bitmap rotated by the given degrees. With init the user's zoom and pan are
     * dropped. Before the first layout the work waits for it, as the fit needs the view size.
     */
    public void setBitmap(final Bitmap bitmap, final boolean init, final int rotation) {
        if (getWidth() <= 0) {
            onLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setBitmap(bitmap, init, rotation);
                }
            };
            return;
        }
        super.setImageBitmap(bitmap);
        bitmapHolder.setBitmap(bitmap);
        bitmapHolder.setRotation(rotation);
        if (bitmap != null) {
            computeBaseMatrix(bitmapHolder, baseMatrix);
        } else {
            baseMatrix.reset();
        }
        if (init) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    /** Fits the (rotated) bitmap centred in the view, scaling it up by at most maxBaseScale. */
    private void computeBaseMatrix(BitmapHolder holder, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = holder.getWidth();
        float h = holder.getHeight();
        matrix.reset();
        if (w <= 0 || h <= 0) {
            return;
        }
        float widthScale = Math.min(viewWidth / w, maxBaseScale);
        float heightScale = Math.min(viewHeight / h, maxBaseScale);
        float scale = Math.min(widthScale, heightScale);
        matrix.postConcat(holder.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
    }

    /** The matrix the view draws with: base followed by the user's zoom and pan. */
    protected Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    /** The current zoom of the user (1 = fitted). */
    public float getScale() {
        return getScale(suppMatrix);
    }

    /** The largest zoom allowed. */
    protected float getMaxZoom() {
        if (bitmapHolder.getBitmap() == null) {
            return 1F;
        }
        float fw = (float) bitmapHolder.getWidth() / (float) displayWidth;
        float fh = (float) bitmapHolder.getHeight() / (float) displayHeight;
        return Math.max(fw, fh) * 4;
    }

    /** Zooms to the given scale (of the fitted size) about the point (centerX, centerY). */
    protected void zoomTo(float scale, float centerX, float centerY) {
        float maxZoom = getMaxZoom();
        if (scale > maxZoom) {
            scale = maxZoom;
        }
        float oldScale = getScale();
        float deltaScale = scale / oldScale;
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    /** Moves the picture by the given distance. */
    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Centres the picture along an axis where it is smaller than the view, and pulls it back to
     * the edge where it is larger but leaves a gap.
     */
    protected void center(boolean horizontal, boolean vertical) {
        Bitmap bitmap = bitmapHolder.getBitmap();
        if (bitmap == null) {
            return;
        }
        Matrix m = getImageViewMatrix();
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        float deltaX = 0;
        float deltaY = 0;

        if (vertical) {
            int viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }

        if (horizontal) {
            int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        suppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }
}
