/*
 * Groups a tag bubble's text area, audio clip and label image, each looked up as a child of that
 * exact class. buildTagData reads the text and audio children into a BubbleTagData. applyTagData,
 * setText and setLabel create any missing child, give it this group's stroke and fill, and update
 * it. The tag data's textAbove and keepPosition flags set the priority, the text placement, and
 * whether serialisation adds a view attribute pointing at the label's click. Scaling and
 * translating change the stored position and every child together.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import app.editor.ElementType2;
import app.board.helpers.FileNameUtils;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import java.util.ArrayList;
import java.util.HashMap;

public class TagBubbleElement extends GroupElement {

    private float maxWidth = 50;

    @Override
    public ElementType2 getKind() {
        return ElementType2.AudioBubble;
    }

    /**
     * Draws only through drawChildren; the group has no shape of its own here.
     */
    @Override
    public void draw(Canvas canvas) {

        drawChildren(canvas, true);

    }

    /**
     * Gives a new child the group's stroke colour, stroke width and fill.
     */
    private void copyStyleTo(SvgElement element) {

        element.setStrokeColor(this.getStrokeColor());
        element.setStrokeWidth(this.getStrokeWidth());
        element.setFillColor(this.getFillColor());
    }

    /**
     * Builds the full tag data just to read two flags: text above gives 0, kept position gives 40,
     * and otherwise 50.
     */
    @Override
    public int getPriority() {
        BubbleTagData tagData = buildTagData();
        if (tagData.textAbove) {
            return 0;
        } else if (tagData.keepPosition) {
            return 40;
        }
        return 50;
    }

    /**
     * Matches the exact class, so a subclass such as SignTextElement is not found as a
     * TextAreaShape. A null child list is replaced by an empty one, so the later getChildren().add
     * calls work.
     */
    @SuppressWarnings("unchecked")
    public SvgElement findElement(Class cls) {

        if (getChildren() == null) {
            setChildren(new ArrayList<SvgElement>());
            return null;
        }

        for (SvgElement elem : getChildren()) {

            if (elem.getClass() == cls) {
                return elem;
            }

        }

        return null;

    }

    /**
     * With no text child, the result keeps the values from the constructor and init. A missing
     * text alignment becomes center.
     */
    public BubbleTagData buildTagData() {

        BubbleTagData result = new BubbleTagData(true);
        result.label = getLabel();
        result.init();

        // text
        TextAreaShape textElement = (TextAreaShape) findElement(TextAreaShape.class);
        if (textElement != null) {

            result.text = textElement.getText2();
            result.fillColor = textElement.getFillColor();
            result.strokeColor = textElement.getStrokeColor();
            result.bold = textElement.isBold();
            result.italic = textElement.isItalic();
            result.fontFamily = textElement.fontFamily;
            result.fontSize = textElement.getFontSize();
            result.textAlign = textElement.textAlign == null ? "center" : textElement.textAlign;
            result.strokeWidth = textElement.getStrokeWidth();

        }

        // audio
        AudioElement audioElement = (AudioElement) findElement(AudioElement.class);
        if (audioElement != null) {

            result.audioPath = audioElement.getLocalPath();

        }

        return result;
    }

    /**
     * An empty path removes the audio child. Otherwise the child is created if needed, then gets
     * the path and the file key taken from it. Its parent link lets AudioElement.toSvgString write
     * begin="<label>.click".
     */
    public void setText(String filePath) {

        AudioElement audio = (AudioElement) findElement(AudioElement.class);
        if (TextUtils.isEmpty(filePath)) {
            if (audio != null) {
                getChildren().remove(audio);
            }
        } else {
            if (audio == null) {
                audio = new AudioElement();
                copyStyleTo(audio);
                audio.setParent(this);
                getChildren().add(audio);
            }
            audio.setLocalPath(filePath);
            audio.setFileKey(FileNameUtils.getFileName(filePath));
        }

    }

    /**
     * Size and position are set only when the image is first created, centred on position. w / 2
     * is integer division, so w = 31 gives 15. Later calls only change the file.
     */
    public void setLabel(String filePath, PointF position, int w, int h) {
        ImageElement label = (ImageElement) findElement(ImageElement.class);
        if (label == null) {
            label = new ImageElement();
            copyStyleTo(label);
            label.setParent(this);
            getChildren().add(label);
            label.setWidth(w);
            label.setHeight(h);
            label.setX(position.x - w / 2);
            label.setY(position.y - h / 2);
            label.setCenter(new PointF(w / 2, h / 2));
        }
        label.setFilePath(filePath);
        label.setFileName(FileNameUtils.getFileName(filePath));
        label.updatePath();
    }

    /**
     * h is replaced by the measured text height before placement. With position (100, 200), w 80
     * and measured h 20, the default placement is (60, 190) and textAbove gives y 126. With
     * keepPosition, x and y are left as they were.
     */
    public void applyTagData(BubbleTagData tagData, PointF position, int w, int h) {

        TextAreaShape textElement = (TextAreaShape) findElement(TextAreaShape.class);
        if (textElement == null) {
            textElement = new TextAreaShape();
            copyStyleTo(textElement);
            textElement.setParent(this);
            getChildren().add(textElement);
        }
        textElement.setWidth(w);
        textElement.setHeight(h);
        textElement.setText(tagData.text);

        h = textElement.measureTextHeight();

        if (tagData.textAbove) {

            textElement.setX(position.x - w / 2);
            textElement.setY(position.y - h / 2 - 64);

        } else if (!tagData.textAbove && !tagData.keepPosition) {

            // default position
            textElement.setX(position.x - w / 2);
            textElement.setY(position.y - h / 2);
        }

        // Both null and Integer.MIN_VALUE clear the stroke colour.
        if (tagData.strokeColor != null && tagData.strokeColor != Integer.MIN_VALUE) {
            textElement.setStrokeColor(tagData.strokeColor);
        } else {
            textElement.setStrokeColor(null);
        }

        textElement.setStrokeWidth(tagData.strokeWidth);
        textElement.setFillColor(tagData.fillColor);
        textElement.setFontWeight(tagData.bold ? "bold" : "normal");
        textElement.setFontStyle(tagData.italic ? "italic" : "normal");
        textElement.setFontSize(tagData.fontSize);
        textElement.setTextAlign(tagData.textAlign);
        textElement.setFontFamily(tagData.fontFamily != null ? tagData.fontFamily : "sans-serif");

        textElement.updatePath();

    }

    /**
     * Scales this group's position, then each child separately.
     */
    @Override
    public void scale(float scaleFactor) {
        super.scale(scaleFactor);

        position.x *= scaleFactor;
        position.y *= scaleFactor;

        for (SvgElement elem : getChildren()) {
            elem.scale(scaleFactor);
        }

    }

    /**
     * Default-placed bubbles get view="<label>.click" (label tag1 gives tag1.click) before the
     * superclass serialises them. The attribute stays in the map afterwards.
     */
    @Override
    public String toSvgString() {

        BubbleTagData tag = buildTagData();
        if (!tag.keepPosition && !tag.textAbove) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put("view", getLabel() + ".click");
        }

        return super.toSvgString();
    }

    /**
     * Unlike the signature fields, there is no clip check. It moves position and every child
     * without calling the superclass.
     */
    @Override
    public void translate(float dx, float dy) {

        position.x += dx;
        position.y += dy;

        for (SvgElement elem : getChildren()) {
            elem.translate(dx, dy);
        }
    }

    public void setMaxWidth(float w) {
        maxWidth = w;
    }

}
