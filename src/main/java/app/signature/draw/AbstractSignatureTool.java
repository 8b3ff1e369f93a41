package app.signature.draw;

import android.view.View;

import app.sign.SignToolCallbacks;
import app.svg.ImageElement;

/**
 * Base of the tools that place a signature image on the page: the signature comes from the host
 * (source) when the tool is attached, or as an image file picked later (addImage).
 */
public abstract class AbstractSignatureTool<T extends ImageElement> extends ObjectDrawTool<T> {

    /** The host that keeps the user's signature. */
    protected SignToolCallbacks source;

    /** Reads the signature from the source. */
    protected abstract void loadSignature();

    protected abstract T createElement();

    @Override
    public void setPageControl(SignToolCallbacks pageControl) {
        super.setPageControl(pageControl);
        this.source = pageControl;
    }

    @Override
    public void attach(View view) {
        super.attach(view);
        if (source != null) {
            loadSignature();
        }
    }

    /** The element (made on first use) shows the signature image at path. */
    protected void setSignaturePath(String path) {
        if (element == null) {
            element = createElement();
            addElement(element);
        }
        element.setFilePath(path);
    }

    public void addImage(String filePath) {
        setSignaturePath(filePath);
    }

    @Override
    public TouchResult onTouchEvent(android.view.MotionEvent event) {
        return result;
    }

    @Override
    public boolean usesStroke() {
        return false;
    }
}
