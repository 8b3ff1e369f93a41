/*
 * An annotation panel for live sharing that adds page-snap and delete buttons and relays toolbar
 * events to one ActionEventListener. onFinishInflate registers the inner AnnotationToolbarActions
 * adapter with the base panel, then wires the two buttons to the base actionListener's
 * onArrowClick and onStampClick. In the adapter, those two callbacks map to onPageSnapClick and
 * onPageDeleteClick. updateAnnotationButton decides whether the annotation toggle and the laser
 * pointer box are visible.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.pageview.AnnotationPanel;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.mepsdk.R;

import app.binder.ui.AnnotationToolbarActions;

public class LiveSharingActionPanel extends AnnotationPanel {

    /**
     * Looked up in onFinishInflate. The setters below check them for null, so calls made earlier
     * do nothing.
     */
    private ImageView pageSnapButton;
    private ImageView deleteButton;
    /**
     * The only receiver of adapted events. Without it, every forwarding callback does nothing, and
     * the boolean ones return false.
     */
    private ActionEventListener actionEventListener;

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateAnnotationButton(boolean isEditable, boolean isDocument) {
        if (annotationToggleButton != null) {
            if (actionListener != null) {
                annotationToggleButton.setImageResource(R.drawable.meet_annotation);
            }

            if (isEditable) {
                if (isAnnotationActive()) {
                    finishAnnotation();
                }
                annotationToggleButton.setVisibility(View.VISIBLE);
            } else {
                if (isAnnotationActive()) {
                    finishAnnotation();
                }
                annotationToggleButton.setVisibility(View.GONE);
            }
        }

        if (laserPointerCheckBox != null) {
            laserPointerCheckBox.setVisibility(isDocument && !isDetailLocked() ? View.VISIBLE : View.GONE);
            // Leaving a document also unchecks the box, so isCheckBoxChecked stays false after the
            // box is shown again.
            if (!isDocument) {
                laserPointerCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Several methods are reached from toolbar callbacks with other names: onLineClick gives
     * onUndoClick, onTextClick gives onRedoClick, onShapeClick gives onShareClick, and
     * onFreehandClick gives onMoreClick.
     */
    public interface ActionEventListener {
        void onDismissRequested();

        void onAnnotationStarted(int id);

        void onStrokeSizeWindowClosed();

        void onToolClick(View view);

        void onMenuClick(View view);

        void onShareClick(View view);

        void onToggleChanged(View buttonView, boolean isChecked);

        void onPageDeleteClick(View view);

        void onColorPicked(int colorType);

        void onReset();

        boolean isWebNotePage();

        void onAnnotationToolSelected(int mode);

        void onMoreClick(View view);

        void onPageSnapClick(View view);

        void onUndoClick(View view);

        void onRedoClick(View view);

        void onStart();

        void onStrokeSizeChanged(int toolId, int size);

        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Visibility and enabled state are set separately, so the button can be visible but disabled.
     */
    public void setDeleteButtonState(boolean isVisible, boolean isEnable) {
        if (deleteButton != null) {
            deleteButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            deleteButton.setEnabled(isEnable);
        }
    }

    public void setPageSnapVisible(boolean isVisible) {
        if (pageSnapButton != null) {
            pageSnapButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    // Forwards the panel's toolbar events to the registered action listener.
    private AnnotationToolbarActions panelEventListener = new AnnotationToolbarActions() {
        @Override
        public void dismissPalette() {
            // Toolbar callbacks reach listener methods with different names: dismissPalette gives
            // onDismissRequested, and onUndo gives onStart. Changing either side changes behavior.
            // Callbacks with empty bodies are ignored on purpose.
            if (actionEventListener != null) {
                actionEventListener.onDismissRequested();
            }
        }

        @Override
        public void onUndo() {
            if (actionEventListener != null) {
                actionEventListener.onStart();
            }
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onRedo() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onSignClick(View view) {

        }

        @Override
        public void onToolChanged() {

        }

        // Always reports the toolbar as hidden, whatever the listener state.
        @Override
        public boolean isToolbarShown() {
            return false;
        }

        @Override
        public void onToolChanged(CameraController.CameraFacing facing) {

        }

        @Override
        public void showToolSettings(CameraController.CameraFacing facing) {

        }

        @Override
        public void onColorChanged(CameraController.CameraFacing facing) {

        }

        @Override
        public void onEraserClick() {

        }

        // canUndo and isReadOnly both return isWebNotePage(), and both are false when no listener is
        // set.
        @Override
        public boolean canUndo() {
            if (actionEventListener != null) {
                return actionEventListener.isWebNotePage();
            }
            return false;
        }

        @Override
        public void onHighlightClick(View view) {

        }

        @Override
        public void setToolColor(int colorType) {
            if (actionEventListener != null) {
                actionEventListener.onColorPicked(colorType);
            }
        }

        @Override
        public void setStrokeWidth(int strokeWidth) {
            // The stroke width value is passed to onAnnotationStarted.
            if (actionEventListener != null) {
                actionEventListener.onAnnotationStarted(strokeWidth);
            }
        }

        // x and y reach the listener as toolId and size.
        @Override
        public void scrollTo(int x, int y) {
            if (actionEventListener != null) {
                actionEventListener.onStrokeSizeChanged(x, y);
            }
        }

        // The page position reaches the listener as the tool mode.
        @Override
        public void setPage(int position) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationToolSelected(position);
            }
        }

        // A clear reaches the listener as the stroke-size window closing.
        @Override
        public void onClear() {
            if (actionEventListener != null) {
                actionEventListener.onStrokeSizeWindowClosed();
            }
        }

        @Override
        public void clearAnnotations() {

        }

        @Override
        public void setEditable(boolean enable) {

        }

        @Override
        public boolean isReadOnly() {
            if (actionEventListener != null) {
                return actionEventListener.isWebNotePage();
            }
            return false;
        }

        @Override
        public void onPenClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onToolClick(view);
            }
        }

        @Override
        public void setToolChecked(View v, boolean isChecked) {
            if (actionEventListener != null) {
                actionEventListener.onToggleChanged(v, isChecked);
            }
        }

        @Override
        public void onDone() {
        }

        // Exiting the toolbar reaches the listener as a reset.
        @Override
        public void onExit() {
            if (actionEventListener != null) {
                actionEventListener.onReset();
            }
        }

        @Override
        public void onItemClick(View view, int position) {

        }

        @Override
        public void onPreviousPage() {

        }

        @Override
        public void onNextPage() {

        }

        @Override
        public void onRectClick(View view) {

        }

        @Override
        public void onCircleClick(View view) {

        }

        @Override
        public void onLineClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onUndoClick(view);
            }
        }

        @Override
        public void onArrowClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onPageSnapClick(view);
            }
        }

        @Override
        public void onStampClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onPageDeleteClick(view);
            }
        }

        @Override
        public void onFreehandClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onMoreClick(view);
            }
        }

        @Override
        public void onTextClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onRedoClick(view);
            }
        }

        @Override
        public void onNoteClick(View view) {

        }

        @Override
        public void showHelp() {

        }

        // The toolbar's own more click goes to onMenuClick, while onMoreClick is reached from
        // onFreehandClick.
        @Override
        public void onMoreClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onMenuClick(view);
            }
        }

        @Override
        public boolean isSelectionMode() {
            return false;
        }

        @Override
        public void refreshToolbar() {

        }

        @Override
        public void setVisible(boolean isVisible) {
            if (actionEventListener != null) {
                actionEventListener.onVisibilityChanged(isVisible);
            }
        }

        @Override
        public void onShapeClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onShareClick(view);
            }
        }

        @Override
        public void hideMenu() {

        }
    };

    @Override
    protected void onFinishInflate() {
        // The adapter is handed to the base panel before the base inflation step runs. Both
        // buttons must exist in the layout, because they are used after lookup without a null
        // check.
        setOnActionPanelEventListener(panelEventListener);
        super.onFinishInflate();
        pageSnapButton = (ImageView) findViewById(R.id.page_snap);
        pageSnapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onArrowClick(v);
                }
            }
        });
        deleteButton = (ImageView) findViewById(R.id.detail_page_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onStampClick(v);
            }
        });
    }

    boolean isCheckBoxChecked() {
        // A box that is hidden but checked still counts as false.
        return laserPointerCheckBox.getVisibility() == View.VISIBLE && laserPointerCheckBox.isChecked();
    }

    @Override
    protected void showMainToolbar() {
        super.showMainToolbar();
    }

    @Override
    protected boolean shouldShowHint() {
        return false;
    }

    public void setOnActionEventListener(ActionEventListener listener) {
        actionEventListener = listener;
    }
}
