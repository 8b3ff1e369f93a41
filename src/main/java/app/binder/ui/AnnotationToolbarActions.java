/*
 * Declares the callbacks a page-annotation toolbar calls into: tool clicks that each get the
 * tapped View, edit commands such as undo, redo, clear and erase, page moves, and styling such as
 * color and stroke width. Every member except onRecord is abstract, so an implementer must supply
 * all the others.
 */
package app.binder.ui;

import android.view.View;

import com.belrazo.meetsdk.CameraController;

public interface AnnotationToolbarActions {
    boolean isReadOnly();

    boolean isToolbarShown();

    boolean isSelectionMode();

    void hideMenu();

    void clearAnnotations();

    void showHelp();

    void onClear();

    void onDone();

    void onCancel();

    void onFinish();

    void onExit();

    void onPenClick(View v);

    void setEditable(boolean editable);

    /**
     * Overloaded by the no-argument onToolChanged further down. A call that passes a CameraFacing
     * resolves here, and showToolSettings and onColorChanged take the same type.
     */
    void onToolChanged(CameraController.CameraFacing cameraFacing);

    void onHighlightClick(View v);

    void onTextClick(View v);

    void onNoteClick(View v);

    void onArrowClick(View v);

    void onFreehandClick(View v);

    void onLineClick(View v);

    void onRectClick(View v);

    void onCircleClick(View v);

    void onStampClick(View v);

    void onSignClick(View v);

    void setPage(int page);

    void refreshToolbar();

    void onPreviousPage();

    void onNextPage();

    void onToolChanged();

    void setVisible(boolean visible);

    void onShapeClick(View v);

    void onEraserClick();

    void setToolColor(int color);

    void setToolChecked(View v, boolean checked);

    void showToolSettings(CameraController.CameraFacing cameraFacing);

    void dismissPalette();

    void setStrokeWidth(int strokeWidth);

    void onRedo();

    void scrollTo(int line, int position);

    boolean canUndo();

    void onUndo();

    void onMoreClick(View v);

    void onColorChanged(CameraController.CameraFacing cameraFacing);

    void onItemClick(View view, int item);

    /** The panel's record (clip) button. */
    default void onRecord(View v) {
    }
}
