/*
 * Abstract base for drawable shapes that holds selection, mode, visibility, lock, hidden and
 * modified flags plus an undo type and a z-order, while subclasses supply the bounds. Hit testing
 * reads those bounds, and the handle, restore and dirty hooks default to no handles and false.
 */
package app.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import editor.ShapeHandles;

import java.util.ArrayList;

public abstract class Shape implements Cloneable {
    private boolean selected = false;
    private int mode = 0;
    private boolean visible = false;
    private boolean locked = false;
    private boolean hidden = false;
    private boolean modified = false;
    private UndoType undoType;
    private int zOrder;

    public enum UndoType {
        kUndoTypeNone,
        kUndoTypeAdded,
        kUndoTypeRemoved,
        kUndoTypeUpdate
    }

    /**
     * Copies every flag except modified, so the target keeps its own modified value.
     */
    public void copyFrom(Shape other) {
        this.selected = other.selected;
        this.mode = other.mode;
        this.visible = other.visible;
        this.locked = other.locked;
        this.hidden = other.hidden;
        this.undoType = other.undoType;
        this.zOrder = other.zOrder;
    }

    /**
     * A null point never hits. Otherwise the point is tested against the subclass bounds, so any
     * stroke inflation in getBounds widens the hit area.
     */
    public boolean containsPoint(PointF point) {
        if (point == null) {
            return false;
        }
        return getBounds().contains(point.x, point.y);
    }

    public abstract RectF getBounds();

    public ShapeHandles getHandles() {
        return null;
    }

    public boolean restoreState(ArrayList<String> restoreIds, ArrayList<String> backupIds) {
        return false;
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
