/*
 * Draws a text signature field as a rounded outline around a text layout. isDisplayingImage
 * decides whether bounds, handles, moves and drawing go to its TextAreaShape effect: always in
 * mode 1, and in modes 2 and 3 while there is no text. A top-right handle resizes the box and
 * keeps its aspect ratio, within minimum sizes and the clip rectangle. When a text paint exists,
 * the box is also kept no narrower than the text. Font size follows the height. Mode 2 draws only
 * for the member matching the current signature request, and mode 3 hides handles.
 */
package app.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.ColorInt;

import config.AppConfig;
import app.editor.ElementType2;
import app.signature.draw.LayoutConstants;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.core.R;

import java.util.ArrayList;
import java.util.List;

public class SignTextElement extends TextAreaShape {


    /**
     * Public and not final, so changing it affects every instance's outline and effect border.
     */
    @ColorInt
    public static int DEFAULT_STROKE_COLOR = Color.parseColor("#5392FF");

    /**
     * Built on first use only. Its width and colour are set then and not refreshed afterwards.
     */
    private Paint strokePaint;

    public SignTextElement() {
        super();
        cornerRadius = 5;
        this.autoWidth = true;
        setVerticalAlign("middle");
        setFontFamily("sans-serif");
    }

    /**
     * The colour comes from the entity linked to this element's id. A value of -1 is replaced by
     * the app's default colour.
     */
    private Paint getStrokePaint() {
        if(strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.0f * AppConfig.getInstance().getStrokeScale());
            int color = getEntityColor(getUniqueId());
            if(color == -1)
                color = AppConfig.getInstance().getDefaultColor();
            strokePaint.setColor(color);
        }
        return strokePaint;

    }

    /**
     * Returns true only in mode 2, when the member found by this element's id equals the current
     * signature request.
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
     * The image path matches draw but calls drawShape and skips non-owners in mode 2. When
     * applyBgColor is false, the entity-coloured outline is drawn first: always in mode 4, and
     * only for the owner in mode 2.
     */
    @Override
    public void drawTextLayout(Canvas canvas, boolean applyBgColor) {
        if (isDisplayingImage()) {
            if (effect == null)
                onUpdated();
            if (AppConfig.getInstance().getMode() == 2) {
                if (isOwnedByCurrentUser() == false)
                    return;
            }
            effect.drawShape(canvas);
        } else {
            // The corner radius comes from a pixel dimension resource, not from the cornerRadius
            // field set in the constructor.
            int defaultCornerRadius =
                AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
            if (!applyBgColor) {
                if (AppConfig.getInstance().getMode() == 4) {

                    canvas.drawRoundRect(new RectF(this.getBounds().left, this.getBounds().top,
                            this.getBounds().right, this.getBounds().bottom), defaultCornerRadius, defaultCornerRadius, getStrokePaint());
                } else if (AppConfig.getInstance().getMode() == 2) {
                    if (isOwnedByCurrentUser() == true) {
                        canvas.drawRoundRect(this.getBounds(), defaultCornerRadius, defaultCornerRadius, getStrokePaint());
                    }
                }
            }
            super.drawTextLayout(canvas, applyBgColor);
        }
    }


    /**
     * In local mode there is one handle at (x + width, y). Mode 2 gets none, so it cannot be
     * resized.
     */
    @Override
    public List<PointF> getHandlePoints() {
        if (isDisplayingImage() && this.effect != null) {
            return effect.getHandlePoints();
        }

        List<PointF> result = new ArrayList<>();
        if (AppConfig.getInstance().getMode() == 2) {
            return result;
        }
        result.add(new PointF(x + width, y));
        return result;
    }

    /**
     * Reuses outlinePaint but sets its width and colour again on every call. Changes to the stroke
     * scale or DEFAULT_STROKE_COLOR therefore show up on the next draw.
     */
    @Override
    protected Paint createStrokePaint() {
        if (outlinePaint == null) {
            outlinePaint = new Paint();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(1.0f * AppConfig.getInstance().getStrokeScale());
            outlinePaint.setColor(DEFAULT_STROKE_COLOR);
        }

        outlinePaint.setStrokeWidth(1.0f * AppConfig.getInstance().getStrokeScale());
        outlinePaint.setColor(DEFAULT_STROKE_COLOR);
        return outlinePaint;
    }

    @Override
    public void onMoveHandle(float new_x, float new_y) {
        // Uses the same ratio-keeping resize as SignElement, applied directly to width and height.
        // x stays fixed and the bottom edge stays at y0.
        float oldY = this.y;
        float W = this.width;
        float H = this.height;
        float S = W / H;

        float x0 = this.x;
        float y0 = this.y + this.height;
        float new_width = W - touchedPoint.x + new_x;
        float new_height = H + touchedPoint.y - new_y;
        float minWidth = LayoutConstants.MIN_WIDTH * AppConfig.getInstance().getZoom();
        float minHeight = LayoutConstants.MIN_HEIGHT * AppConfig.getInstance().getZoom();
        if (new_width < minWidth) {
            touchedPoint.x = x0 + minWidth;
        } else {
            touchedPoint.x = new_x;
        }
        if (new_height < minHeight) {
            this.y = y0 - minHeight;
            touchedPoint.y = this.y;
            new_height = minHeight;
        } else {
            this.y = new_y;
            touchedPoint.y = new_y;
        }

        // For example, 80×20 (S = 4) dragged up by 5 gives height 25 and width 100.
        new_width = S * new_height;

        RectF boundRect = new RectF(x, y, x + new_width, y + new_height);
        if (!AppConfig.getInstance().getClipRect().contains(boundRect)) {
            touchedPoint.x = x + this.width;
            this.y = oldY;
            touchedPoint.y = this.y;
            return;
        }

        setFontSize(getFontSize());
        // keep the field at least as wide as its text
        if (textPaint != null) {
            // If the text measures 130 against a new width of 100, the width stays 130 while the
            // height still takes the new value, so the ratio is not kept.
            float textWidth = textPaint.measureText(getText2());
            if (textWidth > new_width) {
                this.width = textWidth;
            } else {
                this.width = new_width;
            }
        } else {
            this.width = new_width;
        }
        this.height = new_height;
        // The touch point follows the final width, which may be the text width.
        touchedPoint.x = x + this.width;
        updatePath();
        // Copies position and size to the effect. Unlike SignElement, no scale is passed.
        if (isDisplayingImage() && this.effect != null) {
            TextAreaShape annotation = effect;
            annotation.setX(x);
            annotation.setY(y);
            annotation.setWidth(width);
            annotation.setHeight(height);
            annotation.updatePath();
        }
    }

    @Override
    public RectF getBounds() {
        if (isDisplayingImage() && this.effect != null) {
            return this.effect.getBounds();
        }
        return super.getBounds();
    }

    /**
     * Mode 3 shows no handles. For each handle, the bitmap is decoded from resources on every draw
     * and centred on the point.
     */
    @Override
    protected void drawHandles(Canvas canvas) {
        if (AppConfig.getInstance().getMode() == 3) return;
        List<PointF> handlePoints = this.getHandlePoints();
        if (handlePoints != null) {
            for (PointF pt : handlePoints) {
                Bitmap image = BitmapFactory.decodeResource(AppConfig.getInstance().getResources(), R.drawable.resize_handler);
                canvas.drawBitmap(image, (pt.x - image.getWidth() / 2), (pt.y - image.getHeight() / 2), new Paint());
            }
        }
    }

    /**
     * The image path gives the effect DEFAULT_STROKE_COLOR as its border. The text path draws the
     * outline (plus handles in mode 4 when allowed), then calls drawTextLayout with true so no
     * second entity outline is drawn.
     */
    @Override
    public void draw(Canvas canvas) {
        if (isDisplayingImage()) {
            if (effect == null)
                onUpdated();
            effect.setBorderColor(DEFAULT_STROKE_COLOR);
            effect.draw(canvas);
        } else {
            int defaultCornerRadius =
                AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
            if (AppConfig.getInstance().getMode() == 4) {
                canvas.drawRoundRect(new RectF(this.getBounds().left, this.getBounds().top,
                        this.getBounds().right, this.getBounds().bottom), defaultCornerRadius, defaultCornerRadius, createStrokePaint());
                if (canShowHandles())
                    drawHandles(canvas);
            } else {
                canvas.drawRoundRect(new RectF(this.getBounds().left, this.getBounds().top,
                        this.getBounds().right, this.getBounds().bottom), defaultCornerRadius, defaultCornerRadius, createStrokePaint());
            }
            drawTextLayout(canvas, true);
        }

    }

    /**
     * Mode 1 sizes the field for the placeholder, measured with the effect's text paint, and uses
     * at least four times the height. For height 30 and a placeholder 60 wide, 77 < 120 gives
     * width 120. Other modes only grow to text width plus 17 and never shrink. Mode 1 relies on
     * effect being set.
     */
    public void updateSize() {
        updateTextPaint();
        if (AppConfig.getInstance().getMode() == 1) {
            String text = getPlaceholder();
            float neededWidth = 17 + effect.createTextPaint().measureText(text);
            if (neededWidth < height * 4) {
                setWidth(height * 4);
            } else {
                setWidth(neededWidth);
            }
        } else {
            String text = getText2();
            float neededWidth = 17 + textPaint.measureText(text);
            if (neededWidth > getWidth()) {
                setWidth(neededWidth);
            } else {
                setWidth(getWidth());
            }
        }
        updatePath();
    }

    /**
     * Ignores the whole move if the moved box would leave a non-null clip rectangle.
     */
    @Override
    public void translate(float dx, float dy) {
        RectF rect = new RectF(x + dx, y + dy, x + width + dx, y + height + dy);
        if (AppConfig.getInstance().getClipRect() != null && !AppConfig.getInstance().getClipRect().contains(rect))
            return;
        if (isDisplayingImage() && this.effect != null)
            effect.translate(dx, dy);
        super.translate(dx, dy);
    }

    /**
     * Steps during a drag skip the clip check; only the last step can be refused.
     */
    @Override
    public void moveBy(float dx, float dy, boolean lastMove) {
        if (lastMove) {
            this.translate(dx, dy);
        } else {
            if (isDisplayingImage() && this.effect != null) {
                effect.translate(dx, dy);
            }
            super.translate(dx, dy);
        }
    }

    /**
     * True in mode 1, and in modes 2 and 3 when getText2 is empty or the text "null".
     */
    protected boolean isDisplayingImage() {
        if (AppConfig.getInstance().getMode() == 1) {
            return true;
        }
        if (AppConfig.getInstance().getMode() == 3 ||
                AppConfig.getInstance().getMode() == 2) {
            if (TextUtils.isEmpty(getText2()) || getText2().equals("null")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPriority() {
        return 90;
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.Sign;
    }

    @Override
    public Integer getStrokeColor() {
        return Color.RED;
    }

    /**
     * Computed from the height, e.g. 40 gives 30, so this getter ignores any stored size.
     */
    @Override
    public float getFontSize() {
        return height * 0.75f;
    }

    /**
     * Tests the text field directly, while isDisplayingImage uses getText2 and also treats "null"
     * as empty.
     */
    @Override
    public boolean isContainer() {
        return !TextUtils.isEmpty(text);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Draws the text layout without a background fill, adding the entity outline where the mode
     * allows it.
     */
    @Override
    public void drawShape(Canvas canvas) {
        drawTextLayout(canvas, false);
    }

    /**
     * Extension point; here it always allows handles.
     */
    protected boolean canShowHandles() {
        return  true;
    }
}
