/*
 * Renders square avatar images with a rounded frame, plus two helpers that only scale a decoded
 * image. Each avatar path gets a source bitmap (text drawn on a plain square, a decoded file, or
 * the default avatar drawable), scales it to defaultItemSize on both axes, and uses it as a shader
 * fill. The frame color, and whether a white ring sits between frame and image, follow AppConfig's
 * avatar border setting. Source and scaled copies are recycled afterwards, so only the returned
 * bitmap stays usable and the caller owns it.
 */
package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.belrazo.core.R;

import config.AppConfig;

/**
 * Single shared instance. Each avatar call uses its own stroke paint, so calls from several
 * threads do not share it.
 */
public class BitMapUtils {
    /**
     * Created when the class loads; getInstance returns this one object every time.
     */
    private static BitMapUtils instance = new BitMapUtils();
    private Paint mStrokePaint;
    private Paint backgroundPaint;
    private Paint textPaint;

    private BitMapUtils() {
    }

    public static BitMapUtils getInstance() {
        return instance;
    }

    /**
     * Draws name as the avatar. Example with defaultItemSize 96: the 200x200 text square is scaled
     * by 96/200 = 0.48 on each axis and drawn into a 96x96 output. Nothing is caught here, so a
     * null name or a failed allocation reaches the caller.
     */
    public Bitmap getBitmap(String name, float defaultItemSize, float itemSize) {
        Bitmap bitmap = getBitmap(name);
        float mScaleNum = defaultItemSize / (float) bitmap.getWidth();
        float yScale = defaultItemSize / (float) bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(mScaleNum, yScale);
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The (int) casts truncate the size, so 96.7 gives a 96x96 output.
        Bitmap output = Bitmap.createBitmap((int) defaultItemSize, (int) defaultItemSize,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLAMP shading is anchored at the canvas origin, so the inset shapes below show the
        // scaled image in place, cropped by the inset rather than shrunk into it.
        BitmapShader bitmapShader = new BitmapShader(finalBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);

        Paint mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        if (AppConfig.getInstance().isAvatarBorderEnabled()) {
            mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
        } else {
            mStrokePaint.setColor(Color.WHITE);
        }
        RectF rectF = new RectF(0, 0, defaultItemSize, defaultItemSize);

        // Fills the whole square with the frame color first; the inset shapes then cover all but
        // its outer band. Every layer uses a fixed 12 px corner radius.
        canvas.drawRoundRect(rectF, 12, 12, mStrokePaint);

        // Border on: frame band 0 to 3 px, white band 3 to 6 px, image from 6 px inward, 84x84 at
        // 96 px. Border off: image from 3 px inward, 90x90 at 96 px, over a white band.
        if (AppConfig.getInstance().isAvatarBorderEnabled()) {
            Paint mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
            canvas.drawRoundRect(rectF2, 12, 12, mPaint);
            RectF rectF3 = new RectF(6, 6, defaultItemSize - 6, defaultItemSize - 6);
            canvas.drawRoundRect(rectF3, 12, 12, paint);
        } else {
            RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
            canvas.drawRoundRect(rectF2, 12, 12, paint);
        }
        // The output already holds the drawn pixels, so source and scaled bitmaps are freed; the
        // paint's shader now points at a recycled bitmap and is not used again.
        bitmap.recycle();
        if (finalBitmap != null) {
            finalBitmap.recycle();
        }
        return output;
    }

    public Bitmap getCheckBoxBitMap(String path, float defaultSize) {
        // decodeFile returns null for a missing or unreadable file, and with no catch here the
        // next line then throws NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Uniform scale that makes the width 28 × defaultSize; e.g. 56 px wide with defaultSize 2
        // gives 28/56 × 2 = 1.0, and the height follows by the same factor.
        float mScaleNum = (float) 28 / (float) bitmap.getWidth() * defaultSize;
        Matrix matrix = new Matrix();
        matrix.postScale(mScaleNum, mScaleNum);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Both axes use one factor taken from the height, so the aspect ratio is kept and the height
     * becomes default_item_size: a 40x20 resource at 60 gives factor 3 and 120x60. Any exception,
     * such as a missing resource, returns null.
     */
    public Bitmap getItemBitMap(int src, float default_item_size) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(AppConfig.getInstance().getResources(), src);
            float mScaleNum = default_item_size / (float) bitmap.getHeight();
            float yScale = default_item_size / (float) bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(mScaleNum, yScale);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * hasAvatar is checked first and selects the default drawable; path is read only when
     * hasAvatar is false and isFile is true, and the remaining case uses the default drawable as
     * well. Each branch draws the same frame as getBitmap(String, float, float), and any
     * exception, a failed decode included, yields null.
     */
    public Bitmap getBitmap(String path, float defaultItemSize, float mSize, boolean isFile, boolean hasAvatar) {
        try {
            if (hasAvatar) {
                Bitmap bitmap = BitMapUtils.getBitmap(AppConfig.getInstance().getResources().getDrawable(R.drawable.user_default_avatar));
                float mScaleNum = defaultItemSize / (float) bitmap.getWidth();
                float yScale = defaultItemSize / (float) bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(mScaleNum, yScale);
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                Bitmap output = Bitmap.createBitmap((int) defaultItemSize, (int) defaultItemSize,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                BitmapShader bitmapShader = new BitmapShader(finalBitmap, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                paint.setShader(bitmapShader);

                Paint mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AppConfig.getInstance().isAvatarBorderEnabled()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                RectF rectF = new RectF(0, 0, defaultItemSize, defaultItemSize);

                canvas.drawRoundRect(rectF, 12, 12, mStrokePaint);

                if (AppConfig.getInstance().isAvatarBorderEnabled()) {
                    Paint mPaint = new Paint();
                    mPaint.setColor(Color.WHITE);
                    mPaint.setAntiAlias(true);
                    RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
                    canvas.drawRoundRect(rectF2, 12, 12, mPaint);
                    RectF rectF3 = new RectF(6, 6, defaultItemSize - 6, defaultItemSize - 6);
                    canvas.drawRoundRect(rectF3, 12, 12, paint);
                } else {
                    RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
                    canvas.drawRoundRect(rectF2, 12, 12, paint);
                }
                bitmap.recycle();
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }
                return output;

            } else if (isFile) {
                // A null decode result makes the width read throw, which the catch below turns
                // into a null return.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                float mScaleNum = defaultItemSize / (float) bitmap.getWidth();
                float yScale = defaultItemSize / (float) bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(mScaleNum, yScale);
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                Bitmap output = Bitmap.createBitmap((int) defaultItemSize, (int) defaultItemSize,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                BitmapShader bitmapShader = new BitmapShader(finalBitmap, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                paint.setShader(bitmapShader);
                //画线
                Paint mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AppConfig.getInstance().isAvatarBorderEnabled()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                RectF rectF = new RectF(0, 0, defaultItemSize, defaultItemSize);

                canvas.drawRoundRect(rectF, 12, 12, mStrokePaint);

                if (AppConfig.getInstance().isAvatarBorderEnabled()) {
                    Paint mPaint = new Paint();
                    mPaint.setColor(Color.WHITE);
                    mPaint.setAntiAlias(true);
                    RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
                    canvas.drawRoundRect(rectF2, 12, 12, mPaint);
                    RectF rectF3 = new RectF(6, 6, defaultItemSize - 6, defaultItemSize - 6);
                    canvas.drawRoundRect(rectF3, 12, 12, paint);
                } else {
                    RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
                    canvas.drawRoundRect(rectF2, 12, 12, paint);
                }
                bitmap.recycle();
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }
                return output;
            } else {
                Bitmap bitmap = BitMapUtils.getBitmap(AppConfig.getInstance().getResources().getDrawable(R.drawable.user_default_avatar));
                float mScaleNum = defaultItemSize / (float) bitmap.getWidth();
                float yScale = defaultItemSize / (float) bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(mScaleNum, yScale);

                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                Bitmap output = Bitmap.createBitmap((int) defaultItemSize, (int) defaultItemSize,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                BitmapShader bitmapShader = new BitmapShader(finalBitmap, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                paint.setShader(bitmapShader);

                Paint mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AppConfig.getInstance().isAvatarBorderEnabled()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                RectF rectF = new RectF(0, 0, defaultItemSize, defaultItemSize);

                canvas.drawRoundRect(rectF, 12, 12, mStrokePaint);

                if (AppConfig.getInstance().isAvatarBorderEnabled()) {
                    Paint mPaint = new Paint();
                    mPaint.setColor(Color.WHITE);
                    mPaint.setAntiAlias(true);
                    RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
                    canvas.drawRoundRect(rectF2, 12, 12, mPaint);
                    RectF rectF3 = new RectF(6, 6, defaultItemSize - 6, defaultItemSize - 6);
                    canvas.drawRoundRect(rectF3, 12, 12, paint);
                } else {
                    RectF rectF2 = new RectF(3, 3, defaultItemSize - 3, defaultItemSize - 3);
                    canvas.drawRoundRect(rectF2, 12, 12, paint);
                }
                bitmap.recycle();
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }
                return output;
            }

        } catch (Exception e) {
            // Every failure in the three branches ends here, so callers must handle null.
            return null;
        }
    }


    /**
     * Draws the drawable stretched over a new bitmap of its intrinsic size. A drawable without an
     * intrinsic size reports -1, and createBitmap then throws IllegalArgumentException.
     */
    public static Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap
                .createBitmap(
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private Bitmap getBitmap(String name) {
        // Fixed 200x200 source; the avatar methods rescale it, so this size only sets text
        // sharpness before scaling.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String colorStr = "#3c3c43";
        canvas.drawColor(Color.parseColor(colorStr));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(80);
        Rect rect = new Rect();
        // Measures the text to place it: x = (200 − width) / 2 with integer division, baseline at
        // (200 + height) / 2, roughly centring the measured box. Example: bounds 100x58 give x 50
        // and baseline 129. A null name throws here; an empty one draws nothing.
        p.getTextBounds(name, 0, name.length(), rect);
        canvas.drawText(name, (bitmap.getWidth() - rect.width()) / 2,
                (bitmap.getHeight() + rect.height()) / 2, p);
        return bitmap;
    }
}
