/*
 * A row of one-character CodeEditText boxes for entering a fixed-length code. Text, focus and key
 * events from every box come back to this layout. It joins the boxes' text in getCode, moves focus
 * to the first empty box after each entry, clears the last filled box on DEL, and reports the old
 * and new code to the OnCodeChangeListener. Pasting into the first box fills all boxes at once
 * when the clipboard holds exactly as many digits as there are boxes. Backgrounds are a state list
 * (disabled, focused, default) or a single error outline, swapped by setErrorEnabled.
 */
package com.belrazo.mepsdk.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

import java.lang.reflect.Field;

import util.display.DisplayUtils;

/**
 * MXVerifyCodeView, verify code view
 */
public class MXVerifyCodeView extends LinearLayout implements TextWatcher, View.OnKeyListener, View.OnFocusChangeListener {

    /**
     * Time in ms of the last cleared box. onKey does not check the key action, so a DEL down and
     * its up both reach deleteLastCharacter; the 100 ms window stops one press from clearing two
     * boxes when both arrive inside it.
     */
    private long lastDeleteTime = 0;
    /**
     * The joined code as it stood before the current single-box edit, captured in
     * beforeTextChanged.
     */
    private String previousText = "";
    private String lastText = "";
    /**
     * Tracks which background set is applied so setErrorEnabled can skip repeat calls.
     */
    private boolean errorEnabled = false;
    private boolean showCursor;//show cursor
    private int etWidth;  //width
    private int etHeight; //height
    private ColorStateList etTextColor; //text color
    /**
     * Resource id written into each box's cursor field by reflection in setupEditText.
     */
    private int cursorDrawable;
    private float etTextSize; //text size
    private int etNumber;  //number of edit text
    private InputType etInputType; //输入框类型
    /**
     * Whether any box held focus at the last onFocusChange; the child-focus listener is told only
     * when this flips.
     */
    private boolean hasFocus = false;
    private Context context;
    private OnCodeChangeListener codeChangeListener;
    private OnChildFocusChangeListener childFocusChangeListener;
    /**
     * Templates only: each box gets its own copy through getConstantState().newDrawable(), so one
     * box's focused or disabled state does not show on the others.
     */
    private Drawable normalBackground;
    private Drawable errorBackground;

    /**
     * Reads the vcv_* attributes once and builds all boxes here. Of the setters below only
     * setmEtNumber rebuilds the boxes.
     */
    public MXVerifyCodeView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        //拿到自定义内容
        TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.verifyCodeView);
        etNumber = ta.getInteger(R.styleable.verifyCodeView_vcv_et_number, 4);
        int inputTypePosition = ta.getInt(R.styleable.verifyCodeView_vcv_et_inputType, InputType.NUMBER.ordinal());
        // The attribute holds an index into this enum's declaration order, so it must be 0 to 3;
        // values()[...] throws for anything else.
        etInputType = InputType.values()[inputTypePosition];
        // The 120 defaults are raw pixels, because getDimensionPixelSize returns the default
        // unconverted.
        etWidth = ta.getDimensionPixelSize(R.styleable.verifyCodeView_vcv_et_width, 120);
        etHeight = ta.getDimensionPixelSize(R.styleable.verifyCodeView_vcv_et_height, 120);
        int index = R.styleable.verifyCodeView_vcv_et_text_color;
        if (ta.hasValue(index)) {
            etTextColor = ta.getColorStateList(index);
        }
        // Stored in px and applied with COMPLEX_UNIT_PX in setupEditText, so the 16 default means
        // 16 px.
        etTextSize = ta.getDimensionPixelSize(R.styleable.verifyCodeView_vcv_et_text_size, 16);
        cursorDrawable = ta.getResourceId(R.styleable.verifyCodeView_vcv_et_cursor, R.drawable.et_cursor);

        showCursor = ta.getBoolean(R.styleable.verifyCodeView_vcv_et_cursor_visible, true);
        ta.recycle();

        // Built before addEditTexts, because setupEditText copies normalBackground into each box.
        normalBackground = createNormalBackground();
        errorBackground = createErrorBackground();
        //添加并设置输入框
        addEditTexts();
    }

    /**
     * The code must be at least as long as the number of children, or substring throws; the paste
     * handler only calls this with exactly etNumber characters. Each setText fires
     * afterTextChanged, so the change listener runs once per box.
     */
    private void fillCode(String code) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            EditText et = (EditText) getChildAt(i);
            et.setText(code.substring(i, i + 1));
        }
    }

    private void deleteLastCharacter() {
        long currentTime = System.currentTimeMillis();
        // Scans from the last box backwards and clears the first non-empty one. Example: with 4
        // boxes holding "12", box 1 is cleared and focused. If the 100 ms window has not passed,
        // nothing is cleared.
        for (int j = etNumber - 1; j >= 0; j--) {
            EditText et = (EditText) getChildAt(j);
            if (et.getText().length() >= 1 && currentTime - lastDeleteTime > 100) {
                et.setText("");
                // The cursor is shown again because focusFirstEmptyEditText hides it on filled
                // boxes.
                et.setCursorVisible(true);
                et.requestFocus();
                lastDeleteTime = currentTime;
                return;
            }
        }
    }

    private void focusFirstEmptyEditText() {
        int count = getChildCount();
        // Each filled box before the first empty one has its cursor hidden. Example: "12__" hides
        // the cursors of boxes 0 and 1 and focuses box 2. When every box is filled, focus stays
        // where it is and all cursors are hidden.
        for (int i = 0; i < count; i++) {
            EditText et = (EditText) getChildAt(i);
            if (et.getText().length() < 1) {
                et.setCursorVisible(true);
                et.requestFocus();
                return;
            } else {
                et.setCursorVisible(false);
            }
        }
    }

    /**
     * A single drawable with no state list, so while error is on, the boxes look the same whether
     * focused, disabled or idle.
     */
    private Drawable createErrorBackground() {
        final int errorColor = MaterialColors.getColor(this, R.attr.colorError);
        final GradientDrawable errorBackground = new GradientDrawable();
        errorBackground.setColor(Color.TRANSPARENT);
        errorBackground.setShape(GradientDrawable.RECTANGLE);
        errorBackground.setCornerRadius(DisplayUtils.dpToPx(getContext(), 3f));
        // Below API 21 no stroke is set, so the box has no visible outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            errorBackground.setStroke(DisplayUtils.dpToPx(getContext(), 2f), errorColor);
        }
        return errorBackground;
    }

    private Drawable createNormalBackground() {
        final int outlineColor = MaterialColors.getColor(this, R.attr.colorOutline);
        final int colorPrimary = MaterialColors.getColor(this, R.attr.colorPrimary);
        final int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);

        final GradientDrawable disabledDrawable = new GradientDrawable();
        disabledDrawable.setColor(Color.TRANSPARENT);
        disabledDrawable.setShape(GradientDrawable.RECTANGLE);
        disabledDrawable.setCornerRadius(DisplayUtils.dpToPx(getContext(), 3f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            disabledDrawable.setStroke(DisplayUtils.dpToPx(getContext(), 1f), colorOnSurface);
            disabledDrawable.setAlpha(96);
        }

        final GradientDrawable focusStatedrawable = new GradientDrawable();
        focusStatedrawable.setColor(Color.TRANSPARENT);
        focusStatedrawable.setShape(GradientDrawable.RECTANGLE);
        focusStatedrawable.setCornerRadius(DisplayUtils.dpToPx(getContext(), 3f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            focusStatedrawable.setStroke(DisplayUtils.dpToPx(getContext(), 2f), colorPrimary);
        }

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(DisplayUtils.dpToPx(getContext(), 3f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setStroke(DisplayUtils.dpToPx(getContext(), 1f), outlineColor);
        }

        // A StateListDrawable uses the first entry whose states match, in the order added.
        // Disabled therefore wins over focused, and the empty set, which matches anything, must
        // stay last as the default.
        final StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {-android.R.attr.state_enabled}, disabledDrawable);
        stateDrawable.addState(new int[] {android.R.attr.state_focused}, focusStatedrawable);
        stateDrawable.addState(new int[] {}, drawable);

        return stateDrawable;
    }

    private void setupEditText(EditText et, final int index) {
        final int margin = DisplayUtils.dpToPx(getContext(), 8f);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, etHeight);
        // Every box except the last gets an 8 dp end margin.
        if (index != etNumber - 1) {
            layoutParams.setMarginEnd(margin);
        }

        layoutParams.gravity = Gravity.CENTER;
        // With WRAP_CONTENT width and weight 1, boxes share the spare width equally; etWidth is
        // not applied here, only in onMeasure.
        layoutParams.weight = 1;

        et.setLayoutParams(layoutParams);

        et.setGravity(Gravity.CENTER);
        // Box ids are their positions, 0 to etNumber - 1.
        et.setId(index);
        et.setCursorVisible(showCursor);
        et.setEms(1);
        if (etTextColor != null) {
            et.setTextColor(etTextColor);
        }
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, etTextSize);
        et.setMaxLines(1);
        // Limits each box to a single character.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1)});

        switch (etInputType) {
            case NUMBER:
                et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
            case NUMBERPASSWORD:
                et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case TEXT:
                et.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                break;
            case TEXTPASSWORD:
                et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        }
        et.setPadding(0, 0, 0, 0);
        // Each box gets its own drawable instance, so focus state is kept per box.
        et.setBackground(normalBackground.getConstantState().newDrawable());
        try {
            // If the field is absent or cannot be set, the catch below leaves the platform cursor
            // in place.
            Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
            cursorDrawableRes.set(et, cursorDrawable);
        } catch (Exception e) {
            //if it's not possible to use reflection we keep the default drawable.
        }
        // All boxes share this layout's handlers, which is how one box's change reaches getCode
        // and focus handling for the whole row.
        et.addTextChangedListener(this);
        et.setOnFocusChangeListener(this);
        et.setOnKeyListener(this);
    }

    @SuppressLint("ResourceAsColor")
    private void addEditTexts() {
        for (int i = 0; i < etNumber; i++) {
            final CodeEditText et = new CodeEditText(context);
            setupEditText(et, i);
            //add edit text to parent
            addView(et);
            // Only box 0 gets a paste listener; pasting in any other box is consumed by
            // CodeEditText and does nothing.
            if (i == 0) {
                et.setFocusable(true);

                et.setPasteListener(new CodeEditText.OnPasteListener() {
                    @Override
                    public void onPaste() {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = clipboard.getPrimaryClip();
                        String sharedPasswordValue = "";
                        if (clipData != null && clipData.getItemAt(0) != null && clipData.getItemAt(0).getText() != null) {
                            sharedPasswordValue = (clipData.getItemAt(0).getText().toString());
                        }

                        // The clipboard text must have exactly etNumber characters. Example: with
                        // 4 boxes "1234" passes, while "12345" and "" are ignored.
                        if (TextUtils.isEmpty(sharedPasswordValue) || sharedPasswordValue.length() != etNumber) {
                            return;
                        }

                        try {
                            // parseLong serves as the digits check; when it throws, the exception
                            // is printed and no box is filled.
                            Long.parseLong(sharedPasswordValue);
                            fillCode(sharedPasswordValue);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Concatenates box texts in order, and empty boxes add nothing, so boxes "1", "", "3", "" give
     * "13". It expects the first etNumber children to be EditTexts.
     */
    private String getCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < etNumber; i++) {
            EditText et = (EditText) getChildAt(i);
            code.append(et.getText());
        }

        return code.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        previousText = getCode();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // When a box is cleared, focus is not moved; deleteLastCharacter has already focused the
        // cleared box.
        if (editable.length() != 0) {
            focusFirstEmptyEditText();
        }
        // Runs for every single-box change, including each setText from fillCode and clearCode, so
        // a paste of 4 digits reports 4 changes.
        String newValue = getCode();
        lastText = newValue;
        if (codeChangeListener != null) {
            codeChangeListener.onCodeChanged(previousText, newValue);
        }
    }

    public void clearCode() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                // Each setText goes through afterTextChanged as well; afterwards focus goes to box
                // 0, since every box is now empty.
                et.setText("");
            }
        }
        focusFirstEmptyEditText();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Skips events while the boxes are still being built in addEditTexts, when getChildAt
        // would run past the existing children.
        if (getChildCount() < etNumber) {
            return;
        }
        boolean newFocusState = false;
        // A move between boxes makes one lose and one gain focus; the row counts as focused while
        // any box has it, so the listener fires only when focus enters or leaves the whole row.
        for (int i = 0; i < etNumber; i++) {
            EditText et = (EditText) getChildAt(i);
            if (et.hasFocus()) {
                newFocusState = true;
                break;
            }
        }

        if (newFocusState != this.hasFocus) {
            this.hasFocus = newFocusState;
            if (childFocusChangeListener != null) {
                childFocusChangeListener.onChildFocusChanged(this.hasFocus);
            }
        }

        // This is the parameter, not the field. A box that gains focus is redirected to the first
        // empty box, so tapping box 3 while box 1 is empty moves focus to box 1.
        if (hasFocus) {
            focusFirstEmptyEditText();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int viewWidth = this.getMeasuredWidth();
        if (etNumber > 1) {
            // Half the spare width per gap, because each inner gap is the right margin of one box
            // plus the left margin of the next. Example: width 560, etWidth 120, 4 boxes gives
            // (560 - 480) / 6 = 13.33. At density 2, 8 dp is 16 px, so 13 px margins are applied.
            float betweenMargin = (viewWidth - etWidth * etNumber) / (2f * (etNumber - 1));
            if (betweenMargin < DisplayUtils.dpToPx(getContext(), 8f) && betweenMargin > 0) {
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = getChildAt(i);
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp instanceof LayoutParams) {
                        LayoutParams layoutParams = (LayoutParams) lp;
                        layoutParams.leftMargin = i == 0 ? 0 : (int) betweenMargin;
                        layoutParams.rightMargin = i == etNumber - 1 ? 0 : (int) betweenMargin;
                        view.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        int count = getChildCount();
        // Only the boxes are enabled or disabled; super.setEnabled is not called, so the layout's
        // own enabled state stays as it was.
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            view.setEnabled(enabled);
        }
    }

    public void setErrorEnabled(boolean errorEnabled) {
        // Returning on an unchanged state keeps boxes from getting fresh drawable copies on every
        // call.
        if (this.errorEnabled == errorEnabled) {
            return;
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof EditText) {
                if (errorEnabled) {
                    view.setBackground(errorBackground.getConstantState().newDrawable());
                } else {
                    view.setBackground(normalBackground.getConstantState().newDrawable());
                }
            }
        }

        this.errorEnabled = errorEnabled;
    }

    public interface OnCodeChangeListener {

        void onCodeChanged(String previousCode, String code);
    }

    public interface OnChildFocusChangeListener {
        void onChildFocusChanged(boolean childHasFocus);
    }

    /**
     * enumerated class for EditText input type, current has TEXT, TEXTPASSWORD, NUMBER, NUMBERPASSWORD values
     */
    public enum InputType {
        NUMBER,
        NUMBERPASSWORD,
        TEXT,
        TEXTPASSWORD
    }

    /**
     * public setter interface
     */
    public void setmEtNumber(int mEtNumber) {
        // The boxes are built again for the new count, as getCode, focus handling and paste
        // expect one box per number. The other setters only store values; boxes already built
        // keep their settings, but etWidth is read again by onMeasure.
        this.etNumber = mEtNumber;
        removeAllViews();
        addEditTexts();
    }

    public void setmEtInputType(InputType mEtInputType) {
        this.etInputType = mEtInputType;
    }

    public void setmEtWidth(int mEtWidth) {
        this.etWidth = mEtWidth;
    }

    public void setEtHeight(int etHeight) {
        this.etHeight = etHeight;
    }

    public void setmEtTextColor(ColorStateList mEtTextColor) {
        this.etTextColor = mEtTextColor;
    }

    public void setmEtTextSize(float mEtTextSize) {
        this.etTextSize = mEtTextSize;
    }

    public void setmCursorDrawable(int mCursorDrawable) {
        this.cursorDrawable = mCursorDrawable;
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    /**
     * public getter interface
     */
    public int getmEtNumber() {
        return etNumber;
    }

    public InputType getmEtInputType() {
        return etInputType;
    }

    public int getmEtWidth() {
        return etWidth;
    }

    public int getEtHeight() {
        return etHeight;
    }

    public ColorStateList getmEtTextColor() {
        return etTextColor;
    }

    public float getmEtTextSize() {
        return etTextSize;
    }

    public int getmCursorDrawable() {
        return cursorDrawable;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // DEL is consumed for any action and always handled by deleteLastCharacter. It arrives
        // both from hardware keys and from CodeEditText's rewrite of soft-keyboard deletes; every
        // other key passes through.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteLastCharacter();
            return true;
        }

        return false;
    }

    public void setOnCodeChangeListener(OnCodeChangeListener listener) {
        codeChangeListener = listener;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener childFocusChangeListener) {
        this.childFocusChangeListener = childFocusChangeListener;
    }
}
