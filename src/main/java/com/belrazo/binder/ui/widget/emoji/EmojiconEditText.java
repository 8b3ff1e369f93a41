/*
 * Emoji-capable edit text inheriting all behavior from emoji2's EmojiEditText, with only the XML
 * inflation constructor.
 */
package com.belrazo.binder.ui.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;

import androidx.emoji2.widget.EmojiEditText;

public class EmojiconEditText extends EmojiEditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
