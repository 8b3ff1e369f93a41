/*
 * Draws a signature field as a bitmap decoded from filePath inside a rectangle placed relative to
 * the element center and rotated with the element, with optional rounded borders. When the file is
 * missing it reloads the element and its parent group first, and draws nothing if the file still
 * does not exist. One border uses the inherited stroke paint. The other uses a lazily built paint
 * colored from the signature request of the element's unique id.
 */
package app.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.core.R;

import java.util.List;

import config.AppConfig;
import app.editor.ElementType2;

public class SignatureFieldElement extends ImageElement {

    /**
     * Built once and cached, so its color is fixed at the first call.
     */
    private Paint borderPaint2;

    protected boolean showBorder2 = false;

    private Paint getBorderPaint() {
        if (borderPaint2 == null) {
            borderPaint2 = new Paint();
            borderPaint2.setAntiAlias(true);
            borderPaint2.setAlpha(0);
            borderPaint2.setStyle(Paint.Style.STROKE);
            // One pixel scaled by the screen density.
            borderPaint2.setStrokeWidth(1.0f * AppConfig.getInstance().getDensity());
            int color = getEntityColor(getUniqueId());
            // The app default color is used only when the entity color is -1.
            if (color != -1) {
                borderPaint2.setColor(color);
            } else {
                borderPaint2.setColor(AppConfig.getInstance().getDefaultColor());
            }

        }
        return borderPaint2;
    }
    
    @Override
    public void drawImage(Canvas canvas, boolean drawFill, Paint paint) {
        if (canvas == null) {
            return;
        }

        if (filePath == null || !fileExists(filePath)) {
            reload();
            if (getParent() != null) {
                getParent().reload();
            }
        }

        // Returns before canvas.save, so no save is left without its restore.
        if (!fileExists(filePath)) {
            return;
        }
        if (!fileExists(filePath)) {
            return;
        }

        // Paired with the restore at the end of the method.
        canvas.save();

        if (filePath != null) {
            Bitmap icon = BitmapFactory.decodeFile(filePath);
            if (icon != null) {
                final Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
                // The rectangle is relative to the center. With x=100, y=50, center (150,100) and
                // size 100×100, dst is (-50,-50,50,50), which is centered on the origin after the
                // translate below.
                Rect dst = preserveAspect ? new Rect((int) (originalX - getCenter().x), (int) (originalY - getCenter().y),
                        ((int) originalWidth + (int) ((originalX - getCenter().x))), ((int) originalHeight + (int) ((originalY - getCenter().y)))) :
                        new Rect((int) (x - getCenter().x), (int) (y - getCenter().y), ((int) getWidth() + (int) ((x - getCenter().x))), ((int) getHeight() + (int) ((y - getCenter().y))));

                // Translating before rotating makes the rotation turn about the element center.
                canvas.translate(getCenter().x, getCenter().y);
                canvas.rotate(getRotation());

                int cornerRadius = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);

                RectF rect = new RectF(dst.left, dst.top, dst.right, dst.bottom);

                if (drawFill) {
                    // This sets the alpha of the caller's Paint object, and the change stays on
                    // that object after the call.
                    paint.setAlpha(0);
                    if (AppConfig.getInstance().getMode() == 4) {
                        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
                    } else {
                        canvas.drawRect(dst.left, dst.top, dst.right, dst.bottom, paint);
                    }

                    // createStrokePaint is null when no stroke color is set, which skips this
                    // border.
                    if (createStrokePaint() != null && showBorder) {
                        if (AppConfig.getInstance().getMode() == 4) {
                            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, createStrokePaint());
                        } else {
                            RectF r = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                            canvas.drawRoundRect(r, cornerRadius, cornerRadius, createStrokePaint());
                        }


                    }
                }

                // This border is drawn whether or not drawFill is set.
                if (getBorderPaint() != null && showBorder2) {
                    if (AppConfig.getInstance().getMode() == 4) {
                        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, getBorderPaint());
                    } else {
                        RectF r = new RectF(dst);
                        canvas.drawRoundRect(r, cornerRadius, cornerRadius, getBorderPaint());
                    }


                }

                // The bitmap is drawn after the rectangles, so it is painted over them.
                canvas.drawBitmap(icon, src, dst, imagePaint);

                // A new bitmap is decoded on every call, so it is recycled here to free its
                // pixels.
                if (!icon.isRecycled())
                    icon.recycle();
            }
        }

        canvas.restore();
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // No handles are drawn in mode 3.
        if (AppConfig.getInstance().getMode() == 3) {
            return;
        }
        List<PointF> points = getHandlePoints();
        if (points != null) {
            for (PointF p : points) {
                // Subtracting half the bitmap size centers it on the handle point.
                Bitmap handler = BitmapFactory.decodeResource(AppConfig.getInstance().getResources(), R.drawable.resize_handler);
                canvas.drawBitmap(handler, p.x - handler.getWidth() / 2, p.y - handler.getHeight() / 2,
                        new Paint());
            }
        }
    }

    @Override
    public int getHitPadding() {
        // The base class returns 0.
        return 30;
    }


    @Override
    protected Paint getDefaultPaint() {
        // The gray mask paint at alpha 127 replaces the base cyan fill.
        return getMaskPaint();
    }


    @Override
    public ElementType2 getKind() {
        return ElementType2.Signature;
    }
}
