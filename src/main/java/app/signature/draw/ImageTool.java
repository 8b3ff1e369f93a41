package app.signature.draw;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.io.File;

import app.svg.ImageElement;

/**
 * The image tool: the image the user picks (addImage) is placed in the middle of the page, fitted
 * into half the page's width and height, and becomes an element of the page.
 */
public class ImageTool extends AbstractSignatureTool<ImageElement> {

    /** The image comes from the user's pick, not from a stored signature. */
    @Override
    protected void loadSignature() {
    }

    @Override
    protected ImageElement createElement() {
        return new ImageElement();
    }

    @Override
    public void addImage(String filePath) {
        super.addImage(filePath);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, size);
        RectF page = pageBounds != null && !pageBounds.isEmpty() ? pageBounds : new RectF(0, 0, size.outWidth, size.outHeight);
        float width = Math.max(size.outWidth, 1), height = Math.max(size.outHeight, 1);
        float scale = Math.min(page.width() / 2 / width, page.height() / 2 / height);
        element.setFileName(new File(filePath).getName());
        element.setWidth(width * scale);
        element.setHeight(height * scale);
        element.setX(page.centerX() - width * scale / 2);
        element.setY(page.centerY() - height * scale / 2);
        element.updatePath();
        finishElement();
    }
}
