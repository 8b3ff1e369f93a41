/*
 * Emoji-capable text view that keeps a long press from also clicking a link: when the text holds
 * any ClickableSpan, the press start time is recorded on down, and a release more than 500 ms
 * later is consumed instead of reaching the default handling.
 */
package com.belrazo.binder.ui.widget.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.emoji2.widget.EmojiTextView;

public class EmojiconTextView extends EmojiTextView {
    private boolean spanClicksDisabled = false;
    private long lastPressTime;

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (!spanClicksDisabled && text instanceof Spannable) {
            int len = text.length();
            Spannable spannable = (Spannable) text;
            ClickableSpan[] spans = spannable.getSpans(0, len, ClickableSpan.class);
            if (spans != null && spans.length > 0) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastPressTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //this is used to disable link click trigger when long pressing a TextView.
                    if(System.currentTimeMillis() - lastPressTime > 500) {
                        // Example: a down at t and an up at t + 600 ms is consumed here; an up at
                        // t + 300 ms falls through to super, where the span click can fire.
                        return true;
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
