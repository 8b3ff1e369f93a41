package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

/**
 * Text input that reports the word after an '@' while it is typed, so callers can offer matching
 * members through the adapter.
 */
public class AutoMentionedTextView extends AppCompatMultiAutoCompleteTextView {

    /**
     * Every callback has an empty default; each gets the text typed after '@'.
     */
    public interface OnAutoMentionedListener {
        default void onMentionKeyword(CharSequence keyWord) {
        }

        default void onMentionQuery(CharSequence constraint) {
        }

        default void onMentionTyped(CharSequence termStartWith) {
        }

        default void onQueryChanged(CharSequence query) {
        }

        /** The cursor is no longer in an @mention. */
        default void onMentionCleared() {
        }
    }

    private OnAutoMentionedListener listener;

    public AutoMentionedTextView(Context context) {
        this(context, null);
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyMention(s, getSelectionEnd());
            }
        });
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.listener = listener;
    }

    private void notifyMention(CharSequence s, int cursor) {
        if (listener == null || s == null || cursor < 0 || cursor > s.length()) {
            return;
        }
        int at = -1;
        for (int i = cursor - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == '@') {
                at = i;
                break;
            }
            if (Character.isWhitespace(c)) {
                break;
            }
        }
        if (at >= 0) {
            CharSequence term = s.subSequence(at + 1, cursor);
            listener.onMentionKeyword(term);
            listener.onMentionQuery(term);
            listener.onMentionTyped(term);
            listener.onQueryChanged(term);
        } else {
            listener.onMentionCleared();
        }
    }
}
