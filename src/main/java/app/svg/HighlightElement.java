/*
 * Path element that starts at opacity 127 and reports the Highlight element kind.
 */
package app.svg;

import app.editor.ElementType2;

public class HighlightElement extends PathElement {

    public HighlightElement() {
        setOpacity(127);
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.Highlight;
    }
}
