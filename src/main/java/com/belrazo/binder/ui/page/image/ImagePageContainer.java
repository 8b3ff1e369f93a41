/*
 * Image page that hosts an AnnotationView and an ActionLayer and acts as the ImagePageView driven
 * by a PageElementPresenter. On attach it resolves the current page from its tag, binds the
 * presenter to it, sizes the annotation view and attaches itself. On detach it releases and drops
 * the presenter, so the next attach builds a new one. Most view calls forward straight to
 * annotationView, while model events go to pageControl for saving, styling and refresh. Touches
 * reach the annotation view first unless the laser pointer tool is active. Long presses in mode 0
 * map the screen point onto the page and mark it when it falls inside the rotated page bounds.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.callback.Callback;
import config.AppConfig;
import app.editor.ElementType2;
import app.annotation.TextTagData;
import app.sign.SignToolCallbacks;

import java.util.List;

public class ImagePageContainer extends BasePageView implements ImagePageView, View.OnClickListener {
    private static final String TAG = ImagePageContainer.class.getSimpleName();
    /**
     * Gates long-press handling; changed through setPositionCommentEnable.
     */
    private boolean positionCommentEnabled = true;
    private int positionCommentLimit = 20;

    protected AnnotationView annotationView;
    private ActionLayer actionLayer;
    private ImageButton playButton;
    private Context context;

    private ImagePagePresenter presenter;

    public ImagePageContainer(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Force dark is disabled from API 29 onward, so page images are not recoloured by the system
     * dark theme. The presenter created here must be a PageElementPresenter, because the
     * annotation view receives it cast to that type as its model callback.
     */
    private void setup(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }

        this.context = context;
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        annotationView = (AnnotationView) findViewById(R.id.annotation_view);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        this.presenter = new PageElementPresenter();
        annotationView.setModelCallback((PageElementPresenter) presenter);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    /**
     * One-shot handler: it moves the laser pointer to the stored point and then clears the
     * callback, so later matrix changes do not move it again.
     */
    private void onMatrixChanged(final float[] origPoint, Matrix matrix) {
        moveLaserPointer(origPoint[0], origPoint[1]);

        annotationView.setMatrixChangedCallback(null);
    }

    @Override
    public void onRecycle() {
        if (annotationView != null) {
            annotationView.recycle();
        }
    }

    /**
     * In mode 0 the annotation view's editable flag decides alone. In any other mode, text editing
     * must also be active.
     */
    @Override
    public boolean isEditable() {
        if (AppConfig.getInstance().getMode() == 0) {
            return annotationView.isEditable();
        }
        return annotationView.isEditable() && annotationView.isTextEditing();
    }

    /**
     * mapPoints writes into the array in place, so a copy is taken first. If the coordinates come
     * back unchanged, the pre-mapping point is handed to moveLaserPointer on the next matrix
     * change.
     */
    @Override
    protected void mapPointsToPage(float[] origPoint, boolean isInverted) {
        final float[] origPointCopy = {origPoint[0], origPoint[1]};
        annotationView.mapPoints(origPoint, isInverted);
        if (origPointCopy[0] == origPoint[0] && origPointCopy[1] == origPoint[1]) {
            // Mapping left the point unchanged: move the laser pointer once the matrix changes
            annotationView.setMatrixChangedCallback(matrix -> onMatrixChanged(origPointCopy, matrix));
        }
    }

    /**
     * Only mode 0 handles long presses, and only while position comments are enabled.
     * currentElement must be set by then, since its size and rotation are read directly.
     */
    @Override
    protected void onLongPressed(MotionEvent event) {
        if (AppConfig.getInstance().getMode() != 0) {
            return;
        }
        if (null != annotationView && positionCommentEnabled) {
            float[] origPoint = new float[]{event.getX(), event.getY()};
            annotationView.mapPoints(origPoint, false);

            float elementWidth = (float) currentElement.getWidth();
            float elementHeight = (float) currentElement.getHeight();
            // For rotations that are not a multiple of 180, width and height swap. For example, a
            // 600x800 page at 90 degrees is checked against bounds 800 wide and 600 tall, so the
            // mapped point (700, 100) is accepted.
            if (currentElement.getRotate() % 180 != 0) {
                elementWidth = (float) currentElement.getHeight();
                elementHeight = (float) currentElement.getWidth();
            }

            // The bounds are strict, so points on the page edges, including 0, are ignored.
            if (origPoint[0] > 0 && origPoint[0] < elementWidth
                    && origPoint[1] > 0 && origPoint[1] < elementHeight) {
                annotationView.setPressPoint(origPoint[0], origPoint[1]);
                pageControl.setSignBarPosition(origPoint[0], origPoint[1]);
            }
        }
    }

    @Override
    public void onPageVisible() {
        if (annotationView != null) {
            annotationView.onPageVisible();
        }
    }

    @Override
    public void onTextChanged(String text) {
        if (annotationView != null) {
            annotationView.onTextChanged(text);
        }
    }

    /**
     * Disables the presenter while annotating; onEndAnnotating re-enables it and selects no tool.
     */
    @Override
    public void onStartAnnotating() {
        if (presenter != null) {
            presenter.setEnabled(false);
        }
    }

    @Override
    public void onToolSelected() {
        super.onToolSelected();
        annotationView.selectTool(ElementType2.Sign);
    }

    @Override
    public void onEndAnnotating() {
        annotationView.selectTool(ElementType2.None);
        if (presenter != null) {
            presenter.enable();
        }
    }

    @Override
    public void setInputMode(boolean enabled) {
        super.setInputMode(enabled);
        annotationView.selectTool(ElementType2.Sign);
    }

    public void clearPoint() {
        if (annotationView != null) {
            annotationView.setPressPoint(-1, -1);
        }
    }

    @Override
    public void setProgress(int bytesRead, int contentLength) {
        if (actionLayer != null) {
            actionLayer.updateProgress(bytesRead, contentLength);
        }
    }

    @Override
    public String getCurrentElementId() {
        if (annotationView != null) {
            return annotationView.getCurrentElementId();
        }
        return super.getCurrentElementId();
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    /**
     * A BinderPage tag is used as the page itself, while a BinderFile tag contributes its first
     * page. Any other tag keeps the previous currentElement. The presenter is recreated here if
     * onDetachedFromWindow dropped it, and it gets its context and this view even when no page was
     * found.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Object object = super.getTag();
        if (object instanceof BinderPage) {
            currentElement = (BinderPage) object;
        } else if (object instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) object;
            currentElement = binderFile.getFirstPage();
        }

        if (presenter == null) {
            presenter = new PageElementPresenter();
            annotationView.setModelCallback((PageElementPresenter) presenter);
        }

        if (currentElement != null) {
            presenter.bind(currentElement);
        }

        if (annotationView != null) {
            if (currentElement != null) {
                annotationView.setPageSize(currentElement.getWidth(), currentElement.getHeight());
            }
        }

        presenter.setContext(context);
        presenter.attachView(this);
        if (isAnnotationReady()) {
            presenter.enable();
        }
    }

    /**
     * Always true here; it is public and can be overridden to hold back enable and updateElement.
     */
    public boolean isAnnotationReady() {
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Starting playback disables the presenter through onStartAnnotating and hides the play
        // button.
        if (id == R.id.btn_play) {
            onStartAnnotating();
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * release runs before cleanup, and the reference is then cleared so the next attach builds and
     * wires a new presenter.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (presenter != null) {
            presenter.release();
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The action layer fills this view's bounds in its own coordinates.
        actionLayer.layout(0, 0, r - l, b - t);
    }

    /**
     * With the laser pointer tool, events skip the annotation view and go to the base class.
     * Otherwise the annotation view sees each event first; the event is consumed when the view
     * handled it and is editable. In mode 0 an editable page consumes every event, even unhandled
     * ones.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (annotationTool == ElementType2.LaserPointer) {
            return super.onTouchEvent(event);
        }
        boolean handled = false;
        if (annotationView != null) {
            handled = annotationView.handleTouchEvent(event);
            if (isEditable() && handled) {
                return true;
            }
        }

        if (isEditable() && AppConfig.getInstance().getMode() == 0) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Fills the annotation background with a white ARGB_8888 bitmap of the page size. A size that
     * casts to zero or below falls back to 1024; for example, width 0.5 and height 500 give
     * 1024x500. At 4 bytes per pixel, a 1024x1024 page takes 4 MiB.
     */
    @Override
    public void setBlankPage() {
        Log.i(TAG, "width==" + currentElement.getWidth() + " ,height==" + currentElement.getHeight());
        Bitmap bitmap = Bitmap.createBitmap((int) currentElement.getWidth() > 0 ? (int) currentElement.getWidth() : 1024,
                (int) currentElement.getHeight() > 0 ? (int) currentElement.getHeight() : 1024,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        annotationView.setBackgroundBitmap(bitmap);
    }

    @Override
    public void updateTextContent(String text) {
        if (annotationView != null) {
            annotationView.updateTextContent(text);
        }
    }

    @Override
    public void showPositionComments(List<CommentPosition> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        annotationView.showPositionComments(positionComments);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setPlayButtonVisible(boolean visible) {
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The laser pointer is kept only in the base class, where onTouchEvent checks it; every other
     * type also becomes the annotation view's shape tool.
     */
    @Override
    public void setAnnotationTool(ElementType2 type) {
        super.setAnnotationTool(type);
        if (type != ElementType2.LaserPointer) {
            annotationView.setShapeDrawTool(type);
        }
    }

    @Override
    public void setPageControl(SignToolCallbacks pageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (annotationView != null)
            annotationView.setPositionCommentDragListener(listener);
    }

    /**
     * Becoming visible starts annotation automatically, but only for a page with an original image
     * that is not TIFF.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (currentElement != null && currentElement.hasOriginalImage() && !currentElement.isTiff() && isVisibleToUser) {
            onStartAnnotating();
        }
    }

    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    /**
     * Elements with svg tag type 100 are added as signatures with the content taken from
     * toSignature; all others are added as plain elements. addElements below never makes this
     * distinction.
     */
    @Override
    public void addAnnotations(final List<BinderElement> binderElements) {
        for (BinderElement element : binderElements) {
            if (element.getSvgTagType() == 100) {
                annotationView.addSignatureElement(element.getId(), element.getSvgTagType(), element.getSvgTag(), element.toSignature().getContent());
            } else {
                annotationView.addElement(element.getId(), element.getSvgTagType(), element.getSvgTag());
            }
        }
    }

    /**
     * The annotation view resets before the base class, and clearTool keeps the same order.
     */
    @Override
    public void resetAnnotationTool(boolean showEdit) {
        annotationView.resetTool(showEdit);
        super.resetAnnotationTool(showEdit);
    }

    @Override
    public void updateElement(String id, int position, boolean editable, boolean deleteable) {
        if (isAnnotationReady()) {
            annotationView.updateElement(id, position, editable, deleteable);
        }
    }

    @Override
    public void addElements(List<BinderElement> elements) {
        for (BinderElement element : elements) {
            annotationView.addElement(element.getId(), element.getSvgTagType(), element.getSvgTag());
        }
    }

    /**
     * Each element is removed by id and then re-added, so its new tag replaces the old one in
     * place.
     */
    @Override
    public void replaceElements(List<BinderElement> elements) {
        for (BinderElement element : elements) {
            annotationView.removeElement(element.getId());
            annotationView.addElement(element.getId(), element.getSvgTagType(), element.getSvgTag());
        }
    }

    @Override
    public void onElementSelected(String id) {
        annotationView.selectElement(id);
    }

    @Override
    public void onPointerMove(int type, float scale, float rotateZ, float translateX, float translateY) {
        annotationView.onPointerMove(type, scale, rotateZ, translateX, translateY);
    }

    @Override
    public void remapId(String oldId, String newId) {
        Log.i(TAG, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        annotationView.remapId(oldId, newId);
    }

    @Override
    public void onAnnotationCanceled() {
        annotationView.cancelAnnotation();
    }

    /**
     * Relies on pageControl being set, because it is dereferenced without a null check; the same
     * applies to notifyElementAdded and dismissOverlay.
     */
    @Override
    public void notifyChanged() {
        pageControl.onSave();
    }

    @Override
    public void notifyElementAdded(BinderElement e) {
        pageControl.setAnnotationStyle(e);
    }

    @Override
    public void clearTool() {
        annotationView.clearTool();
        super.clearTool();
    }

    /**
     * Returns false when there is no active network, and true only when that network's state is
     * CONNECTED.
     */
    @Override
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo == null) return false;

        return activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    @Override
    public void removeElements(List<BinderElement> elements) {
        for (BinderElement element : elements) {
            annotationView.removeElement(element.getId());
        }
    }

    @Override
    public boolean isTextEditing() {
        return annotationView.isTextEditing();
    }

    @Override
    public void onPageFocusLost() {
        annotationView.onPageFocusLost();
    }

    @Override
    public void setColor(int color) {
        annotationView.setColor(color);
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        positionCommentEnabled = enable;
    }

    @Override
    public boolean hasSelection() {
        return annotationView.hasSelection();
    }

    @Override
    public void showBubbleTag(BubbleTagData bubbleTagData) {
        annotationView.showBubbleTag(bubbleTagData);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        annotationView.setStrokeWidth(strokeWidth);
    }

    public void addImage(String path) {
        annotationView.addImage(path);
    }

    @Override
    public void setCurrentElementId(String currentElementId) {
        annotationView.setCurrentElementId(currentElementId);
    }

    @Override
    public void dismissOverlay() {
        pageControl.refreshView();
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }

    @Override
    public void setPrimary(boolean primary) {
        annotationView.setPrimary(primary);
    }

    @Override
    public void onPageSaved() {
        annotationView.onPageSaved();
    }

    @Override
    public void onPageClosed() {
        annotationView.onPageClosed();
    }

    @Override
    public void loadPage(Callback<Void> completedCallback) {
        annotationView.loadPage(completedCallback);
    }

    @Override
    public void onPageAppear() {
        annotationView.onPageAppear();
    }
}
