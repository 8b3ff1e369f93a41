package app.svg;

import android.graphics.Typeface;
import android.text.TextPaint;

import config.AppConfig;

public class TextShape extends TextAreaShape {
    @Override
    public int getHitPadding() {
        return 80;
    }

    @Override
    public void updateTextPaint() {
        if (AppConfig.getInstance().getMode() == 2 || AppConfig.getInstance().getMode() == 4) {
            // Typeface style values: 0 normal, 1 bold, 2 italic, 3 bold italic. Starting at 2 lets
            // italic-only fall through every branch unchanged.
            int textStyle = 2;
            if (this.textPaint == null) {
                this.textPaint = new TextPaint();
            }
            if (isBold() && isItalic()) {
                textStyle = 3;
            } else if (isBold()) {
                textStyle = 1;
            } else if (!isItalic()) {
                textStyle = 0;
            }
            // Reset on every call, so a removed stroke clears the flag.
            this.hasStroke = false;
            Integer color = getFillColor();
            // Fill wins over stroke; if both are null the paint keeps its previous colour.
            if (color == null) {
                color = getStrokeColor();
            }
            if (color != null) {
                this.textPaint.setColor(color.intValue());
            }
            if (getStrokeColor() != null && getStrokeWidth() > 0.0f) {
                this.hasStroke = true;
            }
            if (this.fontFamily == null || this.fontFamily.equals("")) {
                this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));
            } else {
                this.textPaint.setTypeface(Typeface.create(this.fontFamily, textStyle));
                // Bold and a -0.25 skew are also applied to the paint itself, for font families
                // that may lack those styles.
                this.textPaint.setFakeBoldText(isBold());
                TextPaint textPaint = this.textPaint;
                float f = 0.0f;
                if (isItalic()) {
                    f = -0.25f;
                }
                textPaint.setTextSkewX(f);
            }
            // Shrink the font until the text fits into the shape's width.
            float size = getFontSize();
            // The size is set before it is measured, so the final paint size is the first that
            // fits, or the last positive size tried. Example: font 20 too wide is retried at 18,
            // 16 and so on.
            do {
                this.textPaint.setTextSize(size);
                size -= 2.0f;
            } while (size > 0.0f && this.textPaint.measureText(this.text) >= this.width);
            this.textPaint.setAntiAlias(true);
            return;
        }
        super.updateTextPaint();
    }
}
