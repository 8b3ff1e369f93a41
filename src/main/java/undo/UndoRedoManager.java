/*
 * Keeps one process-wide edit history as two stacks of UndoableAction. pushUndo records a new
 * action and empties the redo stack. undo moves the top action to the redo stack and has its layer
 * restore the old element or elements; redo moves it back and has the layer reapply the new ones.
 * After each change, the registered SignToolCallbacks, if any, receives the current undo and redo
 * enabled states. The public undoing flag is true while undo or redo runs, and code called from
 * the layer callbacks can check it.
 */
package undo;

import app.sign.SignToolCallbacks;
import app.svg.SvgElement;

import com.belrazo.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class UndoRedoManager {

    private static final String TAG = "UndoRedoManager";

    private Deque<UndoableAction> undoStack;
    private Deque<UndoableAction> redoStack;

    public boolean undoing = false;

    private SignToolCallbacks mUndoView;

    /**
     * Created eagerly; the private constructor keeps this the only instance, and its stacks
     * persist until clear is called.
     */
    private static UndoRedoManager instance = new UndoRedoManager();

    private UndoRedoManager() {
        undoStack = new ArrayDeque<>();
        redoStack = new ArrayDeque<>();
    }

    /**
     * Visits only the single oldElement and newElement of each action; the elements inside the
     * oldElements and newElements lists are not renamed.
     */
    private void renameInActions(Iterator<UndoableAction> iterator, String oldID, String newID) {
        while (iterator.hasNext()) {
            UndoableAction undoableAction = iterator.next();
            renameElement(undoableAction.oldElement, oldID, newID);
            renameElement(undoableAction.newElement, oldID, newID);
        }
    }

    private void updateButtons() {
        if (mUndoView != null) {
            mUndoView.setUndoEnabled(canUndo());
            mUndoView.setRedoEnabled(canRedo());
        }
    }

    private void renameElement(SvgElement element, String oldID, String newID) {
        if (oldID == null || element == null) {
            return;
        }
        if (oldID.equals(element.getUniqueId())) {
            element.setUniqueId(newID);
        }
    }

    /**
     * Example: renameId("a", "b") sets id "b" on every stored single element whose id is "a", in
     * both stacks, so a later undo or redo hands the layer elements with the new id.
     */
    public void renameId(String oldID, String newID) {
        renameInActions(undoStack.iterator(), oldID, newID);
        renameInActions(redoStack.iterator(), oldID, newID);
    }

    /**
     * Adds the action on top, discards any undone actions and refreshes the undo and redo enabled
     * states.
     */
    public void pushUndo(UndoableAction undoableAction) {
        Log.d(TAG, "pushUndo() called with: undoableAction = [" + undoableAction + "]");
        undoStack.push(undoableAction);
        // A new edit after some undos discards those undone actions, so redo cannot reapply them
        // on top of the new edit.
        redoStack.clear();
        updateButtons();
    }

    public void redo() {
        undoing = true;
        int type;
        if (!redoStack.isEmpty()) {
            UndoableAction redoAction = redoStack.pop();
            Log.d(TAG, "redo: " + redoAction);
            // The action is back on the undo stack before the layer callback runs, so canUndo is
            // already true during the callback.
            undoStack.push(redoAction);
            type = redoAction.type;
            UndoHandler layer = redoAction.layer;
            // A single newElement takes priority; the list is used only when newElement is null
            // and the list is non-empty, and an action with neither changes only the stacks.
            if (redoAction.newElement != null) {
                layer.redoElement(type, redoAction.newElement);
            } else if (redoAction.newElements != null && redoAction.newElements.size() > 0) {
                layer.redoElements(type, redoAction.newElements);
            }
            updateButtons();
        } else {
            Log.i(TAG, "redoStack is empty");
        }
        undoing = false;
    }

    /**
     * Empties both stacks and, through updateButtons, reports both undo and redo as disabled.
     */
    public void clear() {
        undoStack.clear();
        redoStack.clear();
        updateButtons();
    }

    public void undo() {
        undoing = true;
        int type;
        if (!undoStack.isEmpty()) {
            UndoableAction undoAction = undoStack.pop();
            Log.d(TAG, "undo: " + undoAction);
            redoStack.push(undoAction);
            type = undoAction.type;
            UndoHandler layer = undoAction.layer;
            // Unlike redo, undo passes both the single old element and the old list to the layer
            // when both are present.
            if (undoAction.oldElement != null) {
                layer.undoElement(type, undoAction.oldElement);
            }
            if (undoAction.oldElements != null && undoAction.oldElements.size() > 0) {
                layer.undoElements(type, undoAction.oldElements);
            }
            updateButtons();
        } else {
            Log.i(TAG, "undoStack is empty");
        }
        undoing = false;
    }

    public static UndoRedoManager getInstance() {
        return instance;
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /**
     * Only one view is kept; a later call replaces it, and null stops the enabled-state updates.
     */
    public void setUndoView(SignToolCallbacks undo) {
        mUndoView = undo;
    }
}
