/*
 * Draws a bitmap file inside a rotatable box on an Android Canvas and writes it back as an SVG
 * image tag. Position, size and rotation live in fields. translate, scale, scaleAround and
 * rotateBy change them, recompute the center and rebuild the hit path through updatePath; all of
 * them except rotateBy also copy the new bounds to the effect built by onUpdated. updatePath
 * records the unrotated bounds as the originals that drawing uses when aspect is preserved. load
 * resolves fileName into filePath, and drawing decodes that file, keeping the decoded bitmap only
 * while the element is visible.
 */
package app.svg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.ColorInt;

import app.callback.Callback;
import config.AppConfig;
import app.editor.ElementType2;
import app.viewer.FileApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class ImageElement extends SvgElement {
    /**
     * Shared by every instance; createStrokePaint reapplies it on each call, so changing it
     * recolors all borders on their next draw.
     */
    @ColorInt
    public static int defaultColor = Color.parseColor("#5392FF");
    /**
     * Pivot for drawing and for the SVG rotate transform; only updateCenter, copyFrom and
     * setCenter change it, so setX, setWidth and the other setters leave it as it was.
     */
    private PointF center = new PointF();
    /**
     * Rotation in whole degrees, applied with Canvas.rotate about center.
     */
    private int rotation;

    protected float x;
    protected float y;
    protected float width;
    protected float height;
    /**
     * Bounds recorded by updatePath; with preserveAspect the size is the bitmap fitted into the
     * box.
     */
    protected float originalX;
    protected float originalY;
    protected float originalWidth;
    protected float originalHeight;
    protected Paint borderPaint;

    protected String fileName;
    protected String filePath;
    /**
     * Decoded bitmap kept between draws while the element is visible; setVisible2(false) recycles
     * it.
     */
    protected Bitmap cachedBitmap = null;
    /**
     * When true, drawImage draws into the fitted original bounds instead of the full box.
     */
    protected boolean preserveAspect = false;
    protected boolean showBorder = false;
    protected Paint imagePaint;

    public ImageElement() {
        imagePaint = new Paint();
        imagePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Center of the unrotated box, e.g. x=10, y=20, width=100, height=50 gives (60, 45).
     */
    private void updateCenter() {
        center.x = (x + width / 2);
        center.y = (y + height / 2);
    }

    /**
     * Copies the box onto the effect so its handles follow the image; does nothing before
     * onUpdated creates one.
     */
    private void syncHandleBounds() {
        if (effect != null) {
            effect.setX(x);
            effect.setY(y);
            effect.setWidth(width);
            effect.setHeight(height);
        }
    }

    @Override
    public SvgElement.ShapeType getElementType() {
        return ShapeType.svgImage;
    }

    /**
     * Keeps the image inside the configured bounds.
     */
    public void clampToBounds() {
        // Left and top are fixed first, then right and bottom, so a box wider than the bounds ends
        // aligned to the right edge: bounds 0..100, width 150, x=10 gives x=-50. Only x and y
        // change; center and path are not recomputed here.
        RectF bounds = AppConfig.getConfig().getBounds();
        //1. For top left corner
        if (bounds.left > x)
            x = bounds.left;
        if (bounds.top > y)
            y = bounds.top;
        //2. For bottom right corner
        if (x + width > bounds.right)
            x = bounds.right - width;
        if (y + height > bounds.bottom)
            y = bounds.bottom - height;
    }

    /**
     * When the file is missing, reload and the parent's reload run before the file is checked
     * again, and the draw is skipped if it is still missing. The canvas is moved to center and
     * rotated, so both target rects are relative to center: x=10, y=20, 100x50 with center (60,
     * 45) gives (-50, -25, 50, 25), which lands back on (10, 20)-(110, 70).
     */
    protected void drawImage(Canvas canvas, boolean withBorder, final Paint paint) {
        if (canvas == null)
            return;

        if (filePath == null || !fileExists(filePath)) {
            reload();
            if(getParent() != null) {
                getParent().reload();
            }
        }
        if (!fileExists(filePath) && !fileExists(filePath))
            return;

        //save the canvas first
        canvas.save();
        if (filePath != null) {
            Bitmap bitmap;
            // Reuse the cached bitmap unless it was recycled; otherwise decode the file again.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                bitmap = cachedBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(filePath);
            }

            if (bitmap != null) {
                Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect resultRect;
                // Each term is cast to int on its own, so fractions are truncated separately on
                // every edge.
                if (preserveAspect) {
                    resultRect = new Rect((int) (originalX - getCenter().x),
                            (int) (originalY - getCenter().y),
                            (int) originalWidth + (int) (originalX - getCenter().x),
                            (int) originalHeight + (int) (originalY - getCenter().y));
                } else {
                    resultRect = new Rect((int) (x - getCenter().x),
                            (int) (y - getCenter().y),
                            (int) getWidth() + (int) (x - getCenter().x),
                            (int) getHeight() + (int) (y - getCenter().y));
                }
                //rotate the image
                canvas.translate(getCenter().x, getCenter().y);
                canvas.rotate(getRotation());
                // The border rect spreads 5 px beyond the image on each side and is drawn before
                // the bitmap, so the image covers its inside; the rounded stroke appears only when
                // showBorder is set and the configured stroke style is not 0.
                if (withBorder) {
                    canvas.drawRect(
                            resultRect.left - 5,
                            resultRect.top - 5,
                            resultRect.right + 5,
                            resultRect.bottom + 5, paint);
                    if (createStrokePaint() != null) {
                        if (showBorder) {
                            RectF rectf = new RectF(resultRect);
                            canvas.drawRoundRect(rectf, 3, 3, createStrokePaint());
                        }
                    }
                }
                canvas.drawBitmap(bitmap, sourceRect, resultRect, imagePaint);

                // A bitmap decoded while the element is visible becomes the cache; one decoded
                // while hidden is recycled right after drawing, so hidden elements hold no bitmap.
                if (this.isVisible2() && cachedBitmap != bitmap) {
                    cachedBitmap = bitmap;
                }
                if (cachedBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        //restore the canvas to default
        canvas.restore();
    }

    @SuppressLint("NewApi")
    public boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Restores the bounds last recorded by updatePath, or the fitted size when preserveAspect is
     * set; updatePath then records them again. center is not recomputed.
     */
    public void resetToOriginal() {
        x = originalX;
        y = originalY;
        width = originalWidth;
        height = originalHeight;
        updatePath();
    }

    @Override
    protected Paint createStrokePaint() {
        if (AppConfig.getConfig().getStrokeStyle() == 0)
            return null;
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAlpha(0);
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1 * AppConfig.getConfig().getStrokeScale());
            borderPaint.setColor(defaultColor);
        }
        borderPaint.setStrokeWidth(1 * AppConfig.getConfig().getStrokeScale());
        borderPaint.setColor(defaultColor);
        return borderPaint;
    }

    public String getExtraAttributes() {
        // The keys that getText writes from fields are removed from the attributes map itself, so
        // later lookups of those keys find nothing. Remaining values are HTML-encoded; the first
        // pair gets a leading space and each pair a trailing one, so a single entry id=a gives '
        // id="a" '.
        if (attributes == null || attributes.size() == 0)
            return "";
        // blow attributes should not be contained in the extra attributes
        attributes.remove("x");
        attributes.remove("y");
        attributes.remove("width");
        attributes.remove("height");
        attributes.remove("preserveAspectRatio");
        attributes.remove("transform");
        attributes.remove("xlink:href");
        if (attributes.size() == 0)
            return "";

        Boolean isFirst = true;
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String key = entry.getKey();
            String value = TextUtils.htmlEncode(String.valueOf(entry.getValue()));
            if (isFirst) {
                isFirst = false;
                sb.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                sb.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return sb.toString();
    }

    /**
     * The angle is subtracted, so rotateBy(90) from 0 leaves -90, which Canvas.rotate turns
     * counterclockwise. The effect's bounds are not synced here.
     */
    public void rotateBy(int angle) {
        this.rotation -= angle;
        updateCenter();
        updatePath();
    }

    /**
     * Scales the image around its center.
     */
    public void scaleAround(float scale) {
        // Shifts the corner by half the growth so the center stays put: x=10, width=100, scale 2
        // gives x=-40 and width 200, with the center still at 60.
        x = x - (scale - 1) * width / 2;
        y = y - (scale - 1) * height / 2;
        width = width * scale;
        height = height * scale;
        updateCenter();
        updatePath();
        if (effect != null) {
            effect.scale(scale);
        }
        syncHandleBounds();
    }

    /**
     * Takes the smaller ratio so the bitmap fits wholly inside the box: a 200x100 box and a
     * 400x100 bitmap give ratios 0.5 and 1, so 0.5 and a 200x50 size at the box's top-left corner.
     */
    protected void fitToBitmap(Bitmap bitmap) {
        float scaleX = width / bitmap.getWidth();
        float scaleY = height / bitmap.getHeight();
        float scale = scaleX > scaleY ? scaleY : scaleX;
        originalWidth = bitmap.getWidth() * scale;
        originalHeight = bitmap.getHeight() * scale;
        originalX = x;
        originalY = y;
    }

    @Override
    public void load(final Callback<Void> callback) {
        if (this.pageContext != null) {
            final FileApi fileApi = pageContext;
            fileApi.fetchUrl(this.getUniqueId(), fileName, new Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    filePath = result;
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Fallback to the configured base path. When there is no base path or that
                    // file is missing, the error is passed on to the callback.
                    if (!TextUtils.isEmpty(AppConfig.getConfig().getBasePath())) {
                        String filePath = AppConfig.getConfig().getBasePath() + fileName;
                        File file = new File(filePath);
                        if (file.exists()) {
                            ImageElement.this.filePath = filePath;
                            callback.onCompleted(null);
                            return;
                        }
                    }
                    callback.onError(errorCode, message);
                }
            });
        }
    }

    @Override
    public void scale(float scale) {
        x = x * scale;
        y = y * scale;
        width = width * scale;
        height = height * scale;
        updateCenter();
        updatePath();
        if (effect != null) {
            effect.scale(scale);
        }
        syncHandleBounds();
    }

    @Override
    public void setVisible2(boolean visible2) {
        super.setVisible2(visible2);
        if (!visible2) {
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
        }
    }

    /**
     * Checked unless the sign-checkbox-value attribute is exactly "0"; a missing value counts as
     * checked.
     */
    public SignElement2 createSignCheckbox() {
        SignElement2 signElement = new SignElement2();
        signElement.copyFrom(this);
        boolean checked = !"0".equals(attributes.get("sign-checkbox-value"));
        signElement.setChecked(checked);
        signElement.onUpdated();
        return signElement;
    }

    @Override
    public boolean restoreState(ArrayList<String> fileNames, ArrayList<String> filePathList) {
        if (fileNames == null || filePathList == null)
            return false;
        if (this.filePath == null || this.fileName == null)
            return false;

        // to avoid the file missed, verify the file first.
        File file = new File(filePath);
        if (file.exists()) {
            fileNames.add(fileName);
            filePathList.add(filePath);
        }
        return true;
    }

    public SelectionTextShape createCheckboxElement() {
        SelectionTextShape checkearBox = new SelectionTextShape();
        checkearBox.copyFrom(this);
        checkearBox.onUpdated();
        return checkearBox;
    }

    public SignElement createTextElement() {
        SignElement signElement = new SignElement();
        signElement.copyFrom(this);
        signElement.onUpdated();
        return signElement;
    }

    /**
     * Unlike the other converters, this one does not call onUpdated on the copy.
     */
    public SignatureFieldElement createDelegateElement()
    {
        SignatureFieldElement delegateElement = new SignatureFieldElement();
        delegateElement.copyFrom(this);
        return delegateElement;
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        ImageElement otherImage = (ImageElement) other;
        this.x = otherImage.x;
        this.y = otherImage.y;
        this.width = otherImage.width;
        this.height = otherImage.height;
        this.rotation = otherImage.rotation;
        this.center = new PointF(otherImage.center.x, otherImage.center.y);
        this.fileName = otherImage.fileName;
        this.filePath = otherImage.filePath;
        this.preserveAspect = otherImage.preserveAspect;
    }

    @Override
    public String getText() {
        StringBuffer sb = new StringBuffer();
        String xy = String.format(Locale.US, "<image x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                x, y, width, height, rotation, (int) center.x, (int) center.y);
        sb.append(xy);
        sb.append(getContent());
        sb.append("xlink:href=\"");
        sb.append(fileName == null ? "" : TextUtils.htmlEncode(fileName));
        sb.append("\"");
        String extraAttrs = getExtraAttributes();
        if (extraAttrs.length() > 0) {
            sb.append(" ").append(extraAttrs);
        }
        sb.append("/>");
        return sb.toString();
    }

    @Override
    public boolean isDirty() {
        return true;
    }

    @Override
    public void drawShape(Canvas canvas) {
        drawImage(canvas, false, null);
    }

    @Override
    public void draw(Canvas canvas) {
        drawImage(canvas, true, getDefaultPaint());
    }

    @Override
    public void updatePath() {
        if (path == null)
            path = new Path();
        else
            path.rewind();

        RectF rect = new RectF(x, y, x + width, y + height);
        PointF center = new PointF(rect.centerX(), rect.centerY());
        // mapRect yields the bounding box of the rotated corners; since postRotate turns about the
        // origin, only its size is kept. A 100x50 box rotated 90 degrees becomes 50x100 around the
        // same center.
        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation());
        matrix.mapRect(rect);
        // keep the rotated bounds centered on the original center
        float w = rect.width();
        float h = rect.height();
        rect.left = center.x - w / 2;
        rect.top = center.y - h / 2;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        path.addRect(rect, Path.Direction.CCW);

        // The originals take the unrotated bounds. With preserveAspect, fitToBitmap then replaces
        // the size with the fitted one.
        originalX = x;
        originalY = y;
        originalWidth = width;
        originalHeight = height;

        Bitmap bitmap;
        // Decodes the file when nothing is cached, only to read its size for fitToBitmap.
        if (cachedBitmap == null || cachedBitmap.isRecycled()) {
            bitmap = BitmapFactory.decodeFile(filePath);
        } else {
            bitmap = cachedBitmap;
        }
        if (bitmap != null && preserveAspect) {
            fitToBitmap(bitmap);
        }
        setPath(path);
    }

    @Override
    public void onUpdated() {
        FormField formField = new FormField(this);
        formField.setX(x);
        formField.setY(y);
        formField.setWidth(width);
        formField.setHeight(height);
        formField.setTextAlign("center");
        formField.updatePath();
        formField.setFillColor(Color.parseColor("#646466"));
        formField.setStrokeWidth(0);
        formField.setFontSize(AppConfig.getConfig().getDefaultFontSize());
        int paddingSize = getHitPadding();
        switch (paddingSize) {
            case 60: {
                formField.setCornerRadius(AppConfig.getConfig().getSmallFontSize());
                break;
            }
            case 70: {
                formField.setCornerRadius(AppConfig.getConfig().getMediumFontSize());
                break;
            }
            case 100: {
                formField.setCornerRadius(AppConfig.getConfig().getLargeFontSize());
                break;
            }
        }
        effect = formField;
    }

    @Override
    public void translate(float x, float y) {
        this.x += x;
        this.y += y;
        updateCenter();
        updatePath();
        syncHandleBounds();
    }

    public void drawWithBorder(Canvas canvas, Paint paint) {
        drawImage(canvas, true, paint);
    }

    /**
     * Returns the live object, so changing it moves the drawing pivot.
     */
    public PointF getCenter() {
        return center;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.Image;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getRotation() {
        return rotation;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Stores the given object itself; later changes to it move the pivot.
     */
    public void setCenter(PointF center) {
        this.center = center;
    }

    /**
     * Setters only store the value; path, center and effect change on the next updatePath or
     * moving call.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
