// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The annotation tool of a shared document (app.meet2.ToolbarPresenter extends it, AnnotationPresenter implements it).
package com.belrazo.meetsdk;

public interface Annotator {

    enum AnnotationTool {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer
    }

    interface AnnotationListener {
        void onToolChanged(Annotator annotator, AnnotationTool tool);

        void onAnnotationAdded(Annotator annotator, boolean locked);

        void onAnnotationRemoved(Annotator annotator, boolean expanded);
    }

    void setTool(AnnotationTool tool);

    void setColor(int color);

    void setStrokeWidth(int strokeWidth);

    void addListener(AnnotationListener listener);

    boolean canUndo();

    boolean canRedo();
}
