package app.signature.draw;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.svg.SvgElement;

/**
 * The select tool: holds the elements selected together (the page's select tap picks them, undo
 * and redo restore them) and draws them while they are selected.
 */
public class MultiSelectTool extends ObjectDrawTool<SvgElement> {
    private List<SvgElement> selectedElements = new ArrayList<>();

    public void setSelectedElements(List<SvgElement> elements) {
        selectedElements = elements != null ? elements : new ArrayList<SvgElement>();
    }

    public List<SvgElement> getSelectedElements() {
        return selectedElements;
    }

    /** The union of the selected elements' bounds. */
    public RectF getSelectionBounds() {
        RectF bounds = new RectF();
        for (SvgElement element : selectedElements) {
            RectF elementBounds = element.getBounds();
            if (elementBounds != null) {
                bounds.union(elementBounds);
            }
        }
        return bounds;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        for (SvgElement element : selectedElements) {
            element.draw(canvas);
        }
    }

    @Override
    public boolean isEditing() {
        return !selectedElements.isEmpty();
    }

    @Override
    public void reset() {
        super.reset();
        selectedElements = new ArrayList<>();
    }
}
