package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.image.PageElementPresenter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.annotation.TextTagData;
import app.binder.model.CommentPosition;
import app.callback.Callback;
import app.editor.ElementType2;
import app.sign.SignToolCallbacks;
import app.signature.draw.DrawToolFactory;
import app.svg.ImageElement;
import app.svg.SvgElement;
import app.svg.SvgParser;
import app.svg.TextAreaShape;

/**
 * The annotation stack of an image page: the page image at the bottom (BackgroundLayer, which
 * fits, zooms and pans it and reports the page-to-view matrix), the page's annotation elements
 * read from their SVG tags and drawn with that matrix, and the position comments on top.
 * Elements are kept by id as the model (PageElementPresenter) adds, replaces and removes them;
 * tapping with the select tool selects one. The chosen tool and its style are kept here; with a
 * draw tool the touches go to the draw layer, and the element it finishes is kept, shown and
 * created on the page through the model.
 */
public class AnnotationView extends FrameLayout implements PageLayer.MatrixListener {
    private static final String TAG = AnnotationView.class.getSimpleName();

    private final BackgroundLayer backgroundLayer;
    private final ElementsLayer elementsLayer;
    private final DrawLayer drawLayer;
    private final PositionCommentLayer commentLayer;

    /** Elements of the page by element id, in the order they were added. */
    private final Map<String, List<SvgElement>> elements = new LinkedHashMap<>();
    private final Matrix pageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private List<CommentPosition> positionComments;
    private PageLayer.MatrixListener matrixChangedCallback;
    private PageElementPresenter model;
    private SignToolCallbacks pageControl;
    private Callback<Void> pendingLoadCallback;

    private ElementType2 tool = ElementType2.None;
    private Integer color;
    private float strokeWidth;
    private TextTagData textTagData;
    private String selectedId;
    private String currentElementId;
    private boolean primary;
    private float pageWidth;
    private float pageHeight;

    public AnnotationView(Context context) {
        this(context, null);
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundLayer = new BackgroundLayer(context);
        elementsLayer = new ElementsLayer(context);
        drawLayer = new DrawLayer(context);
        commentLayer = new PositionCommentLayer(context);
        addView(backgroundLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(elementsLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(drawLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(commentLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backgroundLayer.addListener(this);
        drawLayer.setDrawCallback(this::onElementDrawn);
        drawLayer.setSelectCallback(() -> selectElement(null));
    }

    // ---- page and its image

    /** The model that loads, saves and deletes the page's elements. */
    public void setModelCallback(PageElementPresenter model) {
        this.model = model;
    }

    public PageElementPresenter getModelCallback() {
        return model;
    }

    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;
        backgroundLayer.setPageSize(width, height);
        drawLayer.setPageSize(width, height);
        commentLayer.setPageSize(width, height);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /** Shows the page image (null clears it). */
    public void setBitmap(Bitmap bitmap) {
        backgroundLayer.setBitmap(bitmap, true, 0);
        if (bitmap != null) {
            onPageImageLoaded();
        }
    }

    /**
     * Shows a rendered page image (of a PDF page); without replace it is a sharper render for the
     * current zoom, so the zoom and pan are kept.
     */
    public void showBitmap(Bitmap bitmap, int pageIndex, boolean replace) {
        backgroundLayer.setBitmap(bitmap, replace, 0);
        onPageImageLoaded();
    }

    /** The bitmap size that shows the page sharply at the current zoom: the view size times it. */
    public int[] getBitmapSizeForPDFRender() {
        float zoom = Math.max(1f, backgroundLayer.getScale());
        return new int[]{(int) (getWidth() * zoom), (int) (getHeight() * zoom)};
    }

    /**
     * The page image arrived as a file (the model passes the image path, its rotation in degrees,
     * whether it is a GIF, of which the first frame shows, and whether it is the full-size image).
     */
    public void updateElement(String imagePath, int rotation, boolean gif, boolean fullSize) {
        Bitmap bitmap = TextUtils.isEmpty(imagePath) ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            Log.w(TAG, "updateElement(), no image at {}", imagePath);
            return;
        }
        backgroundLayer.setBitmap(bitmap, true, rotation);
        onPageImageLoaded();
    }

    /** Calls back once the page image is shown (at once when it already is). */
    public void loadPage(Callback<Void> completedCallback) {
        if (backgroundLayer.getDrawable() != null) {
            if (completedCallback != null) {
                completedCallback.onCompleted(null);
            }
        } else {
            pendingLoadCallback = completedCallback;
        }
    }

    private void onPageImageLoaded() {
        Callback<Void> callback = pendingLoadCallback;
        pendingLoadCallback = null;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** The page leaves the screen for good: its image and elements are dropped. */
    public void recycle() {
        elements.clear();
        selectedId = null;
        backgroundLayer.setBitmap(null, true, 0);
        elementsLayer.invalidate();
    }

    // ---- matrix

    @Override
    public void onMatrixChanged(Matrix matrix) {
        pageMatrix.set(matrix);
        pageMatrix.invert(inverseMatrix);
        commentLayer.onMatrixChanged(matrix);
        drawLayer.onMatrixChanged(matrix);
        elementsLayer.invalidate();
        if (matrixChangedCallback != null) {
            matrixChangedCallback.onMatrixChanged(matrix);
        }
    }

    public void setMatrixChangedCallback(PageLayer.MatrixListener callback) {
        this.matrixChangedCallback = callback;
    }

    /**
     * Maps view points to page points in place; inverted maps page points to view points.
     */
    public void mapPoints(float[] points, boolean inverted) {
        if (inverted) {
            pageMatrix.mapPoints(points);
        } else {
            inverseMatrix.mapPoints(points);
        }
    }

    /** Moves and zooms the page by a two-finger step. */
    public void onPointerMove(int type, float scale, float rotateZ, float translateX, float translateY) {
        if (scale != 1f && scale > 0f) {
            backgroundLayer.scaleTo(backgroundLayer.scale * scale, getWidth() / 2f, getHeight() / 2f, scale);
        }
        if (translateX != 0f || translateY != 0f) {
            backgroundLayer.scrollBy(translateX, translateY);
        }
    }

    // ---- elements

    public void addElement(String id, int svgTagType, String svgTag) {
        List<SvgElement> parsed = parse(svgTag);
        if (parsed.isEmpty()) {
            Log.w(TAG, "addElement(), nothing to show for element {} (type {})", id, svgTagType);
            return;
        }
        elements.put(id, parsed);
        elementsLayer.invalidate();
    }

    /** A signature element: its tag, or when that is empty the signature's own content. */
    public void addSignatureElement(String id, int svgTagType, String svgTag, String content) {
        addElement(id, svgTagType, TextUtils.isEmpty(svgTag) ? content : svgTag);
    }

    public void removeElement(String id) {
        if (elements.remove(id) != null) {
            if (TextUtils.equals(id, selectedId)) {
                selectedId = null;
            }
            elementsLayer.invalidate();
        }
    }

    /** A new element got its server id. */
    public void remapId(String oldId, String newId) {
        List<SvgElement> element = elements.remove(oldId);
        if (element != null) {
            elements.put(newId, element);
        }
        if (TextUtils.equals(oldId, selectedId)) {
            selectedId = newId;
        }
        if (TextUtils.equals(oldId, currentElementId)) {
            currentElementId = newId;
        }
    }

    public void selectElement(String id) {
        selectedId = elements.containsKey(id) ? id : null;
        elementsLayer.invalidate();
    }

    public boolean hasSelection() {
        return selectedId != null;
    }

    public String getCurrentElementId() {
        return currentElementId;
    }

    public void setCurrentElementId(String currentElementId) {
        this.currentElementId = currentElementId;
    }

    private static List<SvgElement> parse(String svgTag) {
        if (TextUtils.isEmpty(svgTag)) {
            return new ArrayList<>();
        }
        try {
            return SvgParser.parse(svgTag).getElements();
        } catch (Exception e) {
            Log.e(TAG, "parse(), bad svg tag", e);
            return new ArrayList<>();
        }
    }

    /** The text being edited goes into the selected text element. */
    public void onTextChanged(String text) {
        TextAreaShape shape = selectedText();
        if (shape != null) {
            shape.setText(text);
            shape.updatePath();
            elementsLayer.invalidate();
        }
    }

    public void updateTextContent(String text) {
        onTextChanged(text);
    }

    private TextAreaShape selectedText() {
        List<SvgElement> selected = selectedId != null ? elements.get(selectedId) : null;
        if (selected != null) {
            for (SvgElement element : selected) {
                if (element instanceof TextAreaShape) {
                    return (TextAreaShape) element;
                }
            }
        }
        return null;
    }

    /**
     * A draw tool finished an element (view coordinates): it is moved to page coordinates, kept
     * under a client id until the engine names it (remapId), and created on the page.
     */
    private void onElementDrawn(SvgElement element) {
        float[] origin = {0f, 0f};
        inverseMatrix.mapPoints(origin);
        element.scale(inverseMatrix.mapRadius(1f));
        element.translate(origin[0], origin[1]);
        String svgTag = element.toSvgString();
        String id = UUID.randomUUID().toString();
        List<SvgElement> drawn = new ArrayList<>();
        drawn.add(element);
        elements.put(id, drawn);
        elementsLayer.invalidate();
        if (model != null) {
            // an image goes along as the element's resource (the file its tag names)
            ImageElement image = element instanceof ImageElement ? (ImageElement) element : null;
            model.moveFiles(id, svgTag, element.getKindId(), image != null ? Collections.singletonList(image.getFileName()) : null,
                    image != null ? Collections.singletonList(image.getFilePath()) : null, null);
        }
    }

    /**
     * With a draw tool the touches draw on the draw layer; with the select tool a tap selects the
     * element under it (or clears the selection); with the eraser a tap deletes the element under
     * it through the model (the page drops it when the engine reports the deletion).
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (tool != ElementType2.Select && DrawToolFactory.canCreate(tool)) {
            drawLayer.handleTouch(event);
            return true;
        }
        if ((tool != ElementType2.Select && tool != ElementType2.Eraser) || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        mapPoints(point, false);
        String hit = null;
        int hitKind = 0;
        for (Map.Entry<String, List<SvgElement>> entry : elements.entrySet()) {
            for (SvgElement element : entry.getValue()) {
                RectF bounds = element.getBounds();
                if (bounds != null && bounds.contains(point[0], point[1])) {
                    hit = entry.getKey();
                    hitKind = element.getKindId();
                }
            }
        }
        if (tool == ElementType2.Eraser) {
            if (hit != null && model != null) {
                model.download(hit, hitKind, null);
            }
            return hit != null;
        }
        selectElement(hit);
        return hit != null;
    }

    // ---- tools

    public void selectTool(ElementType2 tool) {
        this.tool = tool != null ? tool : ElementType2.None;
        drawLayer.applyShapeDrawTool(DrawToolFactory.canCreate(this.tool) ? this.tool : ElementType2.None, false);
        if (this.tool == ElementType2.None) {
            selectedId = null;
            elementsLayer.invalidate();
        }
    }

    /** The picked image for the image tool. */
    public void addImage(String path) {
        drawLayer.addImage(path);
    }

    public void setShapeDrawTool(ElementType2 tool) {
        selectTool(tool);
    }

    public ElementType2 getTool() {
        return tool;
    }

    public void resetTool(boolean keepSelection) {
        tool = ElementType2.None;
        drawLayer.applyShapeDrawTool(ElementType2.None, false);
        if (!keepSelection) {
            selectedId = null;
            elementsLayer.invalidate();
        }
    }

    public void clearTool() {
        tool = ElementType2.None;
        drawLayer.applyShapeDrawTool(ElementType2.None, false);
    }

    public void cancelAnnotation() {
        resetTool(false);
    }

    public boolean isEditable() {
        return tool != ElementType2.None && tool != ElementType2.LaserPointer;
    }

    public boolean isTextEditing() {
        return tool == ElementType2.Text;
    }

    public void setColor(int color) {
        this.color = color;
        drawLayer.setStrokeColor(color);
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        drawLayer.setStrokeWidth(strokeWidth);
    }

    public void setTextTagData(TextTagData textTagData) {
        this.textTagData = textTagData;
        drawLayer.setTextTagData(textTagData);
    }

    public void showBubbleTag(BubbleTagData bubbleTagData) {
        Log.i(TAG, "showBubbleTag(), {}", bubbleTagData);
    }

    public void setPageControl(SignToolCallbacks pageControl) {
        this.pageControl = pageControl;
        commentLayer.setPageControl(pageControl);
        drawLayer.setPageControl(pageControl);
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
        commentLayer.setPreviewMode(!primary);
    }

    // ---- position comments

    public void showPositionComments(List<CommentPosition> positionComments) {
        this.positionComments = positionComments;
        commentLayer.showPositionComments2(positionComments);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        commentLayer.setPositionCommentDragListener(listener);
    }

    /** Where a new position comment is being placed (page point); negative clears it. */
    public void setPressPoint(float x, float y) {
        if (x < 0 || y < 0) {
            commentLayer.showPositionComments2(positionComments);
        } else {
            commentLayer.showCreatePositionComment2(x, y);
        }
    }

    // ---- page life

    public void onPageVisible() {
        elementsLayer.invalidate();
    }

    public void onPageAppear() {
        elementsLayer.invalidate();
    }

    public void onPageFocusLost() {
        selectedId = null;
        elementsLayer.invalidate();
    }

    public void onPageSaved() {
        elementsLayer.invalidate();
    }

    public void onPageClosed() {
        resetTool(false);
        setPressPoint(-1, -1);
    }

    /** Draws the elements in page coordinates through the page matrix, the selection framed. */
    private class ElementsLayer extends View {
        private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ElementsLayer(Context context) {
            super(context);
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setColor(Color.BLUE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.concat(pageMatrix);
            for (Map.Entry<String, List<SvgElement>> entry : elements.entrySet()) {
                for (SvgElement element : entry.getValue()) {
                    element.draw(canvas);
                    if (entry.getKey().equals(selectedId)) {
                        RectF bounds = element.getBounds();
                        if (bounds != null) {
                            selectionPaint.setStrokeWidth(2f / Math.max(0.01f, pageMatrix.mapRadius(1f)));
                            canvas.drawRect(bounds, selectionPaint);
                        }
                    }
                }
            }
            canvas.restore();
        }
    }
}
