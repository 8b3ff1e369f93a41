/*
 * A text input field with no text selection or editing menu. The constructor turns off long-click
 * and selectable text, and installs an action-mode callback that refuses to start. Suggestions are
 * always reported as off. On each touch-down, the editor's insertion handle is switched off
 * through reflection before normal touch handling runs.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

public class NoMenuTextInputEditText extends MXTextInputEditText {

    public NoMenuTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableTextMenu();
    }

    private void disableTextMenu() {
        setLongClickable(false);
        setTextIsSelectable(false);
        // Returning false from onCreateActionMode cancels the action mode, so no selection toolbar
        // is shown; the other callbacks never act.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode actionMode) {

            }
        });
    }

    /**
     * Reaches TextView's private editor object and sets its insertion-controller flag to false. If
     * any field or class lookup or access throws, the exception is swallowed and the flag is left
     * unchanged.
     */
    private void disableInsertionHandles() {
        try {
            // Disable Insertion Handle in Editor
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editorObject = editorField.get(this);
            Class<?> editorClass = Class.forName("android.widget.Editor");
            Field mInsertionControllerEnabledField = editorClass.getDeclaredField("mInsertionControllerEnabled");
            mInsertionControllerEnabledField.setAccessible(true);
            mInsertionControllerEnabledField.set(editorObject, Boolean.FALSE);
        } catch (Exception ignored) {
            // Ignore exceptions related to accessing the private fields.
        }
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Done before super.onTouchEvent, so the flag is already off when the base class handles
        // the touch that could place a cursor.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            disableInsertionHandles();
        }
        return super.onTouchEvent(event);
    }
}
