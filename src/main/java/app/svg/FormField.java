/*
 * Draws a form field on a canvas, either as a checkbox image or as a filled rounded box with its
 * placeholder text centered and shrunk to fit. Colors come from the entity color for the field's
 * id, the theme color, the app mode and the disabled state, all read from the AppConfig singleton.
 * Paints are built lazily and kept in fields that are shared between getters, and only the
 * background paint's color is recomputed on later calls. A single resize handle may sit at the top
 * right corner, and onMoveHandle resizes the box from whichever corner touchedPoint sits on.
 */
package app.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.core.R;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FormField extends TextAreaShape {
    /**
     * Built lazily and then cached. getBorderPaint and getFramePaint both fill and return this one
     * field, so whichever runs first fixes the color for both.
     */
    private Paint borderPaint;
    /**
     * Read only when the mode is not 1, and only when the border paint is first built. Its default
     * of 0 is kept as it is, because only -1 falls back to the theme color.
     */
    private int borderColor;
    /**
     * Supplies the unique id used to look up the entity color, and the hit padding, where a value
     * of 100 selects checkbox rendering throughout.
     */
    private SvgElement fieldData;
    private boolean handlesVisible = true;
    private float handleSize;
    private float scale2 = 1.0f;

    public FormField(SvgElement fieldData) {
        // The handle size scales with screen density. Auto width and vertical centering are
        // switched on for the text area base.
        this.handleSize = AppConfig.getInstance().getDensity() * 4.0f;
        this.fieldData = fieldData;
        this.autoWidth = true;
        setVerticalCentered(true);
    }

    /**
     * In mode 1 the entity color is used, otherwise the set border color, and -1 falls back to the
     * theme color. The paint is half transparent (alpha 127) and uses the default field stroke
     * width.
     */
    private Paint getBorderPaint() {
        if (this.borderPaint == null) {
            this.borderPaint = new Paint();
            int color = getEntityColor(this.fieldData.getUniqueId());
            if (AppConfig.getInstance().getMode() != 1) {
                color = this.borderColor;
            }
            if (color == -1) {
                color = AppConfig.getInstance().getThemeColor();
            }
            this.borderPaint.setColor(color);
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setAlpha(127);
            this.borderPaint.setStrokeWidth((float) AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        }
        return this.borderPaint;
    }

    /**
     * Same as getBorderPaint, but always starts from the entity color and ignores both the mode
     * and borderColor.
     */
    private Paint getFramePaint() {
        if (this.borderPaint == null) {
            this.borderPaint = new Paint();
            int color = getEntityColor(this.fieldData.getUniqueId());
            if (color == -1) {
                color = AppConfig.getInstance().getThemeColor();
            }
            this.borderPaint.setColor(color);
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setAlpha(127);
            this.borderPaint.setStrokeWidth((float) AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        }
        return this.borderPaint;
    }

    @Override
    public List<PointF> getHandlePoints() {
        List<PointF> handles = new ArrayList<>();
        if (!this.handlesVisible) {
            return handles;
        }
        // Hidden handles yield an empty list. Otherwise one handle sits at the top right corner,
        // and it is left out in mode 2 and for checkbox fields.
        if (!(AppConfig.getInstance().getMode() == 2 || this.fieldData.getHitPadding() == 100)) {
            handles.add(new PointF(this.x + this.width, this.y));
        }
        return handles;
    }

    @Override
    protected Paint getBackgroundPaint() {
        // The paint object is created once, but its color is recomputed on every call, so changes
        // to the disabled state or entity color show on the next draw. getHoverPaint writes its
        // own alpha into the same object.
        if (this.backgroundPaint == null) {
            this.backgroundPaint = new Paint();
            this.backgroundPaint.setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            this.backgroundPaint.setColor(withAlpha(0.85f, AppConfig.getInstance().getThemeColor()));
        }
        // Disabled fields get a fixed opaque light color. Others get the entity color, or the
        // theme color, at 85% alpha.
        if (AppConfig.getInstance().isDisabled()) {
            this.backgroundPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            int color = getEntityColor(this.fieldData.getUniqueId());
            Paint paint = this.backgroundPaint;
            float f = 0.85f;
            if (color == -1) {
                color = AppConfig.getInstance().getThemeColor();
            }
            paint.setColor(withAlpha(f, color));
        }
        return this.backgroundPaint;
    }

    // Resizes the shape from the corner the touch was last on.
    @Override
    public void onMoveHandle(float newX, float newY) {
        // The touched point must equal a corner exactly, and the opposite edges stay put. Example:
        // x=10, width=50, and a top left touch dragged to x=4 gives width 50+10-4=56 and x=4. A
        // point that matches no corner changes no size.
        PointF pointF = this.touchedPoint;
        if (pointF.x == this.x && pointF.y == this.y) {
            this.width = this.width + pointF.x - newX;
            this.height = this.height + pointF.y - newY;
            this.x = newX;
            this.y = newY;
        } else if (pointF.x == this.x && pointF.y == this.y + this.height) {
            this.width = this.width + pointF.x - newX;
            this.height = this.height - pointF.y + newY;
            this.x = newX;
        } else if (pointF.x == this.x + this.width && pointF.y == this.y) {
            this.width = this.width - pointF.x + newX;
            this.height = this.height + pointF.y - newY;
            this.y = newY;
        } else if (pointF.x == this.x + this.width && pointF.y == this.y + this.height) {
            this.width = this.width - pointF.x + newX;
            this.height = this.height - pointF.y + newY;
        }
        updatePath();
        // The moved corner now lies at (newX, newY), so storing it lets the next move match the
        // same corner again.
        PointF pointF2 = this.touchedPoint;
        pointF2.x = newX;
        pointF2.y = newY;
    }

    @Override
    public RectF getBounds() {
        // Builds the path on first use. If it is still null, the bounds stay an empty rectangle at
        // 0,0.
        if (this.path == null) {
            updatePath();
        }
        RectF bounds = new RectF();
        if (this.path != null) {
            this.path.computeBounds(bounds, true);
        }
        // A stroke color widens the box by strokeWidth on every side, so width 100 with stroke 2
        // becomes 104.
        if (getStrokeColor() != null) {
            float inset = this.strokeWidth;
            bounds.inset(-inset, -inset);
        }
        return bounds;
    }

    @Override
    public void drawShape(Canvas canvas) {
        RectF bounds = getBounds();
        int cornerSize = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
        // Checkbox fields draw only the frame and the checkbox image, scaled into the bounds
        // shrunk by the padding on each side. The file is decoded on every draw and skipped if
        // decoding fails.
        if (this.fieldData.getHitPadding() == 100) {
            canvas.drawRoundRect(bounds, (float) cornerSize, (float) cornerSize, getFramePaint());
            int padding = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
            Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.getInstance().getCheckboxImagePath());
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(((int) bounds.left) + padding, ((int) bounds.top) + padding, ((int) bounds.right) - padding, ((int) bounds.bottom) - padding), new Paint());
            }
            return;
        }
        // The fill goes first so the frame stays visible on top of it.
        canvas.drawRoundRect(bounds, (float) cornerSize, (float) cornerSize, getBackgroundPaint());
        canvas.drawRoundRect(getBounds(), (float) cornerSize, (float) cornerSize, getFramePaint());
        Paint paint = createTextPaint();
        // The baseline is the vertical center minus half of ascent plus descent. Ascent is
        // negative, so ascent -30 and descent 8 put the baseline 11 pixels below center, which
        // centers the glyphs.
        canvas.drawText(getPlaceholder(), bounds.left + ((bounds.right - bounds.left) / 2.0f), (bounds.top + ((bounds.bottom - bounds.top) / 2.0f)) - ((paint.ascent() + paint.descent()) / 2.0f), paint);
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // No handles are drawn in mode 3. The handle image is decoded for each point and centered
        // on it.
        if (AppConfig.getInstance().getMode() != 3) {
            List<PointF> points = getHandlePoints();
            if (points != null) {
                for (PointF pt : points) {
                    Bitmap bitmap = BitmapFactory.decodeResource(AppConfig.getInstance().getResources(), R.drawable.resize_handler);
                    canvas.drawBitmap(bitmap, pt.x - ((float) (bitmap.getWidth() / 2)), pt.y - ((float) (bitmap.getHeight() / 2)), new Paint());
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = getBounds();
        int cornerSize = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
        int padding = AppConfig.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
        RectF boundRectSF = getBounds();
        // Every field gets the border first. Text fields then get the translucent hover fill, the
        // border again over it and the placeholder, and handles come last so they sit above
        // everything else.
        canvas.drawRoundRect(boundRectSF, (float) cornerSize, (float) cornerSize, getBorderPaint());
        if (this.fieldData.getHitPadding() == 100) {
            Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.getInstance().getCheckboxImagePath());
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(((int) bounds.left) + padding, ((int) bounds.top) + padding, ((int) bounds.right) - padding, ((int) bounds.bottom) - padding), new Paint());
            }
        } else {
            canvas.drawRoundRect(getBounds(), (float) cornerSize, (float) cornerSize, getHoverPaint());
            canvas.drawRoundRect(getBounds(), (float) cornerSize, (float) cornerSize, getBorderPaint());
            Paint paint = createTextPaint();
            canvas.drawText(getPlaceholder(), bounds.left + ((bounds.right - bounds.left) / 2.0f), (bounds.top + ((bounds.bottom - bounds.top) / 2.0f)) - ((paint.ascent() + paint.descent()) / 2.0f), paint);
        }
        drawHandles(canvas);
    }

    public Paint createTextPaint() {
        Paint textPaint = new Paint();
        // Disabled fields use a muted gray, others opaque black (0xFF000000).
        if (AppConfig.getInstance().isDisabled()) {
            textPaint.setColor(Color.parseColor("#BCC2CC"));
        } else {
            textPaint.setColor(-16777216);
        }
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Shrink the font until the placeholder fits into the field's width.
        float textFontSize = this.height * 0.75f;
        while (true) {
            textPaint.setTextSize(textFontSize);
            if (textFontSize <= 0.0f || !(textPaint.measureText(getPlaceholder()) >= this.width)) {
                break;
            }
            textFontSize -= 2.0f;
        }
        textPaint.setTextSize(textFontSize);
        return textPaint;
    }

    protected Paint getHoverPaint() {
        if (this.backgroundPaint == null) {
            this.backgroundPaint = new Paint();
            this.backgroundPaint.setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            this.backgroundPaint.setColor(withAlpha(0.85f, AppConfig.getInstance().getThemeColor()));
        }
        // Same color rules as getBackgroundPaint but at 20% alpha, written into the same
        // backgroundPaint object.
        if (AppConfig.getInstance().isDisabled()) {
            this.backgroundPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            int color = getEntityColor(this.fieldData.getUniqueId());
            Paint paint = this.backgroundPaint;
            float f = 0.2f;
            if (color == -1) {
                color = AppConfig.getInstance().getThemeColor();
            }
            paint.setColor(withAlpha(f, color));
        }
        return this.backgroundPaint;
    }

    private int withAlpha(float alpha, int color) {
        // Clamps alpha*255 to 0..255 and places it in the top byte over the color's low 24 RGB
        // bits. So 0.85 gives 216 (0xD8) and 0.2 gives 51. Masking first lets + act like a bitwise
        // OR.
        return (Math.min(255, Math.max(0, (int) (alpha * 255.0f))) << 24) + (color & 0xffffff);
    }

    public void setScale(float scale) {
        this.scale2 = scale;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public void setHeight(float height) {
        super.setHeight(height);
    }

    @Override
    public void setWidth(float width) {
        super.setWidth(width);
    }

    /**
     * Takes effect only when called before the border paint is first built, and only outside mode
     * 1.
     */
    public void setBorderColor(int color) {
        this.borderColor = color;
    }
}
