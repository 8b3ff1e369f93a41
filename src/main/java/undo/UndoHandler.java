/*
 * Callbacks through which UndoRedoManager has a layer restore old elements on undo or reapply new
 * ones on redo, each with the action's type code.
 */
package undo;

import app.svg.SvgElement;

import java.util.List;

public interface UndoHandler {
    public void undoElements(int type, List<SvgElement> svgs);
    public void redoElements(int type, List<SvgElement> svgs);
    public void undoElement(int type, SvgElement svg);
    public void redoElement(int type, SvgElement svg);
}
