/*
 * Turns bitmaps into JPEG files and builds text bitmaps for drawing. The save helpers scale a
 * bitmap, write the copy through compressToFile and then recycle the copy; the caller keeps the
 * source unless saveThumbnail is told otherwise. compressToFile is where every file write happens,
 * and it returns either the absolute path or null. Text bitmaps are drawn on a transparent
 * ARGB_8888 canvas, either at a size that fitTextSize fits into a fixed box or at a given pixel
 * size. isImageLargeEnough reads only an image's bounds through the content resolver.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static String saveScaledBitmap(Bitmap image, int width, int height) {
        Bitmap sourceImage = image;
        // Scales to exactly width by height without filtering, so the aspect ratio is not kept: a
        // 300x150 source saved at 100x100 comes out squashed.
        Bitmap scaledImage = Bitmap.createScaledBitmap(sourceImage, width, height, false);
        String saveImageFilePath = saveToTempFile(scaledImage, true);

        // Android may return the source itself when the size already matches, so the identity
        // check keeps the caller's bitmap alive. Only a separate copy is recycled, and only after
        // it has been written.
        if(scaledImage != null && !scaledImage.isRecycled() && scaledImage != sourceImage) {
            scaledImage.recycle();
        }

        return saveImageFilePath;
    }

    public static String saveThumbnail(Bitmap image, int imageSrc, File thumbnailFile) {
        String targetPath = null;
        if (image != null && !image.isRecycled()){
            // Fits the image inside 380x336 while keeping its aspect ratio; scaleBitmap has the
            // arithmetic.
            Bitmap thumbImage = scaleBitmap(image, 380, 336);
            targetPath = compressToFile(thumbImage, true, Bitmap.CompressFormat.JPEG, thumbnailFile);

            if(thumbImage != null && thumbImage != image && !thumbImage.isRecycled()) {
                thumbImage.recycle();
            }


            // Only an imageSrc of 2 hands ownership of the input to this method, which then
            // recycles it. Any other value leaves the caller's bitmap untouched.
            if (imageSrc == 2 && !image.isRecycled()) {
                image.recycle();
            }
        }
        return targetPath;
    }

    private static Bitmap scaleBitmap(Bitmap originImage, int targetWidth, int targetHeight) {
        if (null == originImage) {
            return null;
        }
        Bitmap newImage = null;
        // The smaller of the two ratios makes both sides fit. A 1900x1008 image gives 0.2 and
        // about 0.333, so a scale of 0.2 yields 380x202. A source smaller than the target gets a
        // ratio above 1 and is enlarged.
        float wRatio = (float) targetWidth / originImage.getWidth();
        float hRatio = (float) targetHeight / originImage.getHeight();
        float scale = wRatio < hRatio ? wRatio : hRatio;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        newImage = Bitmap.createBitmap(originImage, 0, 0, originImage.getWidth(), originImage.getHeight(),
                matrix, true);
        return newImage;
    }

    public static Bitmap createTextBitmap(String text, int textColor) {
        Paint bkPaint = new Paint();
        final float contain_width = 687f;
        final float contain_height = 84f;

        // Sets the paint's text size so the text fills the 687x84 box on whichever side limits it.
        fitTextSize(bkPaint, contain_width, contain_height, text);

        final float text_x = 0;

        bkPaint.setTextAlign(Paint.Align.LEFT);
        bkPaint.setColor(textColor);

        Paint.FontMetricsInt fontMetricsInt = bkPaint.getFontMetricsInt();
        Bitmap bitmap = Bitmap.createBitmap((int) (contain_width),
                (int) (contain_height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Ascent is negative, so leading minus ascent puts the baseline low enough for the tallest
        // glyphs to start at the top edge.
        canvas.drawText(text, text_x, fontMetricsInt.leading - fontMetricsInt.ascent, bkPaint);
        canvas.save();

        return bitmap;
    }

    public static boolean isImageLargeEnough(Context context, Uri imageUri, int reqWidth, int reqHeight) {
        if (imageUri == null) return false;

        boolean isLarge = false;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Only the bounds are decoded, so no pixel memory is allocated. If decoding fails,
            // outWidth and outHeight stay -1 and the result is false.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, options);

            // Both sides must reach the requested size; a 1200x800 image checked against 1000x1000
            // returns false.
            isLarge = options.outWidth >= reqWidth && options.outHeight >= reqHeight;

        } catch (FileNotFoundException e) {
            // A missing or unopenable URI yields false instead of an exception.
            e.printStackTrace();
        }finally{
            IOUtilsCompat.closeQuietly(is);
        }
        return isLarge;
    }

    public static String compressToFile(Bitmap image, boolean isFullQuality, Bitmap.CompressFormat format, File saveFile) {
        if (image == null || image.isRecycled() || saveFile == null) {
            return null;
        }

        FileOutputStream fos = null;

        try {
            // Opening the stream truncates any existing file at saveFile.
            fos = new FileOutputStream(saveFile);
            // Quality is 90 for full quality and 85 otherwise. Whether quality has any effect
            // depends on the format; PNG ignores it.
            int quality = isFullQuality ? 90 : 85;

            boolean compressed = image.compress(format, quality, fos);
            fos.close();

            // A false from compress means the encoder failed, and null is returned even though the
            // file may already exist on disk.
            if (compressed) {
                return saveFile.getAbsolutePath();
            }

            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On the exception paths the stream is closed here; on the normal path it was already
            // closed above.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    private static void fitTextSize(Paint textpaint, float containWidth, float containHeight, String text) {
        // The text is measured once at this reference size, and the final size is scaled linearly
        // from there.
        final float MAX_TEXT_SIZE = 48f;
        textpaint.setTextSize(MAX_TEXT_SIZE);

        Rect bounds = new Rect();
        textpaint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetricsInt fontMetricsInt = textpaint.getFontMetricsInt();
        float contentWidth = bounds.width();
        float contentHeight = fontMetricsInt.descent - fontMetricsInt.ascent;
        // Example: text 1374 px wide and 56 px tall at size 48 gives ratios 0.5 and 1.5, so the
        // size becomes 24. Empty text has zero width, the float division gives infinity, and only
        // the height ratio applies.
        float ratio = Math.min(containWidth / contentWidth, containHeight / contentHeight);

        textpaint.setTextSize(MAX_TEXT_SIZE * ratio);
    }

    public static Bitmap createLabelBitmap(float textSizePx, int textColor, String text) {
        Paint bkPaint = new Paint();
        bkPaint.setTextSize(textSizePx);

        bkPaint.setTextAlign(Paint.Align.LEFT);
        bkPaint.setColor(textColor);

        Paint.FontMetricsInt fontMetricsInt = bkPaint.getFontMetricsInt();
        // The bitmap takes the measured text width and the ascent-to-descent height, so it wraps
        // the text tightly with no padding.
        Bitmap bitmap = Bitmap.createBitmap((int) bkPaint.measureText(text),
                fontMetricsInt.descent - fontMetricsInt.ascent, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(text, 0, fontMetricsInt.leading - fontMetricsInt.ascent, bkPaint);
        canvas.save();

        return bitmap;
    }

    public static String saveIconImage(Bitmap image) {
        // These helpers produce square outputs, so non-square sources are stretched as in
        // saveScaledBitmap.
        return saveScaledBitmap(image, 100, 100);
    }

    public static String saveMediumImage(Bitmap image) {
        return saveScaledBitmap(image, 200, 200);
    }

    public static String saveLargeImage(Bitmap image) {
        return saveScaledBitmap(image, 400, 400);
    }

    public static String saveToTempFile(Bitmap image, boolean isFullQuality) {
        // Always writes JPEG into the file returned by BitmapLoader.getTempFile.
        return compressToFile(image, isFullQuality, Bitmap.CompressFormat.JPEG, BitmapLoader.getTempFile());
    }
}
