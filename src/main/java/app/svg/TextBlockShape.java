package app.svg;

/**
 * A text element of fixed width whose text wraps inside the box (TextAreaShape.toTextBlockShape).
 */
public class TextBlockShape extends TextAreaShape {
    public TextBlockShape() {
        this.autoWidth = false;
    }
}
