package tools;

import android.text.TextUtils;

import app.signature.draw.AbstractSignatureTool;
import app.svg.SignElement;

/**
 * The sign tool: places the user's signature in a sign area of the page (placeSign) or from an
 * image the user picks (setSignImage).
 */
public class SignTool extends AbstractSignatureTool<SignElement> {

    @Override
    protected void loadSignature() {
        String path = source.getSignaturePath();
        if (!TextUtils.isEmpty(path) && element != null) {
            setSignaturePath(path);
        }
    }

    @Override
    protected SignElement createElement() {
        return new SignElement();
    }

    public void setSignImage(String filePath) {
        setSignaturePath(filePath);
        invalidate();
    }

    @Override
    public void setSignArea(float left, float top, float width, float height) {
        if (element == null) {
            element = createElement();
            addElement(element);
        }
        element.setX(left);
        element.setY(top);
        element.setWidth(width);
        element.setHeight(height);
        loadSignature();
    }
}
