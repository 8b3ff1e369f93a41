package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Rotation of a photo read from its EXIF orientation tag; rotate turns a decoded bitmap upright.
 */
public class ImageOrientation {

    private final int degrees;

    private ImageOrientation(int degrees) {
        this.degrees = degrees;
    }

    public static ImageOrientation fromPath(String path) {
        try {
            return of(new ExifInterface(path));
        } catch (IOException | RuntimeException e) {
            return new ImageOrientation(0);
        }
    }

    public static ImageOrientation fromStream(InputStream in) {
        try {
            return of(new ExifInterface(in));
        } catch (IOException | RuntimeException e) {
            return new ImageOrientation(0);
        }
    }

    private static ImageOrientation of(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return new ImageOrientation(90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return new ImageOrientation(180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return new ImageOrientation(270);
            default:
                return new ImageOrientation(0);
        }
    }

    public int getDegrees() {
        return degrees;
    }

    /**
     * The bitmap turned upright (the same bitmap when no rotation is needed).
     */
    public Bitmap rotate(Bitmap source) {
        if (source == null || degrees == 0) {
            return source;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }
}
