package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding images scaled down to a size bound, scaling bitmaps, and saving them as JPEG files.
 * Files without a given location go to the app's temporary directory.
 */
public class BitmapLoader {

    private static File tempDir() {
        File dir = new File(System.getProperty("java.io.tmpdir", "/tmp"));
        dir.mkdirs();
        return dir;
    }

    public static File getTempFile() {
        return new File(tempDir(), "img_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * A file named after the given name (".jpg" added) in the temporary directory.
     */
    public static File toFile(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return new File(tempDir(), safe + ".jpg");
    }

    public static BitmapFactory.Options getImageOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Width and height of the image file, or null when it cannot be read.
     */
    public static Pair<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = getImageOptions(path);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Pair<>(options.outWidth, options.outHeight);
    }

    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        while (maxWidth > 0 && maxHeight > 0 && (width / (sample * 2) >= maxWidth || height / (sample * 2) >= maxHeight)) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeScaledFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = getImageOptions(path);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the stream; with exact, the result is scaled to fit maxWidth x maxHeight.
     */
    public static Bitmap decodeScaledStream(InputStream in, int maxWidth, int maxHeight, boolean exact) {
        if (in == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return null;
        }
        if (exact || bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
            return scale(bitmap, maxWidth, maxHeight);
        }
        return bitmap;
    }

    public static Bitmap decodeBitmap(InputStream in, int maxWidth, int maxHeight, boolean exact) {
        return decodeScaledStream(in, maxWidth, maxHeight, exact);
    }

    /**
     * Loads the image file bounded by width x height; with exact, scaled to fit them.
     */
    public static Bitmap loadBitmap(String path, int width, int height, boolean exact) {
        Bitmap bitmap = decodeScaledFile(path, width, height);
        if (bitmap != null && exact && width > 0 && height > 0) {
            return scale(bitmap, width, height);
        }
        return bitmap;
    }

    /**
     * The bitmap scaled to fit within maxWidth x maxHeight, keeping its aspect ratio.
     */
    public static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        float ratio = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        return scale(bitmap, maxWidth, maxHeight);
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Saves the bitmap scaled to width x height as JPEG; returns the file path, or null on failure.
     */
    public static String saveBitmap(Bitmap bitmap, File file, int width, int height, int quality) {
        if (bitmap == null || file == null) {
            return null;
        }
        Bitmap scaled = scale(bitmap, width, height);
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    public static String saveThumbnail(Bitmap bitmap, File file, int width, int height, int quality) {
        return saveBitmap(bitmap, file, width, height, quality);
    }

    public static String saveFrame(Bitmap bitmap, File file, int width, int height, int quality) {
        return saveBitmap(bitmap, file, width, height, quality);
    }

    public static String saveFrameThumbnail(Bitmap bitmap, File file, int width, int height, int quality) {
        return saveBitmap(bitmap, file, width, height, quality);
    }
}
