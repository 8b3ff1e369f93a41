package app.svg;

import app.editor.ElementKind;

public class HighlightElement extends SvgShapeElement {

    public HighlightElement() {
        // 127 of 255 draws the highlight at about half opacity.
        setOpacity(127);
    }

    @Override
    public ElementKind getKind() {
        return ElementKind.Highlight;
    }
}
