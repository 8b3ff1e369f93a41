package app.svg;

/**
 * A text element whose box widens to fit its text (TextAreaShape.toTextLabelShape).
 */
public class TextLabelShape extends TextAreaShape {
    public TextLabelShape() {
        this.autoWidth = true;
    }
}
