/*
 * Shows a single input field over a text-area shape on the page so the user can type its text.
 * showEditor replaces any previous field and places it at the shape via updateEditorLayout. After
 * 300 ms it gives the field focus and asks for the soft keyboard. Pressing Done writes the typed
 * text back into the shape and calls the ZoomControl's onScaleChanged. hideEditor removes the
 * field and hides the layer. The layer handles no touch, key, scroll or zoom input itself.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.svg.SvgElement;

import app.svg.TextAreaShape;

import app.sign.SignToolCallbacks;

import app.viewer.ViewportControl;

import app.viewer.ZoomControl;

import app.widgets.InputField;

import com.belrazo.core.R;

import java.util.List;

import config.AppConfig;

import app.sign.ElementTypes;

import undo.UndoHandler;

public class TextAnnotationLayer extends FrameLayout implements PageLayer, UndoHandler, PageLayer.MatrixListener {

    private ZoomControl drawCallback;
    private ViewportControl selectCallback;
    private SignToolCallbacks pageControl;

    private InputField editText;

    /**
     * The shape being edited. updateEditorLayout and the Done handler read and write it, so
     * showEditor must set it before either runs.
     */
    private TextAreaShape textListener;
    private Matrix pageMatrix;
    private boolean pendingFocus;

    public TextAnnotationLayer(Context context) {
        super(context);
    }

    @Override
    public boolean toggleZoom(float x, float y) {
        return false;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    /**
     * Returning false lets touches pass through to whatever lies below this layer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean scaleTo(float scale, float tx, float ty, float dur) {
        return false;
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        pageMatrix = matrix;
    }

    @Override
    public void setPageSize(float width, float height) {

    }

    public void setDrawCallback(ZoomControl callback) {
        drawCallback = callback;
    }

    public void setPageControl(SignToolCallbacks pageControl) {
        this.pageControl = pageControl;
    }

    public void setSelectCallback(ViewportControl callback) {
        selectCallback = callback;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void updateSelection() {

    }

    /**
     * The keyboard is hidden while the field still exists, because its window token is needed. The
     * field is then discarded and dismissSignPad is called, so pageControl must be set whenever an
     * editor exists. The layer becomes GONE even when no editor was shown.
     */
    public void hideEditor() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            removeView(editText);
            editText = null;
            pageControl.dismissSignPad();
        }
        setVisibility(GONE);
    }

    public void hideKeyboard() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * With animate, the shape's position is written into the field's existing LayoutParams object
     * and applyTextItem is called instead of setLayoutParams. Without animate, the params are
     * applied directly. For signature types the height also follows the shape and the text is
     * aligned top-left.
     */
    public void updateEditorLayout(boolean animate) {
        if (editText != null) {
            hideKeyboard();
            LayoutParams lp = (LayoutParams) editText.getLayoutParams();
            lp.leftMargin = (int) textListener.getX();
            lp.topMargin = (int) textListener.getY();
            if (ElementTypes.isSignatureType(textListener.getHitPadding())) {
                editText.setGravity(Gravity.LEFT | Gravity.TOP);
                lp.height = (int) textListener.getHeight();
            }

            if (animate) {
                editText.applyTextItem();
            } else {
                editText.setLayoutParams(lp);
            }
        }
    }

    /**
     * Event coordinates are in layer space, so the field's position is subtracted to get a point
     * inside the text. An offset of 0 is ignored, which leaves the cursor where it was.
     */
    public void setCursorAt(MotionEvent event) {
        if (editText != null) {
            float x = event.getX();
            float y = event.getY();
            int p = editText.getOffsetForPosition(x - editText.getX(), y - editText.getY());
            if (p > 0) {
                editText.setSelection(p);
            }
        }
    }

    public void showKeyboard() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
            pendingFocus = false;
        }
    }

    /**
     * Making the layer focusable with FOCUS_BEFORE_DESCENDANTS lets it take focus itself before
     * the new field is added.
     */
    public void showEditor(TextAreaShape vi) {
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        requestFocus();
        // Only one editor exists at a time; any previous field is removed before a new one is
        // built for the given shape.
        if (editText != null) {
            removeView(editText);
            editText = null;
        }
        textListener = vi;
        editText = new InputField(getContext(), vi, drawCallback);
        editText.setBackgroundResource(android.R.color.transparent);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setMinWidth(10);

        // Signature types get a single white line at least as wide as the shape. They have no
        // background in mode 4 and a drawable background otherwise.
        if (ElementTypes.isSignatureType(textListener.getHitPadding())) {
            if (AppConfig.getInstance().getMode() == 4) {
                editText.setBackgroundDrawable(null);
            } else {
                editText.setBackgroundResource(R.drawable.sign_localsigned_focus);
            }
            editText.setSingleLine(true);
            editText.setTextColor(Color.WHITE);
            editText.setMinWidth((int) textListener.getWidth());
            editText.setGravity(Gravity.CENTER_VERTICAL);
        }
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Mode 1 stores the text as the shape's placeholder; other modes store it as the
                // shape's text. onScaleChanged is then called on the ZoomControl and the keyboard
                // closes.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (AppConfig.getInstance().getMode() == 1) {
                        textListener.setPlaceholder(editText.getText().toString());
                    } else {
                        textListener.setText(editText.getText().toString());
                    }
                    drawCallback.onScaleChanged();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        addView(editText, lp);
        // Right after placement, focus is cleared from both the field and the layer; the delayed
        // task below focuses the field again.
        updateEditorLayout(true);
        editText.clearFocus();
        clearFocus();
        // Give the editor focus and open the keyboard once it has been laid out.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // hideEditor may run within the 300 ms. In that case the field is already null and
                // the keyboard is not requested.
                if (editText == null) {
                    return;
                }
                editText.requestFocus();

                editText.setCursorVisible(true);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

        // Outside modes 1, 2 and 4, pageControl.startShapeDraw gets the shape's style and x
        // position. pageControl must therefore be set before showEditor in those modes.
        if (AppConfig.getInstance().getMode() != 2 && AppConfig.getInstance().getMode() != 4
                && AppConfig.getInstance().getMode() != 1) {
            pageControl.startShapeDraw(textListener.getStyle(), textListener.getX(), 0);
        }
    }

    @Override
    public void undoElement(int type, SvgElement element) {
    }

    @Override
    public void undoElements(int type, List<SvgElement> elems) {

    }

    @Override
    public void redoElement(int type, SvgElement element) {
    }

    @Override
    public void redoElements(int type, List<SvgElement> elems) {

    }
}
