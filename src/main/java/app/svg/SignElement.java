/*
 * Draws a signature field as an image box that keeps the image's aspect ratio. The global
 * AppConfig mode and whether a file name is set decide between two paths. In one, bounds, handles,
 * moves and drawing go to the FormField effect; in the other, the element draws itself from
 * displayWidth and displayHeight. fitToBitmap sizes the box from an image, and onMoveHandle then
 * resizes it from one top-right handle. That resize is held to a minimum size and to the clip
 * rectangle, and the new geometry is copied into the effect. In mode 2 there are no handles, and
 * remote drawing happens only for the member matching the current signature request.
 */
package app.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import config.AppConfig;
import app.editor.ElementType2;
import app.signature.draw.LayoutConstants;
import util.StringUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SignElement extends SignatureFieldElement {
    private static final String TAG = SignElement.class.getSimpleName();

    /**
     * Running product of every handle resize ratio. Only onMoveHandle changes it, by multiplying,
     * and it is passed to the effect as its scale.
     */
    private float scale3 = 1.0f;

    /**
     * Always set: the element is written back whenever the page is saved.
     */
    protected boolean dirty;
    /**
     * The drawn box: the image fitted to the field's height (fitToBitmap), then resized by the
     * handle; anchor = where it was fitted.
     */
    protected float displayWidth;
    protected float displayHeight;
    protected float anchorX;
    protected float anchorY;

    public SignElement() {
        dirty = true;
    }

    /**
     * Returns true only in mode 2, and only when the member found by this element's unique id
     * equals the current signature request. Every other mode returns false.
     */
    private boolean isOwnedByCurrentUser() {
        if (AppConfig.getInstance().getMode() == 2) {
            EntityBase entity = AppConfig.getInstance().findMember(getUniqueId());
            SignatureRequest request = AppConfig.getInstance().getSignatureRequest();
            if (entity != null && request != null && entity.equals(request)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In local mode there is one handle at the top-right corner (x + displayWidth, y). Mode 2 gets
     * an empty list, so it cannot be resized.
     */
    @Override
    public List<PointF> getHandlePoints() {
        if (usesRemoteElement() && this.effect != null) {
            return effect.getHandlePoints();
        }

        List<PointF> result = new ArrayList<>();
        if (AppConfig.getInstance().getMode() == 2) {
            return result;
        }
        result.add(new PointF(x + displayWidth, y));
        return result;
    }

    /**
     * Creates the fill paint once and sets its colour on each call. It is white when the element
     * is permitted and has a file, and grey when not permitted. When permitted but without a file,
     * the paint keeps whatever colour it had before.
     */
    @Override
    protected Paint getDefaultPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        if (this.checkPermission(getUniqueId()) && this.isContainer()) {
            fillPaint.setColor(Color.parseColor("#ffffff"));
        } else if (!this.checkPermission(getUniqueId())) {
            fillPaint.setColor(Color.parseColor("#969699"));
        }

        return fillPaint;
    }

    /**
     * Scales the image to the field's height. For example, height 50 with a 200×100 image gives
     * ratio 0.5 and a 100×50 box. The current position is stored as the anchor.
     */
    @Override
    protected void fitToBitmap(Bitmap image) {
        float ratio = this.height / image.getHeight();
        this.displayWidth = image.getWidth() * ratio;
        this.displayHeight = image.getHeight() * ratio;
        this.anchorX = x;
        this.anchorY = y;
    }

    // Resizes from the top-right handle while keeping the aspect ratio.
    @Override
    public void onMoveHandle(float new_x, float new_y) {
        // Saved so y can be put back if the resized box would leave the clip rectangle.
        float oldY = this.y;
        float W = this.displayWidth;
        float H = this.displayHeight;
        float S = W / H;

        // x0 and y0 are the bottom-left corner, which stays fixed; the top edge follows the
        // handle.
        float x0 = this.x;
        float y0 = this.y + H;
        // Dragging right adds width and dragging up adds height. For a 100×50 box, moving the
        // handle from (x+100, y) to (x+120, y-10) gives 120 by 60 before the ratio is applied.
        float new_width = W - touchedPoint.x + new_x;
        float new_height = H + touchedPoint.y - new_y;
        float minWidth = LayoutConstants.MIN_WIDTH * AppConfig.getInstance().getZoom();
        float minHeight = LayoutConstants.MIN_HEIGHT * AppConfig.getInstance().getZoom();
        // Too narrow a drag only pins the touch point at the minimum width. The actual width is
        // worked out from the height below.
        if (new_width < minWidth) {
            touchedPoint.x = x0 + minWidth;
        } else {
            touchedPoint.x = new_x;
        }
        // Too short a drag moves the top so the bottom stays at y0 and the height equals the
        // minimum.
        if (new_height < minHeight) {
            this.y = y0 - minHeight;
            touchedPoint.y = this.y;
            new_height = minHeight;
        } else {
            this.y = new_y;
            touchedPoint.y = new_y;
        }

        // The original ratio fixes the width from the height, so the dragged width only moved the
        // touch point. In the example, S = 2 and 2 × 60 = 120.
        new_width = S * new_height;

        RectF boundRect = new RectF(x, y, x + new_width, y + new_height);
        // If the box would leave the clip rectangle, the whole resize is dropped and y and the
        // touch point go back to their old values.
        if (!AppConfig.getInstance().getClipRect().contains(boundRect)) {
            touchedPoint.x = x + this.displayWidth;
            this.y = oldY;
            touchedPoint.y = this.y;
            return;
        }

        // Ratio of new to old width, e.g. 120 / 100 = 1.2, multiplied into the running field.
        float scale3 = new_width / this.displayWidth;
        this.scale3 *= scale3;
        this.displayWidth = new_width;
        this.displayHeight = new_height;

        // width and height are kept equal to the displayed size so the base-class geometry matches
        // the drawn box.
        this.width = this.displayWidth;
        this.height = this.displayHeight;
        touchedPoint.x = x + new_width;
        updatePath();
        // Passes position, size and the running scale to the effect so the remote drawing follows
        // the resize.
        if (this.usesRemoteElement() && this.effect != null) {
            FormField annotation = effect;
            annotation.setX(x);
            annotation.setY(y);
            annotation.setWidth(width);
            annotation.setHeight(height);
            annotation.setScale(this.scale3);
            annotation.updatePath();
        }
    }

    @Override
    public RectF getBounds() {
        if (usesRemoteElement() && this.effect != null) {
            return this.effect.getBounds();
        }
        return new RectF(x, y, x + displayWidth, y + displayHeight);
    }

    /**
     * Always true in mode 1. In modes 2 and 3 it is true when the file name is empty or the text
     * "null"; otherwise false, and the element draws its own image.
     */
    protected boolean usesRemoteElement() {
        if (AppConfig.getInstance().getMode() == 1) {
            return true;
        }
        if (AppConfig.getInstance().getMode() == 3 ||
            AppConfig.getInstance().getMode() == 2) {
            if(StringUtils.isEmpty(this.getFileName()) || this.getFileName().equals("null")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The source's effect is cloned so the two elements do not share one object. If cloning fails,
     * the error is only logged.
     */
    @Override
    public void copyFrom(SvgElement element) {
        super.copyFrom(element);
        this.dirty = true;
        if (element.effect != null) {
            try {
                this.effect = (FormField) element.effect.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    /**
     * When remote and no effect exists yet, onUpdated creates one. In mode 2 only the owning
     * member sees the effect. The local path turns on showBorder2 for the owner in mode 2 and
     * always in mode 4, then leaves drawing to the superclass.
     */
    @Override
    public void drawShape(Canvas canvas) {
        if (usesRemoteElement()) {
            if (effect == null)
                onUpdated();
            if (AppConfig.getInstance().getMode() == 2) {
                if (isOwnedByCurrentUser() == false)
                    return;
            }
            effect.drawShape(canvas);
        } else {
            if (AppConfig.getInstance().getMode() == 2) {
                if (isOwnedByCurrentUser() == true)
                    showBorder2 = true;
            } else if (AppConfig.getInstance().getMode() == 4) {
                showBorder2 = true;
            }
            super.drawShape(canvas);
        }
    }

    /**
     * The remote path gives the effect ImageElement's default border colour. The local path always
     * shows a border and draws the resize handle on top.
     */
    @Override
    public void draw(Canvas canvas) {
        if (usesRemoteElement()) {
            if (effect == null)
                onUpdated();
            effect.setBorderColor(ImageElement.defaultColor);
            effect.draw(canvas);
        } else {
            showBorder = true;
            super.draw(canvas);
            drawHandles(canvas);
        }
    }

    /**
     * Ignores the whole move if the moved box (using width and height) would leave the clip
     * rectangle. A null clip rectangle allows any move.
     */
    @Override
    public void translate(float dx, float dy) {
        RectF rect = new RectF(x + dx, y + dy, x + width + dx, y + height + dy);
        if (AppConfig.getInstance().getClipRect() != null && !AppConfig.getInstance().getClipRect().contains(rect))
            return;
        if (usesRemoteElement() && this.effect != null)
            effect.translate(dx, dy);
        super.translate(dx, dy);
    }

    /**
     * Steps during a drag are not checked against the clip rectangle. Only the last step goes
     * through translate, so only that step can be refused.
     */
    @Override
    public void moveBy(float dx, float dy, boolean lastMove) {
        if (lastMove) {
            this.translate(dx, dy);
        } else {
            if (usesRemoteElement() && this.effect != null) {
                effect.translate(dx, dy);
            }
            super.translate(dx, dy);
        }
    }

    @Override
    public int getPriority() {
        return 60;
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.Sign;
    }

    /**
     * True when a file name is set, meaning neither empty nor the text "null".
     */
    @Override
    public boolean isContainer() {
        return !TextUtils.isEmpty(getFileName()) && !getFileName().equals("null");
    }

}
