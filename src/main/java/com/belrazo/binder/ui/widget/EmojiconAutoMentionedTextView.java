package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Mention-aware input used for messages that may hold emoji.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {

    public EmojiconAutoMentionedTextView(Context context) {
        super(context);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
