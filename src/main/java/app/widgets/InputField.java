/*
 * Edits one TextAreaShape in place. The constructor and applyTextItem copy its style and content
 * into the field, and every text change writes back, resizing the shape and resetting the
 * ZoomControl. AppConfig's mode picks the target: in mode 1 edits go to the shape's placeholder,
 * otherwise to its text, and in mode 4 touches are declined. Drawing runs two passes so the text
 * gets an optional outline under its fill.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.svg.SignTextElement;
import app.svg.TextAreaShape;
import app.viewer.ZoomControl;
import config.AppConfig;
import app.sign.ElementTypes;

public class InputField extends EditText {

    private TextAreaShape textItem;

    private ZoomControl style;

    public InputField(Context context, final TextAreaShape textItem, final ZoomControl style) {
        super(context);
        // Fields are assigned before setText below, because setText calls onTextChanged, which
        // writes back into textItem and calls style.reset().
        this.textItem = textItem;
        this.style = style;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setPadding(0, 0, 0, 0);
        if (AppConfig.getInstance().getMode() == 1) {
            setHint(textItem.getPlaceholder());
        } else {
            setHint(textItem.getPlaceholder());
            setText(textItem.getText());
        }
    }

    /**
     * Copies colour, pixel font size and typeface, then reloads the content. The cursor move is
     * posted so it runs after the new text is in place, leaving the cursor at the end.
     */
    public void applyTextItem() {
        setTextColor(textItem.getFillColor());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textItem.getFontSize());
        setTypeface(textItem.getTypeface());
        if (AppConfig.getInstance().getMode() == 1) {
            setText(textItem.getPlaceholder());
        } else {
            setText(textItem.getText());
        }
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getText().length());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In mode 4 touches are declined here and never reach EditText's own handling.
        if (AppConfig.getInstance().getMode() == 4) {
            return false;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Show a "done" action on the keyboard.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return  super.onCreateInputConnection(outAttrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setTextSize(textItem.getFontSize());
        // The stroke pass runs only when a stroke colour is set, is not the Integer.MIN_VALUE
        // sentinel, and has positive width. The fill pass below then draws over it.
        if (textItem.getStrokeColor() != null && textItem.getStrokeColor() != Integer.MIN_VALUE && textItem.getStrokeWidth() > 0) {
            setTextColor(textItem.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(textItem.getStrokeWidth());
            super.onDraw(canvas);
        }

        setTextColor(textItem.getFillColor());
        // Fixed-size types are centered vertically, and in mode 4 their text is drawn transparent.
        if (ElementTypes.isFixedSizeType(textItem.getHitPadding())) {
            if (AppConfig.getInstance().getMode() == 4) {
                setTextColor(Color.TRANSPARENT);
            }
            setGravity(Gravity.CENTER_VERTICAL);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // textItem is still null if this runs during the superclass constructor, so write-back is
        // skipped then.
        if (textItem != null) {
            if (!TextUtils.isEmpty(getText()) && !ElementTypes.isFixedSizeType(textItem.getHitPadding())) {
                // measure(0, 0) passes unspecified specs, which yields the text's natural size.
                // The shape gets 50 px extra width, e.g. a measured 120 px becomes 170.
                measure(0, 0);
                textItem.setWidth(getMeasuredWidth() + 50);
                textItem.setHeight(getMeasuredHeight());
            }
            String value = getText() != null ? getText().toString() : "";
            if (AppConfig.getInstance().getMode() == 1) {
                textItem.setPlaceholder(value);
            } else {
                textItem.setText(value);
            }
            // A hit padding of 90 means the shape is treated as a SignTextElement and asked to
            // recompute its size.
            if(textItem.getHitPadding() == 90) {
                ((SignTextElement)textItem).updateSize();
            }
            style.reset();
        }
    }
}
