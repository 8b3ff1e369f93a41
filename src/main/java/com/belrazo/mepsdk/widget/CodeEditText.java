/*
 * An EditText that reports paste and autofill menu actions and backspace presses to listeners. It
 * wraps the input connection that the base class creates, so a soft keyboard's one-character
 * backward delete becomes a DEL key down/up pair. Every DEL key-down sent through that connection
 * calls the del-key listener before the event reaches the view. Paste and autofill menu items are
 * consumed and handed to the paste listener, and the base class never inserts that text.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class CodeEditText extends AppCompatEditText {

    private OnPasteListener pasteListener;

    private OnDelKeyListener delKeyListener;

    public CodeEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A null connection means the view takes no text input, so there is nothing to wrap and
        // null is passed on.
        if (connection != null) {
            return new DelKeyInputConnection(connection, true);
        }

        return null;
    }

    public OnPasteListener getPasteListener() {
        return pasteListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            // Both items return true even with no listener set, so the base class never inserts
            // clipboard or autofill text; any filling is left to the listener.
            case android.R.id.paste:
            case android.R.id.autofill:
                if (this.pasteListener != null) {
                    this.pasteListener.onPaste();
                }
                return true;
            default:
                break;
        }
        return super.onTextContextMenuItem(id);
    }

    public void setOnDelKeyEventListener(OnDelKeyListener listener) {
        this.delKeyListener = listener;
    }

    public void setPasteListener(OnPasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    public interface OnDelKeyListener {
        void onDelKey();
    }

    public interface OnPasteListener {
        void onPaste();
    }

    private class DelKeyInputConnection extends InputConnectionWrapper {

        public DelKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Keyboards often delete by calling deleteSurroundingText(1, 0) instead of sending a
            // key. Rewriting that as key events routes it through sendKeyEvent below, so the del
            // listener fires and the view's OnKeyListener sees KEYCODE_DEL. The && skips the up
            // event if the down event is rejected.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN notifies, so a down/up pair counts as one press.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (CodeEditText.this.delKeyListener != null) {
                        CodeEditText.this.delKeyListener.onDelKey();
                    }
                }
            }
            return super.sendKeyEvent(event);
        }
    }

}
