/*
 * A text span that draws and measures its range with a given Typeface. If the paint's current
 * typeface has bold or italic that the new typeface lacks, those styles are synthesized on the
 * paint, so styling applied earlier survives the face change. The same logic runs for drawing and
 * for measuring, which keeps layout widths consistent with what is drawn.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * 字体Style Span
 */

public class CustomTypefaceSpan extends MetricAffectingSpan {
    /** An <code>Typeface</code> object */
    private final Typeface typeface;

    /**
     * Creates a span that applies the given {@link Typeface}.
     */
    public CustomTypefaceSpan(Typeface typeface) {
        // The typeface is dereferenced on every draw and measure pass, so null is rejected up
        // front.
        if (typeface == null) {
            throw new IllegalArgumentException("typeface is null");
        }
        this.typeface = typeface;
    }

    /**
     * Mutates the supplied paint in place; Android passes each span a paint for the current text
     * run.
     */
    private void applyTypeface(Paint paint) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as plain style 0.
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps only the style bits the old face had and the new one lacks; for example, old
        // BOLD_ITALIC (3) with a NORMAL (0) face gives 3, so both fake bold and skew are applied.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative horizontal skew slants glyphs to the right, imitating italic for faces
            // without one.
            paint.setTextSkewX(-0.25f);
        }

        // Set last, after the synthesized flags, which stay on the paint alongside the new face.
        paint.setTypeface(typeface);
    }

    /**
     * Called when the text is drawn.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds);
    }

    /**
     * Called when the text is measured, so width calculations match the drawn style.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }
}
