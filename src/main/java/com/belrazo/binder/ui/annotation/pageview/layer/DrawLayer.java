/*
 * Edits annotation elements on top of the page by passing drawing, touches, gestures, zoom, scroll
 * and key presses to one DrawTool at a time. applyShapeDrawTool builds that tool from
 * DrawToolFactory and copies in the style values and callbacks this layer stores, so setters
 * called before a tool exists still take effect. As a MatrixListener it receives the page matrix.
 * It maps the page rectangle to view bounds for the tool and keeps the inverse scale and offset
 * that turn view positions into page positions. refreshSelection reports the selected element or
 * group to pageControl. Undo and redo of action 2 restore copies of the given elements.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import callback.DrawCallback;
import callback.MovableCallback;
import callback.SelectCallback;
import app.sign.SignToolCallbacks;
import app.sign.ElementTypes;
import config.AppConfig;
import app.editor.ElementType2;
import app.annotation.TextTagData;
import app.svg.TextLabelShape;
import app.svg.SvgElement;
import app.svg.TextAreaShape;
import app.signature.draw.AbstractSignatureTool;
import app.signature.draw.BubbleTool;
import app.signature.draw.DrawTool;
import app.signature.draw.DrawToolFactory;
import app.signature.draw.MultiSelectTool;
import tools.SignTool;
import app.signature.draw.TouchResult;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.common.DrawStyle;
import com.belrazo.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import undo.UndoHandler;

/**
 * Layer that draws and edits annotation elements through the current draw tool
 */
public class DrawLayer extends View implements PageLayer, DrawStyle, PageLayer.MatrixListener, UndoHandler {

    private Integer strokeColor = Color.BLUE;
    private float strokeWidth = 3.0f;
    private Integer fillColor;
    private float fontSize;
    private ElementType2 shapeDrawTool;
    /**
     * Page rectangle mapped into view coordinates by onMatrixChanged and passed to each tool as
     * its page bounds.
     */
    private RectF bounds = new RectF();

    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Font size of the edited text area after mapping through the inverse matrix; onMatrixChanged
     * writes it back as that area's font size, and placeSign resets it to 10.
     */
    private float textSpacing = 10f;
    private DrawTool tool;
    private SignToolCallbacks pageControl;
    private TextTagData textTagData;

    private DrawCallback drawCallback;
    private SelectCallback selectCallback;
    private MovableCallback movableCallback;
    private int pageIndex;
    /**
     * When set, updateSelection and clearSelection act even if the tool is not editing.
     */
    private boolean multipleTouch;


    /**
     * Holds values from the last onMatrixChanged. Only the matrix's x scale and translation are
     * read, which fully describe a matrix that scales both axes alike without rotation or skew.
     */
    private Matrix imageMatrix;
    private float scale;
    private float imageTranslateX;
    private float imageTranslateY;
    /**
     * Inverse of the page matrix: a view position x maps to svgOffsetX + x * inverseScale.
     * Example: scale 2 and translation (100, 50) give inverseScale 0.5 and offsets (-50, -25), so
     * view x 300 maps to 100.
     */
    private float inverseScale;
    private float svgOffsetX;
    private float svgOffsetY;

    /**
     * Frame of the sign or text element, mapped through the inverse matrix. onMatrixChanged writes
     * it back into that element while a SignTool is active and the layer is visible.
     */
    private float boundsX;
    private float boundsY;
    private float boundsWidth;
    private float boundsHeight;

    private float pageWidth;
    private float pageHeight;


    public DrawLayer(Context context) {
        super(context);
    }

    /**
     * Makes a single element restored by undo or redo the tool's current element, then reports its
     * frame.
     */
    private void applyElement(SvgElement element) {
        pageControl.hideSignBar();
        tool.reset();
        tool.setCurrentSvgElement(element);
        invalidate();
        refreshSelection();
    }

    private void applySelection(List<SvgElement> elements) {
        pageControl.hideSignBar();
        // Switch to the Select tool when needed so the cast below holds. The new tool gets the
        // same setup as any other tool.
        if (!(tool instanceof MultiSelectTool)) {
            applyShapeDrawTool(ElementType2.Select, true);
        }
        tool.reset();
        ((MultiSelectTool) tool).setSelectedElements(elements);

        invalidate();
        refreshSelection();
    }

    /**
     * Reports the current element's frame to pageControl. When there is no single element but the
     * tool is a MultiSelectTool, it reports the group's frame instead. It does nothing without
     * pageControl or a tool.
     */
    private void refreshSelection() {
        if (pageControl != null && tool != null) {
            if (tool.getCurrentSvgElement() != null) {
                RectF bounds = tool.getCurrentSvgElement().getBounds();
                // An element whose bounds are all zero is neither recorded as the last element nor
                // framed.
                if (bounds.left == 0 && bounds.top == 0 && bounds.right == 0 && bounds.bottom == 0) {
                    return;
                }

                AppConfig.getInstance().setLastElement(tool.getCurrentSvgElement());
                pageControl.hideSignBar();
                pageControl.addShape(tool.getCurrentSvgElement().getBounds(), tool.getCurrentSvgElement().getKind(), false, tool.getCurrentSvgElement().getHitPadding());
            } else if (tool instanceof MultiSelectTool) {
                // true marks a group frame, with -1 passed as the padding.
                pageControl.addShape(((MultiSelectTool) tool).getSelectionBounds(), ElementType2.Select, true, -1);
            }
        }
    }


    /**
     * Gives the tool copyElement results instead of the caller's objects, one per input element,
     * in the same order.
     */
    private List<SvgElement> cloneElements(List<SvgElement> elements) {
        List<SvgElement> elementList = new ArrayList<SvgElement>(elements.size());
        for (SvgElement element : elements) {
            elementList.add(element.copyElement());
        }
        return elementList;
    }

    /**
     * Passes the event to the tool. When the result reports a change, it updates the selection
     * bar, saves a text element's frame and redraws. The return value is result.selected, not
     * result.consumed, and it is false when there is no tool.
     */
    public boolean handleTouch(MotionEvent event) {
        boolean consumed = false;

        if (tool != null) {
            TouchResult result = tool.onTouchEvent(event);
            if (result != null && result.changed) {
                // The bar is only touched when something is selected: a current element or a
                // non-empty multi-selection.
                if (tool.getCurrentSvgElement() != null || (tool instanceof MultiSelectTool && ((MultiSelectTool) tool).getSelectedElements() != null && ((MultiSelectTool) tool).getSelectedElements().size() > 0)) {
                    if (pageControl != null && tool.shouldShowSelection()) {
                        if (result.active) {
                            refreshSelection();
                        } else {
                            pageControl.hideSignBar();
                        }
                    }
                }

                if (result.consumed) {
                    SvgElement svgElement = getCurrentSvgElement();
                    if (svgElement != null) {
                        if (svgElement instanceof TextLabelShape) {
                            TextLabelShape label = (TextLabelShape) svgElement;
                            // Same mapping as editSelectedElement, so the frame saved here matches
                            // what onMatrixChanged writes back.
                            boundsX = svgOffsetX + label.getX() * inverseScale;
                            boundsY = svgOffsetY + label.getY() * inverseScale;
                            boundsWidth = label.getWidth() * inverseScale;
                            boundsHeight = label.getHeight() * inverseScale;
                        } else if (svgElement instanceof TextAreaShape) {
                            TextAreaShape textArea = (TextAreaShape) svgElement;
                            boundsX = svgOffsetX + textArea.getX() * inverseScale;
                            boundsY = svgOffsetY + textArea.getY() * inverseScale;
                            boundsWidth = textArea.getWidth() * inverseScale;
                            boundsHeight = textArea.getHeight() * inverseScale;
                            textSpacing = textArea.getFontSize() * inverseScale;
                        }
                    }
                }
                // Redraws only the reported area when the tool gives one, otherwise the whole
                // view.
                if (result.hitBounds != null) {
                    invalidate(result.hitBounds);
                } else {
                    invalidate();
                }
            }
            consumed = (result != null && result.selected);
        }

        return consumed;
    }

    public void addBubbleTag(BubbleTagData data) {
        Bitmap avatarBitmap = BitmapFactory.decodeResource(this.getResources(), data.iconResId);
        // The file name is made unique with a millisecond timestamp. If the write fails, it is
        // logged and no bubble is added.
        String avatarPath = getContext().getCacheDir() + "/audio_bubble_" + System.currentTimeMillis() + ".png";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(avatarPath);
            // PNG is lossless, so the quality value 100 does not change the output.
            avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception ex) {
            Log.e("DrawLayer", "Error when save picture.", ex);
            ex.printStackTrace();
            avatarBitmap.recycle();
            return;
        } finally {
            // A failure while closing is swallowed, so the bubble is still added.
            if (null != fos)
                try {
                    fos.close();
                } catch (IOException e) {
                }
        }

        // The cast requires the current tool to be a BubbleTool; with no tool, the file is saved
        // but no bubble is added.
        if (tool != null) {
            ((BubbleTool) tool).addBubble(data, avatarPath, avatarBitmap.getWidth(), avatarBitmap.getHeight());
        }

        // Width and height are read before this point because a recycled bitmap must not be used
        // again; the saved file is not deleted here.
        avatarBitmap.recycle();
        invalidate();
    }

    public void resetDrawing() {
        if (tool != null) {
            tool.reset();
        }
        invalidate();
    }

    /**
     * None drops the tool and returns early, leaving shapeDrawTool at its previous type. Any other
     * type gets a fresh tool from the factory, with every stored style value and callback copied
     * in before attach.
     */
    public void applyShapeDrawTool(ElementType2 shapeDrawStyle, boolean drawOnce) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "], isDoubleTapTriggered = [" + drawOnce + "]");
        if (shapeDrawStyle == ElementType2.None) {
            tool = null;
            return;
        }

        this.shapeDrawTool = shapeDrawStyle;
        tool = DrawToolFactory.create(shapeDrawStyle);
        tool.setDrawCallback(drawCallback);
        tool.setSelectCallback(selectCallback);
        tool.setMovableCallback(movableCallback);
        tool.setStrokeColor(strokeColor);
        tool.setStrokeWidth(strokeWidth);
        tool.setFillColor(fillColor);
        tool.setPageControl(pageControl);
        tool.setFontSize(fontSize);

        tool.attach(this);

        if (bounds != null)
            tool.setPageBounds(bounds);

        // Only tools that draw strokes push the current color and width to pageControl.
        if (tool.usesStroke()) {
            if (pageControl != null)
                pageControl.updateStroke(strokeColor, strokeWidth);
        }

        // With drawOnce set, choosing Image does not ask the host for the image (onImageToolSelected
        // starts the image picker).
        if (drawOnce == false) {
            if (shapeDrawTool == ElementType2.Image) {
                // pageControl is used here without a null check, so it must be set before Image is
                // chosen this way.
                pageControl.onImageToolSelected();
            }
        }
    }

    @Override
    public boolean toggleZoom(float pointX, float pointY) {
        // Zoom, key, scale and scroll requests reach the tool only while it is editing; otherwise
        // they return false.
        if (tool != null && tool.isEditing()) {
            boolean consumed = tool.toggleZoom(pointX, pointY);
            if (consumed) {
                // When the zoom is consumed, a current element must exist, since its hit rectangle
                // is read.
                invalidate(tool.getCurrentSvgElement().getHitRect());
            }
            return consumed;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        if (tool != null && tool.isEditing()) {
            boolean consumed = tool.onKeyDown(keyCode);
            if (consumed) {
                invalidate(tool.getCurrentSvgElement().getHitRect());
            }
            return consumed;
        }
        return false;
    }

    @Override
    public void undoElements(int action, List<SvgElement> svgElements) {
        // Codes 0 and 1, named ADD and REMOVE in the log, are only logged; code 2 selects copies
        // of the given elements through the Select tool.
        switch (action) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                List<SvgElement> elements = cloneElements(svgElements);
                applySelection(elements);
                break;
        }
    }

    /**
     * The text buffer is emptied only when a tool exists.
     */
    public void clear() {
        if (tool != null) {
            tool.clear();
            textBuffer.setLength(0);
            invalidate();
        }
    }

    @Override
    public boolean scaleTo(float scaleFactor, float pointX, float pointY, float deltaFactor) {
        if (tool != null && tool.isEditing()) {
            boolean consumed = tool.scaleTo(scaleFactor, pointX, pointY, deltaFactor);
            if (consumed && tool.getCurrentSvgElement() != null) {
                invalidate(tool.getCurrentSvgElement().getHitRect());
            }
            return consumed;
        }

        return false;
    }

    @Override
    public void updateSelection() {
        // The frame is refreshed only for a single current element, and only while editing or
        // during a multi-touch.
        if (tool != null && (tool.isEditing() || multipleTouch) && tool.getCurrentSvgElement() != null) {
            refreshSelection();
        }
    }

    public SvgElement getCurrentSvgElement() {
        if (tool != null) {
            return tool.getCurrentSvgElement();
        }
        return null;
    }

    public List<SvgElement> getCurrentSvgElements() {
        if (tool instanceof MultiSelectTool) {
            return ((MultiSelectTool) tool).getSelectedElements();
        }
        return null;
    }

    @Override
    public void clearSelection() {
        if (tool != null && (tool.isEditing() || multipleTouch) && tool.getCurrentSvgElement() != null) {
            pageControl.hideSignBar();
        }
    }

    @Override
    public void redoElements(int action, List<SvgElement> svgElements) {
        switch (action) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                List<SvgElement> elements = cloneElements(svgElements);
                applySelection(elements);
                break;
        }
    }

    @Override
    public void undoElement(int action, SvgElement svgElement) {
        // Single-element form of undoElements: code 2 makes a copy the tool's current element.
        switch (action) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                svgElement = svgElement.copyElement();
                applyElement(svgElement);
                break;
        }
    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        // Only stored here; the next onMatrixChanged uses it to map the page rectangle.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    public void redoElement(int action, SvgElement svgElement) {
        switch (action) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                svgElement = svgElement.copyElement();
                applyElement(svgElement);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All drawing comes from the tool; with no tool nothing is drawn.
        if (tool != null) {
            tool.draw(canvas);
        }
    }

    public void placeSign(int pageIndex, float left, float top, float width, float height) {
        // setShapeDrawTool passes drawOnce as false, which only matters for Image, so no image
        // picker starts for Sign.
        setShapeDrawTool(ElementType2.Sign);
        this.pageIndex = pageIndex;
        tool.setPageIndex(pageIndex);
        tool.setDrawCallback(drawCallback);
        // The sign text is sized to three quarters of the area height, so a height of 40 gives a
        // font size of 30.
        float fontSize = height * 0.75f;
        setFontSize(fontSize);
        tool.setSignArea(left, top, width, height);
        // The sign area is saved in inverse-mapped form and textSpacing goes back to 10, so a
        // later onMatrixChanged re-places the sign element.
        boundsX = svgOffsetX + left * inverseScale;
        boundsY = svgOffsetY + top * inverseScale;
        boundsWidth = width * inverseScale;
        boundsHeight = height * inverseScale;
        textSpacing = 10f;
    }

    /**
     * Makes the layer visible and saves a text element's frame when its hit padding marks an
     * editable frame. It then sets the element as the tool's current one and reports it to
     * pageControl.
     */
    public void editSelectedElement(SvgElement svgElement) {
        Log.d("DrawLayer", "editSelectedElement() called with: svgElement = [" + svgElement + "]");
        setVisibility(View.VISIBLE);

        if (svgElement != null && ElementTypes.hasEditableFrame(svgElement.getHitPadding())) {
            if (svgElement instanceof TextLabelShape) {
                TextLabelShape label = (TextLabelShape) svgElement;
                boundsX = svgOffsetX + label.getX() * inverseScale;
                boundsY = svgOffsetY + label.getY() * inverseScale;
                boundsWidth = label.getWidth() * inverseScale;
                boundsHeight = label.getHeight() * inverseScale;
            } else if (svgElement instanceof TextAreaShape) {
                TextAreaShape textArea = (TextAreaShape) svgElement;
                boundsX = svgOffsetX + textArea.getX() * inverseScale;
                boundsY = svgOffsetY + textArea.getY() * inverseScale;
                boundsWidth = textArea.getWidth() * inverseScale;
                boundsHeight = textArea.getHeight() * inverseScale;
                textSpacing = textArea.getFontSize() * inverseScale;
            }

            svgElement.onUpdated();
        }

        if (tool != null) {
            tool.setCurrentSvgElement(svgElement);
        }
        if (pageControl != null) {
            pageControl.onElementEdit(svgElement);
            refreshSelection();
        }
        invalidate(svgElement.getHitRect());
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        if (tool != null && tool.isEditing()) {
            boolean consumed = tool.scrollBy(distanceX, distanceY);
            // For a MultiSelectTool no partial redraw is requested here.
            if (consumed && !(tool instanceof MultiSelectTool)) {
                invalidate(tool.getCurrentSvgElement().getHitRect());
            }
            return consumed;
        }

        return false;
    }

    /**
     * Each setter stores its value and forwards it to the current tool. applyShapeDrawTool copies
     * the stored value into every new tool, so a value set before a tool change still applies
     * afterwards.
     */
    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
        if (this.tool != null) {
            this.tool.setDrawCallback(drawCallback);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
        if (this.tool != null)
            this.tool.setFillColor(fillColor);
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        if (this.tool != null)
            this.tool.setFontSize(fontSize);
    }

    public void setMovableCallback(MovableCallback movableCallback) {
        this.movableCallback = movableCallback;
        if (this.tool != null) {
            this.tool.setMovableCallback(movableCallback);
        }
    }

    public void setPageControl(SignToolCallbacks pageControl) {
        this.pageControl = pageControl;
        if (this.tool != null) {
            this.tool.setPageControl(pageControl);
        }
    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
        if (this.tool != null) {
            this.tool.setSelectCallback(selectCallback);
        }
    }

    public void setShapeDrawTool(ElementType2 shapeDrawStyle) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        applyShapeDrawTool(shapeDrawStyle, false);
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        if (this.tool != null)
            this.tool.setStrokeColor(strokeColor);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (this.tool != null)
            this.tool.setStrokeWidth(strokeWidth);
    }

    public void setTextTagData(TextTagData textTagData) {
        this.textTagData = textTagData;
        if (this.tool != null)
            this.tool.setTextTagData(textTagData);

        // With the Text tool, the current element is cast to TextAreaShape and restyled right away
        // with the new data.
        if (this.tool != null && this.tool.getCurrentSvgElement() != null && this.shapeDrawTool == ElementType2.Text) {
            ((TextAreaShape) this.tool.getCurrentSvgElement()).applyStyle(textTagData);
        }
    }

    public void selectElements(List<SvgElement> elements) {
        // Other tools ignore the request apart from a warning.
        if (tool instanceof MultiSelectTool) {
            setVisibility(View.VISIBLE);
            ((MultiSelectTool) tool).setSelectedElements(elements);
            invalidate();
        } else {
            Log.w("DrawLayer", "The multiple selection can only apply to Select tool");
        }
    }

    /**
     * Both branches return isEditing, so the result is whether the tool is editing, or false when
     * there is no tool.
     */
    public boolean isInteractive() {
        if (tool != null) {
            if (tool instanceof SignTool) {
                return tool.isEditing();
            } else {
                return tool.isEditing();
            }
        }

        return false;
    }

    @Override
    public void onMatrixChanged(Matrix imageMatrix) {
        // Example: a page of 612x792 with scale 1.765 and translation (0, 261) gives bounds of
        // about (0, 261, 1080, 1659).
        RectF src = new RectF(0.0f, 0.0f, pageWidth, pageHeight);
        imageMatrix.mapRect(bounds, src);

        if (tool != null)
            tool.setPageBounds(bounds);

        this.imageMatrix = imageMatrix;
        float[] values = getMatrixValues(imageMatrix);
        this.scale = values[Matrix.MSCALE_X];
        this.imageTranslateX = values[Matrix.MTRANS_X];
        this.imageTranslateY = values[Matrix.MTRANS_Y];

        // If the matrix cannot be inverted, invert leaves this new identity matrix as it is, so
        // inverseScale becomes 1 and both offsets 0.
        Matrix inversed = new Matrix();
        if (this.imageMatrix != null) {
            this.imageMatrix.invert(inversed);
            values = getMatrixValues(inversed);
            this.inverseScale = values[Matrix.MSCALE_X];
            this.svgOffsetX = values[Matrix.MTRANS_X];
            this.svgOffsetY = values[Matrix.MTRANS_Y];
        }

        SvgElement svgElement = getCurrentSvgElement();
        // Only a visible layer with a SignTool moves the current element: its saved frame is
        // written back and it gets the new scale and translation.
        if (svgElement != null && tool != null && tool instanceof SignTool && getVisibility() == View.VISIBLE) {
            if (svgElement instanceof TextLabelShape) {
                TextLabelShape label = (TextLabelShape) svgElement;
                label.setX(boundsX);
                label.setY(boundsY);
                label.setHeight(boundsHeight);
                label.setWidth(boundsWidth);
            } else if (svgElement instanceof TextAreaShape) {
                TextAreaShape textArea = (TextAreaShape) svgElement;
                textArea.setX(boundsX);
                textArea.setY(boundsY);
                textArea.setHeight(boundsHeight);
                textArea.setWidth(boundsWidth);
                textArea.setFontSize(textSpacing);
            }

            svgElement.setScale(scale);
            svgElement.setTranslate(imageTranslateX, imageTranslateY);
            invalidate();
        }
    }

    private float[] getMatrixValues(Matrix matrix) {
        // Row-major 3x3 values; MSCALE_X, MTRANS_X and MTRANS_Y are indices 0, 2 and 5.
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // Ignores the point: any position counts as inside while the layer is visible.
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * The last type other than None passed to applyShapeDrawTool.
     */
    public ElementType2 getShapeDrawTool() {
        return this.shapeDrawTool;
    }

    public void setMultipleTouch(boolean multipleTouch) {
        this.multipleTouch = multipleTouch;
    }

    public boolean handleGestureEvent(MotionEvent event) {
        // Needs a tool to be set.
        return tool.onGestureEvent(event);
    }

    public void addImage(String filePath) {
        Log.d("DrawLayer", "addImage() called with: path = [" + filePath + "]");

        // With the Sign tool the image becomes the sign image. Any other tool must be an
        // AbstractSignatureTool, and only that path refreshes the selection frame.
        if (this.shapeDrawTool == ElementType2.Sign) {
            ((SignTool) tool).setSignImage(filePath);
            invalidate();
        } else {
            ((AbstractSignatureTool) tool).addImage(filePath);
            invalidate();
            refreshSelection();
        }
    }
}
