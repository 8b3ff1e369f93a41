/*
 * Records one edit for UndoRedoManager: the layer to call back, a type code, and either a single
 * old and new element or old and new element lists. Each constructor fills one pair and sets the
 * other to null, and the manager's null checks use that to choose between the single-element and
 * list callbacks. The fields are public and read directly by the manager.
 */
package undo;

import app.svg.SvgElement;

import java.util.List;

public class UndoableAction {
    public UndoHandler layer;
    public int type;
    public SvgElement oldElement;
    public SvgElement newElement;
    public List<SvgElement> oldElements;
    public List<SvgElement> newElements;

    public UndoableAction(UndoHandler layer, int type, SvgElement oldElement, SvgElement newElement) {
        this.layer = layer;
        this.type = type;
        this.oldElement = oldElement;
        this.newElement = newElement;
        oldElements = null;
        newElements = null;
    }

    public UndoableAction(UndoHandler layer, int type, List<SvgElement> oldElements, List<SvgElement> newElements) {
        this.layer = layer;
        this.type = type;
        this.oldElements = oldElements;
        this.newElements = newElements;
        oldElement = null;
        newElement = null;
    }

    /**
     * UndoRedoManager prints this string in its debug log on push, undo and redo.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UndoableAction{");
        sb.append("mLayer=").append(layer);
        sb.append(", mType=").append(type);
        sb.append(", mOldSvgElement=").append(oldElement);
        sb.append(", mNewSvgElement=").append(newElement);
        sb.append(", mOldSvgElementList=").append(oldElements);
        sb.append(", mNewSvgElementList=").append(newElements);
        sb.append('}');
        return sb.toString();
    }
}
