/*
 * A dial pad layout that turns presses on its twelve key buttons into listener callbacks and into
 * key events on its digits field. After inflation it labels the keys, locks the digits field
 * against direct editing, and wires the key listeners. Each touch-down on a key is mapped from the
 * view id to a key code. dispatchKeyCode then reports the character and index to the listener,
 * plays haptic feedback and types the key into the field. A set of keys currently held down tells
 * the listener when the last key is released.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.call.uc.dialpad.DialpadKeyButton;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class KeypadView extends LinearLayout implements View.OnKeyListener, View.OnClickListener,
        View.OnLongClickListener, DialpadKeyButton.OnPressedListener, TextWatcher {
    /**
     * onDigitPressed receives an index of 0–9 for digits, 10 for star and 11 for pound, and this
     * class always passes -1 as the second argument. onDigitEntered receives the same key as a
     * one-character string.
     */
    public interface KeypadListener {
        void onDigitPressed(int index, int digit);
        void onAllKeysReleased();
        void onDigitEntered(String inputValue);
    }
    /**
     * Ordered so that the array index equals the digit. setupKeyLabels relies on this to format
     * index i as the label, with star at 10 and pound at 11.
     */
    private final int[] keyIds;
    private EditText digitsField;
    private boolean digitsEditable;
    private KeypadListener keypadListener;
    private Button hideButton;
    private FancyButton endButton;

    /**
     * Holds the keys currently held down. Because it is a set, a repeated down event for the same
     * key adds it only once.
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.keyIds = new int[]{R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};
    }

    /**
     * Uses phone-grid order; the order does not affect the wiring. Every key gets the press
     * listener and a touch listener. The touch listener returns false, so the button's own touch
     * handling still runs after onPressed.
     */
    private void setupKeys(final View keypadView){
        final int[] buttonIds = new int[]{R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound};
        for (int i = 0; i < buttonIds.length; ++i) {
            DialpadKeyButton dialpadKey = keypadView.findViewById(buttonIds[i]);
            dialpadKey.setOnPressedListener(this);
            dialpadKey.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onPressed(v, true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        onPressed(v, false);
                    }
                    return false;
                }
            });
        }
        // Only keys one and zero get this view as their long-click listener. onLongClick returns
        // false, so the long press is not consumed.
        DialpadKeyButton one = keypadView.findViewById(R.id.one);
        one.setOnLongClickListener(this);
        DialpadKeyButton zero = keypadView.findViewById(R.id.zero);
        zero.setOnLongClickListener(this);
    }

    /**
     * Input is ignored while the view has any nonzero vertical translation. Example: for
     * KEYCODE_STAR the listener gets onDigitEntered("*") and then onDigitPressed(10, -1).
     * Callbacks are skipped when no listener is set.
     */
    private void dispatchKeyCode(int keyCode) {
        if(super.getTranslationY() != 0.0f) {
            return;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("0");
                    keypadListener.onDigitPressed(0, -1);
                }
                break;
            case KeyEvent.KEYCODE_1:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("1");
                    keypadListener.onDigitPressed(1, -1);
                }
                break;
            case KeyEvent.KEYCODE_2:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("2");
                    keypadListener.onDigitPressed(2, -1);
                }
                break;
            case KeyEvent.KEYCODE_3:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("3");
                    keypadListener.onDigitPressed(3, -1);
                }
                break;
            case KeyEvent.KEYCODE_4:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("4");
                    keypadListener.onDigitPressed(4, -1);
                }
                break;
            case KeyEvent.KEYCODE_5:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("5");
                    keypadListener.onDigitPressed(5, -1);
                }
                break;
            case KeyEvent.KEYCODE_6:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("6");
                    keypadListener.onDigitPressed(6, -1);
                }
                break;
            case KeyEvent.KEYCODE_7:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("7");
                    keypadListener.onDigitPressed(7, -1);
                }
                break;
            case KeyEvent.KEYCODE_8:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("8");
                    keypadListener.onDigitPressed(8, -1);
                }
                break;
            case KeyEvent.KEYCODE_9:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("9");
                    keypadListener.onDigitPressed(9, -1);
                }
                break;
            case KeyEvent.KEYCODE_STAR:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("*");
                    keypadListener.onDigitPressed(10, -1);
                }
                break;
            case KeyEvent.KEYCODE_POUND:
                if(keypadListener != null) {
                    keypadListener.onDigitEntered("#");
                    keypadListener.onDigitPressed(11, -1);
                }
                break;
        }

        // Haptic feedback and the key event run even when no listener is set, or when the key code
        // matched no case.
        super.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // A synthesized ACTION_DOWN is passed to onKeyDown so the field inserts the character at
        // its selection, as if the key had been typed.
        digitsField.onKeyDown(keyCode, event);
        int length = digitsField.length();
        // The cursor is hidden only when the selection is collapsed at the end. Example: with text
        // "123", a selection of 3..3 hides it, while 1..1 leaves it unchanged.
        if (length == digitsField.getSelectionStart() && length == digitsField.getSelectionEnd()) {
            digitsField.setCursorVisible(false);
        }

    }

    /**
     * Assumes every id in keyIds exists in the inflated layout, because each lookup is
     * dereferenced without a check.
     */
    private void setupKeyLabels() {
        NumberFormat nf;
        Resources resources = getContext().getResources();
        // A Persian locale gets its own digit shapes; every other locale is formatted with English
        // digits.
        if("fa".equals(resources.getConfiguration().locale.getLanguage())) {
            nf = DecimalFormat.getInstance(resources.getConfiguration().locale);
        } else {
            nf = DecimalFormat.getInstance(Locale.ENGLISH);
        }

        for(int i = 0; i < this.keyIds.length; ++i) {
            DialpadKeyButton dialpadKey = (DialpadKeyButton)this.findViewById(this.keyIds[i]);
            TextView numberView = dialpadKey.findViewById(R.id.dialpad_key_number);

            String numberString;
            // Star and pound labels come from string resources rather than from the number
            // formatter.
            if(this.keyIds[i] == R.id.pound) {
                numberString = resources.getString(R.string.dialpad_pound_number);
            } else if(this.keyIds[i] == R.id.star) {
                numberString = resources.getString(R.string.dialpad_star_number);
            } else {
                numberString = nf.format(i);
            }
            numberView.setText(numberString);

            if(UiUtils.isLollipopOrLater()) {
                // Use special purpose API to correct for vertical positioning of text
                numberView.setElegantTextHeight(false);
            }

            // The content description uses the same label text, so accessibility services read the
            // same character that is shown.
            dialpadKey.setContentDescription(numberString);
        }

    }

    /**
     * Turning off click, long-click and touch focus stops the user from placing a cursor or
     * opening menus in the field. The cursor is hidden whichever way the flag is set, so text
     * changes only through dispatchKeyCode.
     */
    private void setCanDigitsBeEdited(boolean canBeEdited) {
        this.digitsField.setClickable(canBeEdited);
        this.digitsField.setLongClickable(canBeEdited);
        this.digitsField.setFocusableInTouchMode(canBeEdited);
        this.digitsField.setCursorVisible(false);
        this.digitsEditable = canBeEdited;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPressed(View view, boolean isPressed) {
        // Example: press 1, then press 2, then release 1, and the set is {2} with no callback.
        // Releasing 2 empties the set and fires onAllKeysReleased once. A view with an unknown id
        // is still added to the set.
        if(isPressed) {
            int viewId = view.getId();
            if(viewId == R.id.one) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_1);
            } else if(viewId == R.id.two) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_2);
            } else if(viewId == R.id.three) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_3);
            } else if(viewId == R.id.four) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_4);
            } else if(viewId == R.id.five) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_5);
            } else if(viewId == R.id.six) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_6);
            } else if(viewId == R.id.seven) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_7);
            } else if(viewId == R.id.eight) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_8);
            } else if(viewId == R.id.nine) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_9);
            } else if(viewId == R.id.zero) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_0);
            } else if(viewId == R.id.pound) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_POUND);
            } else if(viewId == R.id.star) {
                this.dispatchKeyCode(KeyEvent.KEYCODE_STAR);
            }
            this.pressedViews.add(view);
        } else {
            this.pressedViews.remove(view);
            if(pressedViews.isEmpty() && null != this.keypadListener) {
                keypadListener.onAllKeysReleased();
            }
        }
    }

    /**
     * setupKeyLabels runs before the digits field is looked up and before the keys are wired. The
     * keys are wired only if the layout contains key one.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.setupKeyLabels();
        this.digitsField = super.findViewById(R.id.digits);
        this.setCanDigitsBeEdited(false);
        // "accessibility" is the value of Context.ACCESSIBILITY_SERVICE. The field is marked
        // selected only while accessibility is enabled.
        AccessibilityManager accessmgr =  (AccessibilityManager)getContext().getSystemService("accessibility");
        if(accessmgr.isEnabled()) {
            this.digitsField.setSelected(true);
        }

        // Registering this view as the click, key and long-click listener on the field means those
        // events reach the empty handlers below.
        this.digitsField.setOnClickListener(this);
        this.digitsField.setOnKeyListener(this);
        this.digitsField.setOnLongClickListener(this);
        this.digitsField.addTextChangedListener(this);
        if(super.findViewById(R.id.one) != null) {
            this.setupKeys(this);
        }
        this.hideButton = this.findViewById(R.id.hideKeypadButton);
        this.endButton = this.findViewById(R.id.dialpad_floating_action_button);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Returns null until onFinishInflate has run or if the layout lacks the button.
     */
    public FancyButton getEndButton() {
        return this.endButton;
    }

    public Button getHideButton() {
        return this.hideButton;
    }

    /**
     * Can be set at any time; presses made while it is null still type into the digits field.
     */
    public void setOnKeypadListener(KeypadListener listener) {
        this.keypadListener = listener;
    }
}
