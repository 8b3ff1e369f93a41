package app.sign;

import android.graphics.RectF;
import android.graphics.Typeface;

import app.editor.ElementType2;
import app.annotation.TextTagData;
import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.svg.SvgElement;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import java.util.Date;

/**
 * Operations the signing tool calls on its host: upload progress, undo and redo state, text boxes,
 * shapes, sign bar placement and signature paths.
 */
public interface SignToolCallbacks {
    /**
     * uploadedBytes and totalBytes are counts for the upload named by uploadId.
     */
    void showUploadProgress(String uploadId, long uploadedBytes, long totalBytes);

    void addSignature(BinderFile file);

    void resetTool();

    void onStrokeAdded(SvgElement strokeElement);

    void updateSignArea(boolean isPenStroke, RectF rect);

    void setRedoEnabled(boolean enabled);

    void setUndoEnabled(boolean enabled);

    /** The image tool was chosen: the host lets the user pick the image. */
    void onImageToolSelected();

    void onFontChanged(StringCallback callback, String fontName);

    boolean isSignatureEmpty();

    void onSave();

    /**
     * textColor and backgroundColor are boxed Integers, so a caller may pass null.
     */
    void addTextBox(String text, float x, float y,
                    Integer textColor, float textSize, Integer backgroundColor, float rotation, Typeface typeface);

    void dismissSignPad();
    void finishEditing();

    void setPageListener(CommentPosition commentPosition);

    void setSignBarPosition(float screenX, float screenY);

    /**
     * progress is a boxed Integer and may be null.
     */
    void setFontSize(Integer progress, float textSize);

    void setSignBarEnabled(boolean enabled);

    void removeBubbleTag(BubbleTagData tagData);

    void showBubbleTag(BubbleTagData tagData);

    void hideKeyboard();

    void showMessage(String errorMessage);

    float getToolBarHeight();

    float getSignBarHeight();

    String getSignaturePath();

    String getInitialsPath();
    boolean isFileSupported(String path);

    void hideSignBar();
    void setShapeDrawTool(ElementType2 type);
    void startShapeDraw(TextTagData textTagData, float textSize, float rotation);
    void addShape(final RectF rect, ElementType2 type, boolean fill, int color);
    void deleteSelected();

    void onSignatureCleared();

    void clearSignature();
    /**
     * The colour is passed here as a hex string, unlike the int colour of addShape, and the
     * timestamp is a string.
     */
    void addTextAnnotation(String text, String hexColor, String align, long textSize, String shape, String timeStamp);

    void setAnnotationStyle(BinderElement binderElement);
    String formatDate(Date date);
    void refreshView();

    int getBrandingColor();

    /** The page's to-dos changed. */
    default void onTodosChanged() {
    }

    /** Whether the page is in sign mode (a sign presenter is made only then). */
    default boolean isSignMode() {
        return false;
    }

    /** The laser pointer of the page moved to (x, y) on the element. */
    default void onLaserPointerMoved(String elementId, int x, int y) {
    }

    /** The element is no longer selected. */
    default void clearElementSelection(String elementId) {
    }

    /** The draw tool's stroke colour and width (DrawLayer, when a stroking tool is chosen). */
    default void updateStroke(Integer strokeColor, float strokeWidth) {
    }

    /** The element is opened for editing on the draw layer. */
    default void onElementEdit(SvgElement element) {
    }

    /** The signature tool found no signature of the user. */
    default void onNoSignature() {
    }

}
