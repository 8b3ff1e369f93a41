package app.signature.draw;

import app.svg.SvgElement;

/**
 * Base for draw tools whose elements can always be selected.
 */
public abstract class ObjectDrawTool<T extends SvgElement> extends DrawToolBase<T> {

    @Override
    public boolean isSelectable() {
        return true;
    }

}
