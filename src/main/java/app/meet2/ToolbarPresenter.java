/*
 * Annotation toolbar contract extending the SDK Annotator. It adds an app-side Tool enum with a
 * mapping from the SDK's tool type, a ToolbarListener for toolbar events, and the tool, style,
 * edit and state operations a presenter exposes.
 */
package app.meet2;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.Annotator;

public interface ToolbarPresenter extends Annotator {

    /**
     * Holds more tools than the SDK conversion produces; fromSdkTool yields only nine of these
     * values.
     */
    enum Tool {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer,
        Select,
        Write,
        FilledRect,
        FilledEllipse,
        Text,
        Image,
        Signature,
        VoiceTag,
        TextTag,
        AudioBubble,
        Cut,
        UserPointer;

        /**
         * Maps the nine SDK tools that have cases; any other SDK value returns None, and a null
         * argument throws NullPointerException at the switch.
         */
        static Tool fromSdkTool(AnnotationTool tool) {
            switch (tool) {
                case None:
                    return None;
                case Handwriting:
                    return Handwriting;
                case Highlight:
                    return Highlight;
                case Arrow:
                    return Arrow;
                case Line:
                    return Line;
                case RoundRect:
                    return RoundRect;
                case Eraser:
                    return Eraser;
                case LaserPointer:
                    return LaserPointer;
                case Ellipse:
                    return Ellipse;
            }
            return None;
        }
    }

    /**
     * onToolChanged and onStateChanged pass the presenter along, so the listener can read its
     * current tool, color and stroke width.
     */
    interface ToolbarListener {
        void onUndo();

        void onRedo();

        void onClear();

        void onToolChanged(ToolbarPresenter presenter, Tool tool);

        void onTextChanged(String text);

        void onBubbleTagChanged(BubbleTagData tag);

        void onDrawingFinished();

        void onItemsSelected(int[] ids);

        void onStateChanged(ToolbarPresenter presenter);
    }

    void setTool(Tool tool);

    Tool getTool();

    int getStrokeWidth();

    int getColor();

    void clear();

    void setText(String text);

    void showBubbleTag(BubbleTagData tag);

    void setListener(ToolbarListener listener);

    void finishDrawing();

    void redo();

    void undo();

    void selectItems(int[] ids);

    void setLocked(boolean locked);

    void setExpanded(boolean expanded);

    void cleanup();
}
