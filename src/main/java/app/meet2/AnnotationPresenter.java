/*
 * Holds the current annotation tool, color, stroke width and two flags, and relays toolbar actions
 * to two listeners: a ToolbarListener for the app toolbar and an SDK AnnotationListener. Changes
 * to tool, color or stroke width notify both listeners, converting the tool to the SDK enum for
 * the second. Undo, redo, clear, text, bubble-tag and selection calls reach only the
 * ToolbarListener. Each slot holds one listener, so setting a new one replaces the old, and
 * cleanup clears both.
 */
package app.meet2;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

public class AnnotationPresenter implements ToolbarPresenter {

    private Tool tool = Tool.None;
    private ToolbarListener listener;
    private AnnotationListener sdkListener;
    private boolean locked;
    private boolean expanded;

    private int color;
    private int strokeWidth;

    /**
     * Sends the current tool rather than what changed, so color and stroke-width updates arrive as
     * onToolChanged calls carrying an unchanged tool.
     */
    private void notifyListeners() {
        if (listener != null) {
            listener.onToolChanged(this, this.tool);
        }

        if (sdkListener != null) {
            sdkListener.onToolChanged(this, convertTool(this.tool));
        }
    }

    /**
     * A tool without a case here, such as Select or Text, is reported to the SDK listener as None.
     */
    private AnnotationTool convertTool(Tool tool) {
        switch (tool) {
            case None:
                return AnnotationTool.None;
            case Handwriting:
                return AnnotationTool.Handwriting;
            case Highlight:
                return AnnotationTool.Highlight;
            case Arrow:
                return AnnotationTool.Arrow;
            case Line:
                return AnnotationTool.Line;
            case RoundRect:
                return AnnotationTool.RoundRect;
            case Eraser:
                return AnnotationTool.Eraser;
            case LaserPointer:
                return AnnotationTool.LaserPointer;
            default:
                return AnnotationTool.None;
        }
    }

    @Override
    public void setListener(ToolbarListener listener) {
        this.listener = listener;
    }

    @Override
    public void clear() {
        if (this.listener != null) {
            this.listener.onClear();
        }
    }

    @Override
    public Tool getTool() {
        return this.tool;
    }

    @Override
    public void setTool(Tool tool) {
        // Notifies even when the tool equals the current one, so listeners see repeated values.
        this.tool = tool;
        this.notifyListeners();
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.notifyListeners();
    }

    @Override
    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        this.notifyListeners();
    }

    @Override
    public int getColor() {
        return this.color;
    }

    @Override
    public void setTool(AnnotationTool tool) {
        // Goes through Tool.fromSdkTool, so an SDK tool it does not map is stored and broadcast as
        // None.
        this.setTool(Tool.fromSdkTool(tool));
    }

    @Override
    public void setText(String text) {
        if (listener != null) {
            listener.onTextChanged(text);
        }
    }

    @Override
    public void showBubbleTag(BubbleTagData tag) {
        if (listener != null) {
            listener.onBubbleTagChanged(tag);
        }
    }

    @Override
    public void finishDrawing() {
        if (listener != null) {
            listener.onDrawingFinished();
        }
    }

    @Override
    public void redo() {
        if (listener != null) {
            listener.onRedo();
        }
    }

    @Override
    public void undo() {
        if (listener != null) {
            listener.onUndo();
        }
    }

    @Override
    public void selectItems(int[] ids) {
        if (listener != null) {
            listener.onItemsSelected(ids);
        }
    }

    @Override
    public void addListener(com.belrazo.meetsdk.Annotator.AnnotationListener listener) {
        // Replaces any earlier SDK listener rather than adding to a list.
        this.sdkListener = listener;
    }

    @Override
    public void setLocked(boolean locked) {
        // Stores the flag, then tells the SDK listener before the toolbar listener, whose
        // onStateChanged receives this presenter to read state from.
        this.locked = locked;
        if (this.sdkListener != null) {
            this.sdkListener.onAnnotationAdded(this, locked);
        }
        if (this.listener != null) {
            this.listener.onStateChanged(this);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (this.sdkListener != null) {
            this.sdkListener.onAnnotationRemoved(this, expanded);
        }
        if (this.listener != null) {
            this.listener.onStateChanged(this);
        }
    }

    @Override
    public boolean canUndo() {
        return this.expanded;
    }

    @Override
    public boolean canRedo() {
        return this.locked;
    }

    @Override
    public void cleanup() {
        // Afterwards every notifying method does nothing until listeners are set again; tool,
        // color and width are kept.
        this.listener = null;
        this.sdkListener = null;
    }
}
