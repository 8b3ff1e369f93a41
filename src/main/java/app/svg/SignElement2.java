/*
 * Draws a signature or checkbox image whose behavior branches on
 * AppConfig.getInstance().getMode(). When usesDelegate holds, handles come from the inherited
 * effect element, and onMoveHandle, translate and moveBy apply the same geometry to it. drawImage
 * finds the bitmap at filePath, reloading this element and its parent when the file is missing. It
 * then draws a frame chosen by mode and state, and the bitmap inset by a padding resource.
 * Resizing keeps the element square and inside AppConfig bounds, and setChecked swaps between the
 * checked and unchecked images.
 */
package app.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import config.AppConfig;
import app.board.helpers.FileNameUtils;
import app.signature.draw.LayoutConstants;
import util.StringUtils;

/**
 * Image element for signature and checkbox fields. Drawing, handles and moves depend on the
 * AppConfig mode. In mode 1, and in mode 3 while unchecked, an effect element is kept in step
 * with this one.
 */
public class SignElement2 extends ImageElement {
    /**
     * checked picks the image and the "sign-checkbox-value" attribute. signed feeds isContainer
     * and the mode 2 and mode 3 draw conditions.
     */
    private boolean checked; // for signature fields
    private boolean signed;

    /**
     * Both paints are built once and cached, so later changes to the configured line width or
     * entity color do not reach them.
     */
    private Paint strokePaint;
    private Paint framePaint;

    /**
     * 绘制的画笔
     */
    private Paint getSelectedPaint() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Style.STROKE);
            strokePaint.setStrokeWidth(1.0f * AppConfig.getInstance().getLineWidth());
            int color = this.getEntityColor(getUniqueId());
            // -1 from getEntityColor falls back to the highlight color. Opaque white also packs to
            // -1, so it takes the same fallback.
            strokePaint.setColor(color == -1 ? AppConfig.getInstance().getHighlightColor() : color);
        }
        return strokePaint;
    }

    /**
     * 绘制的画笔
     */
    private Paint getFramePaint() {
        if (framePaint == null) {
            framePaint = new Paint();
            framePaint.setColor(Color.parseColor("#1F2126"));
            framePaint.setAntiAlias(true);
            framePaint.setStyle(Style.STROKE);
            // setAlpha must follow setColor, because setColor replaces the alpha. (int)(255 *
            // 0.15) is 38.
            framePaint.setAlpha((int) (255 * 0.15));
            framePaint.setStrokeWidth(1.0f * AppConfig.getInstance().getLineWidth());
        }
        return framePaint;
    }

    private boolean isActiveField() {
        // Returns true only in mode 2, and only when the member found for this id equals the
        // current assignee. Every other mode returns false.
        if (AppConfig.getInstance().getMode() == 2) {
            EntityBase field = AppConfig.getInstance().findMember(getUniqueId());
            SignatureRequest activeField = AppConfig.getInstance().getCurrentAssignee();
            if (field != null && activeField != null && field.equals(activeField))
                return true;
        }
        return false;
    }

    /**
     * 将图片绘制到PDF上
     */
    @Override
    protected void drawImage(Canvas canvas, boolean drawBorder, Paint imagePaint) {
        if (canvas == null) {
            return;
        }

        // In mode 2, a field that is neither the active one nor signed is not drawn at all.
        if (AppConfig.getInstance().getMode() == 2 && !isActiveField() && !isSigned()) {
            return;
        }
        // A missing file triggers a reload of this element and its parent before the existence
        // check below.
        if (filePath == null || !fileExists(filePath)) {
            reload();
            // 同时更新当前的Shape和它对应的Field
            if (getParent() != null) {
                getParent().reload();
            }
        }
        // not found
        if (!fileExists(this.filePath) && !fileExists(this.filePath)) {
            return;
        }

        // The early returns all come before save, so every save reaches the restore at the end.
        canvas.save();
        if (this.filePath != null) {
            Bitmap bitmap = null;
            // Reuses the cached bitmap unless it has been recycled, and otherwise decodes the file
            // again.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                bitmap = cachedBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(this.filePath);
            }
            if (bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dest = null;
                // dest is relative to the center, because the canvas is translated there before
                // drawing. For example, x=100, y=50, width 80 and height 40 with center (140,70)
                // give (-40,-20,40,20). With preserveAspect, the original* geometry is used
                // instead.
                if (preserveAspect) {
                    dest = new Rect((int) (originalX - getCenter().x),
                            (int) (originalY - getCenter().y),
                            (int) (originalWidth) + (int) (originalX - getCenter().x),
                            (int) (originalHeight) + (int) (originalY - getCenter().y));
                } else {
                    dest = new Rect((int) (x - getCenter().x),
                            (int) (y - getCenter().y),
                            (int) (getWidth()) + (int) (x - getCenter().x),
                            (int) (getHeight()) + (int) (y - getCenter().y));
                }

                canvas.translate(getCenter().x, getCenter().y);
                canvas.rotate(getRotation());

                int signChecboxPadding = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
                int signFieldRoundedCorner = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);

                // Fills dest with the passed imagePaint first, then draws a rounded frame over it.
                if (drawBorder) {
                    canvas.drawRect(dest.left, dest.top, dest.right, dest.bottom, imagePaint);
                    //默认checkbox签名只有选中状态的边框
                    if (AppConfig.getInstance().getMode() == 4) {
                        RectF rectf = new RectF(dest.left, dest.top, dest.right, dest.bottom);
                        if (createStrokePaint() != null && showBorder) {
                            canvas.drawRoundRect(rectf, signFieldRoundedCorner, signFieldRoundedCorner, createStrokePaint());
                        } else if (isChecked()) {
                            canvas.drawRoundRect(rectf, signFieldRoundedCorner, signFieldRoundedCorner, getSelectedPaint());
                        }
                    } else {
                        //勾选的直接画边框，普通模式的签名，用最初的颜色画
                        if (createStrokePaint() != null && showBorder) {
                            RectF rectf = new RectF(dest.left, dest.top, dest.right, dest.bottom);
                            canvas.drawRoundRect(rectf, signFieldRoundedCorner, signFieldRoundedCorner, createStrokePaint());
                        } else if (AppConfig.getInstance().isEditable(getUniqueId()) && isActiveField()) {
                            RectF rectf = new RectF(dest.left, dest.top, dest.right, dest.bottom);
                            canvas.drawRoundRect(rectf, signFieldRoundedCorner, signFieldRoundedCorner, getSelectedPaint());
                        } else {
                            RectF rectf = new RectF(dest.left, dest.top, dest.right, dest.bottom);
                            canvas.drawRoundRect(rectf, signFieldRoundedCorner, signFieldRoundedCorner, getFramePaint());
                        }
                    }
                }

                // The bitmap is inset by the padding on every side and drawn with the field
                // imagePaint, not the parameter.
                canvas.drawBitmap(bitmap,
                        src,
                        new Rect(dest.left + signChecboxPadding,
                                dest.top + signChecboxPadding,
                                dest.right - signChecboxPadding,
                                dest.bottom - signChecboxPadding),
                        this.imagePaint);
                // A bitmap is kept as the cache only while isVisible2 is true. A decoded bitmap
                // that is not cached is recycled right after drawing.
                if (this.isVisible2() && cachedBitmap != bitmap) {
                    cachedBitmap = bitmap;
                }

                if (cachedBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        canvas.restore();
    }

    @Override
    protected Paint createStrokePaint() {
        return super.createStrokePaint();
    }

    @Override
    public List<PointF> getHandlePoints() {
        // In delegate mode the effect's handles are used. If effect is null, the code falls
        // through to this element's own handles.
        if (usesDelegate()) {
            if (effect != null) {
                return effect.getHandlePoints();
            }
        }
        List<PointF> ret = new ArrayList<PointF>();
        if (AppConfig.getInstance().getMode() == 2) {
            return ret;
        }
        // The single handle sits right of the top-right corner, offset by 30 times the configured
        // scale.
        ret.add(new PointF(x + width + AppConfig.getInstance().getScale() * 30.0f, y));// 右上
        return ret;
    }


    @Override
    protected Paint getDefaultPaint() {
        // Both branches set white, and the one cached paint is returned each time.
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Style.FILL);
            fillPaint.setColor(Color.WHITE);
        }
        if (checkPermission(getUniqueId()) && !isContainer()) {
            fillPaint.setColor(Color.WHITE);
        } else {
            fillPaint.setColor(Color.parseColor("#ffffff"));
        }
        return fillPaint;
    }

    @Override
    public void onMoveHandle(float x, float y) {
        // startY is saved so that a drag rejected by the bounds check can be rolled back.
        float startY = this.y;
        float originalBottom = this.y + this.originalHeight;
        // lastDiffX is the width after a horizontal drag, and lastDiffY is the height after
        // dragging the top edge, with the bottom fixed. For example, y=100, originalHeight=80 and
        // touchedPoint.y=100, dragged to 90, give 90.
        float lastDiffX = this.originalWidth - this.touchedPoint.x + x;
        float lastDiffY = this.originalHeight + this.touchedPoint.y - y;

        float minH = LayoutConstants.INITIAL_SIGN_WIDTH * AppConfig.getInstance().getScale();
        float minV = LayoutConstants.INITIAL_SIGN_WIDTH * AppConfig.getInstance().getScale();

        // lastDiffX only clamps touchedPoint.x. The new side length comes from lastDiffY alone,
        // which keeps the element square.
        if (lastDiffX < minH) {
            this.touchedPoint.x = this.x + minH;
        } else {
            this.touchedPoint.x = x;
        }

        // Below the minimum, the top is pinned so the bottom stays at originalBottom and the side
        // equals minV.
        if (lastDiffY < minV) {
            this.y = originalBottom - minV;
            this.touchedPoint.y = this.y;
            lastDiffY = minV;
        } else {
            this.y = y;
            this.touchedPoint.y = y;
        }

        // must stay inside the bounds
        RectF rectf = new RectF(this.x, this.y, this.x + lastDiffY, this.y + lastDiffY);
        // A null bounds skips the check. A square that does not fit restores y and touchedPoint
        // and leaves the size unchanged.
        if (AppConfig.getInstance().getBounds() != null && !AppConfig.getInstance().getBounds().contains(rectf)) {
            this.touchedPoint.x = this.x + this.originalWidth;
            this.y = startY;
            this.touchedPoint.y = startY;
            return;
        }

        // The original and current sizes all become the same side length.
        this.originalWidth = lastDiffY;
        this.originalHeight = lastDiffY;

        this.width = lastDiffY;
        this.height = lastDiffY;

        // touchedPoint.x is reset to the right edge so the next drag starts from the handle.
        this.touchedPoint.x = this.x + this.width;
        updatePath();
        // The effect receives the same geometry so that both elements draw identically.
        if (usesDelegate()) {
            if (effect != null) {
                effect.setX(this.x);
                effect.setY(this.y);
                effect.setWidth(this.width);
                effect.setHeight(this.height);
                effect.updatePath();
            }
        }
    }

    @Override
    public void copyFrom(SvgElement element) {
        // setChecked runs after the super copy, so its checked or unchecked image replaces any
        // copied file path. signed is not copied.
        super.copyFrom(element);
        if (element instanceof SignElement2) {
            SignElement2 sign = (SignElement2) element;
            this.setChecked(sign.checked);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * 是否勾选
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        // visible2 is off while the path and name change, and is then turned back on.
        this.setVisible2(false);
        String link = checked ? AppConfig.getInstance().getCheckedImagePath() : AppConfig.getInstance().getUncheckedImagePath();
        this.setFilePath(link);
        this.setFileName(FileNameUtils.getFileName(link));
        this.setVisible2(true);
        // The attributes map is created lazily and records "1" or "0".
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put("sign-checkbox-value", checked ? "1" : "0");
    }

    @Override
    public void drawShape(Canvas canvas) {
        // The effect draws in mode 1, or in mode 3 when unsigned with an empty file name or the
        // literal "null". effect is dereferenced right after, so onUpdated must leave it
        // non-null.
        if (AppConfig.getInstance().getMode() == 1 ||
                (AppConfig.getInstance().getMode() == 3 && !isSigned() &&
                        (StringUtils.isEmpty(this.getFileName()) || this.getFileName().equals("null")))) {
            if (effect == null) {
                onUpdated();
            }
            effect.drawShape(canvas);
        } else {
            // Modes 2 and 4 draw through super.draw with showBorder cleared, and all other modes
            // use super.drawShape.
            if (AppConfig.getInstance().getMode() == 2 || AppConfig.getInstance().getMode() == 4) {
                showBorder = false;
                super.draw(canvas);
            } else {
                super.drawShape(canvas);
            }
        }
    }

    protected boolean usesDelegate() {
        // Matches the condition in draw. drawShape tests mode 3 with signed and the file name
        // instead of checked.
        return AppConfig.getInstance().getMode() == 1 || (AppConfig.getInstance().getMode() == 3 && !isChecked());
    }

    @Override
    public void draw(Canvas canvas) {
        // showBorder is reset to true on every draw, and drawShape clears it again for modes 2 and
        // 4.
        showBorder = true;
        if (AppConfig.getInstance().getMode() == 1 || (AppConfig.getInstance().getMode() == 3 && !isChecked())) {
            this.drawShape(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void translate(float x, float y) {
        // Tests the shifted rectangle first and rejects the whole move if it would leave the
        // bounds. Otherwise the effect moves before this element.
        RectF rectf = new RectF(this.x + x,
                this.y + y,
                this.x + this.width + x,
                this.y + this.height + y);

        if (AppConfig.getInstance().getBounds() != null && !AppConfig.getInstance().getBounds().contains(rectf)) {
            return;
        }

        if (usesDelegate()) {
            if (effect != null) {
                effect.translate(x, y);
            }
        }
        super.translate(x, y);
    }

    @Override
    public void moveBy(float x, float y, boolean isAdjustBound) {
        // With isAdjustBound, the bounds-checked translate is used. Without it, both elements move
        // through super.translate with no bounds test.
        if (isAdjustBound) {
            this.translate(x, y);
        } else {
            if (usesDelegate()) {
                if (effect != null) {
                    effect.translate(x, y);
                }
            }
            super.translate(x, y);
        }
    }

    @Override
    public int getHitPadding() {
        return 100;
    }

    @Override
    public app.editor.ElementType2 getKind() {
        return app.editor.ElementType2.Sign;
    }

    @Override
    public boolean isContainer() {
        // Feeds getDefaultPaint, where being a container picks the second color branch.
        return isSigned();
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }
}
