/*
 * Maps a page's integer type code, plus flags such as being a GIF or having a thumbnail, to what
 * the page supports: viewing, editing, annotating, downloading, its labels and its display name.
 * It also draws pages. renderPage builds or loads a base bitmap, drawPage paints the annotations
 * from an AnnotationSource by parsing each one's SVG in drawAnnotation, and the page rotation is
 * applied last. loadPageImage loads thumbnails into an ImageView and marks the view with a tag so
 * that a late callback for a rebound view is dropped. The location helpers read the geo_location
 * JSON tag through JsonUtils.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.model.BinderElement;
import app.callback.Callback;
import core.AppContext;
import app.core.ImageKeys;
import app.fileinfo.AnnotationSource;
import app.media.MediaProcessTask;
import app.svg.SvgParser;
import app.svg.SvgElement;
import util.StringUtils;
import app.viewer.FileApi;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;

public class PageHelper {
    private static final String TAG = "m";

    /**
     * Returns null for a null source or page, and for a non-zero type without a background path or
     * loadable content. Type 0 starts from a blank white bitmap of the page's size. Other types
     * load the background scaled to the page size, with width and height truncated to int first.
     */
    public static Bitmap renderPage(AnnotationSource annotationSource, final PageEntity page, boolean annotationVisible) {
        if (annotationSource == null || page == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (page.getPageType() == 0) {
                bitmap = Bitmap.createBitmap((int) page.getWidth(), (int) page.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
            } else {
                final String backgroundPath = page.getBackgroundPath();
                // For types 10 and 50, hasLoadableContent repeats the background check. For 20,
                // 30, 40 and 70 it also needs a vector path, and every other type passes it.
                if (TextUtils.isEmpty(backgroundPath) || !hasLoadableContent(page)) {
                    return null;
                } else {
                    bitmap = BitmapLoader.loadBitmap(
                            backgroundPath,
                            (int) page.getWidth(),
                            (int) page.getHeight(),
                            true);
                }
            }

            // The result may be a new rotated bitmap rather than the one just created.
            bitmap = drawPage(bitmap, annotationSource, page, annotationVisible);
        } catch (Throwable e) {
            Log.e(TAG, "Error when draw image.{}", e);
            return null;
        }
        return bitmap;
    }

    /**
     * The placeholder from createPageDrawable stays on screen until the thumbnail URL arrives and
     * Glide takes over.
     */
    public static void showPage(final PageEntity page, final ImageView view) {
        Drawable placeholder = createPageDrawable(page);
        loadPageImage(page, view, placeholder);
    }

    public static void loadPageImage(final PageEntity page, final ImageView view, final Drawable placeholder) {
        if (page == null || view == null) {
            return;
        }
        // The tag joins object id, page id and thumbnail, so a changed thumbnail gives a new tag
        // and forces a reload.
        final String tagValue = String.format("%s/%s/%s",
                page.getObjectId(), page.getId(), page.getThumbnail());
        String oldValue = (String) view.getTag(R.id.glide_image_view_tag);
        // A view already carrying this exact tag is left alone. Binding the same page to the same
        // view again therefore starts no fetch and keeps the current image.
        if (!TextUtils.isEmpty(oldValue) && !TextUtils.isEmpty(tagValue)
                && TextUtils.equals(oldValue, tagValue)) {
            return;
        }
        // The tag is set before the asynchronous fetch so the callback can tell whether the view
        // was rebound in the meantime.
        view.setTag(R.id.glide_image_view_tag, tagValue);
        view.setImageDrawable(placeholder);
        page.fetchThumbnail(new EntityBase.PropertyAdapter() {

            @Override
            public void onStringChanged(String property, String value) {
                // If the view now carries another page's tag, this result is dropped instead of
                // overwriting the newer page's image.
                if (view != null && TextUtils.equals(tagValue, (String) view.getTag(R.id.glide_image_view_tag))) {
                    RequestBuilder<Drawable> builder = Glide
                            .with(AppContext.getContext())
                            .load(value);
                    // Disk caching is off. The ImageKeys signature of the page keys Glide's memory
                    // cache, and the placeholder stays visible while the request runs.
                    builder = builder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE));
                    builder.apply(RequestOptions.signatureOf(ImageKeys.of(page)).centerInside().placeholder(placeholder).centerInside())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(view);
                }
            }

            @Override
            public void onProgress(String property, long current, long total) {
            }

            // Errors are ignored, so a failed fetch leaves the placeholder in place.
            @Override
            public void onError(String property, int errorCode, String message) {
            }
        });
    }

    /**
     * Only types 0, 10, 20, 30, 50 and 70 are viewable; every other code, including an unknown
     * one, is not.
     */
    public static boolean isViewable(PageEntity page) {
        if (page == null) return false;

        int pageType = page.getPageType();

        switch (pageType) {
            case 10:
            case 30:
            case 70:
            case 20:
            case 50:
            case 0:
                return true;
            default:
                return false;
        }
    }


    /**
     * Works as a deny list: the listed types are never editable, and any other type is editable
     * unless the page is a GIF. For example, type 10 gives true, a GIF of type 10 gives false, and
     * type 0 gives false.
     */
    public static boolean isEditable(PageEntity page) {
        if (page == null) return false;
        int pageType = page.getPageType();
        boolean editable;
        switch (pageType) {
            case 70:
            case 0:
            case 40:
            case 60:
            case 20:
            case 30:
            case 80:
            case 90:
                editable = false;
                break;
            default:
                editable = true;
                break;
        }
        return !page.isGif() && editable;
    }

    public static boolean allViewable(List<? extends PageEntity> pages) {
        if (pages == null || pages.size() == 0) return false;

        for (PageEntity page : pages) {
            if (!isViewable(page)) return false;
        }

        return true;
    }

    /**
     * Type 0 needs no thumbnail, but every other type needs one first. After that the listed types
     * are refused, and the rest are allowed unless the page is a GIF. So type 10 with a thumbnail
     * gives true, and the same page without one gives false.
     */
    public static boolean canAnnotate(@NonNull final PageEntity page) {
        int pageType = page.getPageType();
        if (pageType == 0) {
            return true;
        }
        if (!page.hasThumbnail()) {//如果没有
            return false;
        }

        switch (pageType) {
            case 60:
            case 20:
            case 70:
            case 30:
            case 40:
            case 90:
            case 999:
            case 1:
            case 80:
                return false;
            default:
                return !page.isGif();
        }
    }

    /**
     * Only a zero side yields null; negative sizes are passed to the drawable as given.
     */
    public static Drawable createPlaceholder(int width, int height) {
        if (width == 0 || height == 0) {
            return null;
        }
        ShapeDrawable placeholder;
        placeholder = new ShapeDrawable(new RectShape());
        placeholder.setIntrinsicWidth(width);
        placeholder.setIntrinsicHeight(height);
        // Dark mode is consulted only from API level 29 (Q); older devices always get white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && UiUtils.isDarkMode(AppContext.getContext())) {
            placeholder.getPaint().setColor(Color.BLACK);
        } else {
            placeholder.getPaint().setColor(Color.WHITE);
        }
        return placeholder;
    }

    /**
     * Sizes a blank drawable to the page's shape, fitted inside a box GridSizes.sizes[0] wide and
     * GridSizes.sizes[1] high.
     */
    public static Drawable createPageDrawable(final PageEntity page) {
        if (page == null) {
            return null;
        }
        ShapeDrawable placeholder;
        placeholder = new ShapeDrawable(new RectShape());
        placeholder.setPadding(new Rect());

        // A missing or non-positive dimension falls back to the box side, so a page without a size
        // gets the full box.
        int width = (int) page.getWidth();
        int height = (int) page.getHeight();
        if (width <= 0) {
            width = GridSizes.sizes[0];
        }
        if (height <= 0) {
            height = GridSizes.sizes[1];
        }
        if (height > 0 && width > 0) {
            int[] size = GridSizes.sizes;
            // A page smaller than the box on both sides keeps its own size. Otherwise,
            // cross-multiplying the aspect ratios decides which side meets the box. With a 200 by
            // 300 box, a 400 by 400 page compares 80000 with 120000, so width becomes 200 and
            // height 200*400/400 = 200. A 100 by 900 page compares 180000 with 30000, so height
            // becomes 300 and width 300*100/900 = 33.
            if (height < size[1] && width < size[0]) {
                placeholder.setIntrinsicWidth(width);
                placeholder.setIntrinsicHeight(height);
            } else if ((long) height * size[0] > (long) size[1] * width) {
                placeholder.setIntrinsicWidth(size[1] * width / height);
                placeholder.setIntrinsicHeight(size[1]);
            } else {
                placeholder.setIntrinsicWidth(size[0]);
                placeholder.setIntrinsicHeight(size[0] * height / width);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && UiUtils.isDarkMode(AppContext.getContext())) {
            placeholder.getPaint().setColor(Color.BLACK);
        } else {
            placeholder.getPaint().setColor(Color.WHITE);
        }
        return placeholder;
    }

    /**
     * Annotations are drawn only for renderable types (0, 10, 50) and only when requested; then a
     * page with a rotation gives a new bitmap turned by it. A null bitmap, page or source is a
     * no-op that returns the bitmap as given.
     */
    private static Bitmap drawPage(Bitmap bitmap, AnnotationSource annotationSource, PageEntity page, boolean annotationVisible) {
        if (bitmap == null) {
            return null;
        }
        if (page == null || annotationSource == null) {
            return bitmap;
        }

        // The canvas paints into the given bitmap in place, so that bitmap must be mutable.
        // Annotations therefore change the caller's bitmap even when a rotated copy is returned.
        Canvas canvas = new Canvas(bitmap);
        if (isRenderable(page) && annotationVisible) {
            final List<BinderElement> annotations = annotationSource.getAnnotations(page);
            if (annotations != null) {
                for (BinderElement annotation : annotations) {
                    drawAnnotation(canvas, annotation);
                }
            }
        }

        // Taking the remainder first means 360 or 720 skip the copy and 450 becomes 90. A negative
        // angle keeps its sign, which postRotate turns the other way.
        long rotate = page.getRotate() % 360;
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // The filtered copy takes the rotated bounds, so a 90 degree turn swaps width and
            // height.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Each annotation carries an SVG fragment. Every element parsed from it gets a FileApi whose
     * fetchUrl asks the annotation to resolve the resource path and passes on the result or error.
     * The element is then loaded and drawn onto the canvas.
     */
    private static void drawAnnotation(Canvas canvas, final BinderElement binderElement) {
        if (binderElement == null) {
            return;
        }
        try {
            // Elements are drawn in the order the parser returns them, so later ones paint over
            // earlier ones.
            for (SvgElement element : SvgParser.parse(binderElement.getSvgTag()).getElements()) {
                element.setContext(new FileApi() {
                    @Override
                    public void fetchUrl(String fileId, String resourcePath, final Callback<String> callback) {
                        binderElement.fetchResourcePath(resourcePath, new Callback<String>() {
                            @Override
                            public void onCompleted(String result) {
                                callback.onCompleted(result);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG,
                                        "fetchResourcePath: onError() called with: errorCode = {}, message = {}",
                                        errorCode, message);
                                callback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public boolean exists(String filePath) {
                        return true;
                    }

                    @Override
                    public void download(String fileId, int pageIdx, Callback<Void> callback) {

                    }

                    @Override
                    public void moveFiles(String sessionKey, String binderId, int objectType, List<String> items, List<String> target, Callback<Void> callback) {

                    }

                    @Override
                    public void copyFiles(String sessionKey, String binderId, int objectType, List<String> items, List<String> target, Callback<Void> callback) {

                    }
                });
                element.setUniqueId(binderElement.getId());
                element.load(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
                element.drawShape(canvas);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Codes without a branch, such as 40, give an empty label, as does a null page.
     */
    public static String getPageTypeLabel(final PageEntity page) {
        if (page == null) {
            return "";
        }
        int pageType = page.getPageType();
        String label = "";
        if (pageType == 60) {
            label = AppContext.getString(R.string.Web_Page);
        } else if (pageType == 0) {
            label = AppContext.getString(R.string.Whiteboard);
        } else if (pageType == 20) {
            label = AppContext.getString(R.string.Note);
        } else if (pageType == 10) {
            label = AppContext.getString(R.string.Image_File);
        } else if (pageType == 30) {
            label = AppContext.getString(R.string.Video_File);
        } else if (pageType == 50) {
            label = AppContext.getString(R.string.PDF_File);
        } else if (pageType == 70) {
            label = AppContext.getString(R.string.Clip_File);
        } else if (pageType == 90) {
            label = AppContext.getString(R.string.Location);
        }
        return label;
    }

    /**
     * Only type 90 pages give an address: the "address" entry of the JSON stored under the
     * geo_location tag. Each step that finds nothing logs and returns null.
     */
    public static String getLocationAddress(PageEntity page) {
        if (page == null || page.getPageType() != 90) return null;
        Map<String, String> tags = page.getPageTags();
        if (tags == null) {
            Log.e(TAG, "page.getPageTags() null ");
            return null;
        }
        String geo_location = tags.get("geo_location");
        if (TextUtils.isEmpty(geo_location)) {
            Log.e(TAG, "getLocation() geoLocation null ");
            return null;
        }
        Map<String, Object> map = JsonUtils.parseJsonMap(geo_location);
        if (map == null) { //not geo_location map
            Log.e(TAG, "getLocation() map null ");
            return null;
        }
        return (String) map.get("address");
    }

    /**
     * Reads geo_location from the media item's extras rather than from a page. An item without a
     * non-empty address still gets the bracketed localized Location text.
     */
    public static String getLocationDisplay(MediaProcessTask.MediaItem item, Context context) {
        String geoLocation = item.extras.get("geo_location");
        String address = null;
        Map<String, Object> map = null;
        if (geoLocation != null && (map = JsonUtils.parseJsonMap(geoLocation)) != null) {
            address = (String) map.get("address");
        }
        if (TextUtils.isEmpty(address)) {
            address = "[" + context.getString(R.string.Location) + "]";
        }
        return address;
    }

    /**
     * Objects that are neither a page nor a file give null.
     */
    public static String getDisplayName(EntityBase obj) {
        if (obj == null) return null;
        String name = null;
        if (obj instanceof PageEntity) {
            PageEntity page = (PageEntity) obj;
            BinderFile binderFile = page.getBinderFile();
            if (binderFile != null) { //Prior use file-name for page
                name = binderFile.getName();
            } else {
                name = page.getName();
            }
            // A page that has a file uses only the file's name. If that name is empty, the type
            // label is used, never the page's own name.
            if (TextUtils.isEmpty(name)) {
                name = PageHelper.getPageTypeLabel(page);
            }
        } else if (obj instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) obj;
            name = binderFile.getName();
            if (TextUtils.isEmpty(name)) {
                // getPageTypeLabel returns "" for a file with no first page.
                name = PageHelper.getPageTypeLabel(binderFile.getFirstPage());
            }
        }
        return name;
    }

    /**
     * Stops at the first page with annotations; a null source, a null list or an empty list gives
     * false.
     */
    public static boolean anyHasAnnotations(AnnotationSource annotationSource, List<? extends PageEntity> pages) {
        if (annotationSource == null || pages == null) return false;

        for (int i = 0; i < pages.size(); i++) {
            if (hasAnnotations(annotationSource, pages.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * A deny list of types that are never downloadable; types outside it, unknown ones included,
     * are downloadable. Type 20 is also refused when its original resource name ends in .eml or
     * .html. That suffix test is case-sensitive, and a null name leaves the page downloadable.
     */
    public static boolean isDownloadable(PageEntity page) {
        if (page == null) return false;

        int pageType = page.getPageType();
        boolean nonDownloadable;

        switch (pageType) {
            case 70:
            case 40:
            case 60:
            case 30:
            case 80:
            case 90:
                nonDownloadable = true;
                break;
            default:
                nonDownloadable = false;
                break;
        }

        String filename = page.getOriginalResourceName();
        if (pageType == 20) {
            if (filename != null) {
                boolean isHtmlWeb = filename.endsWith(".eml") || filename.endsWith(".html");
                if (isHtmlWeb) nonDownloadable = true;
            }
        }
        return !nonDownloadable;
    }

    /**
     * Types 10 and 50 need a background path, and types 20, 30, 40 and 70 need a vector path. All
     * other types, including 0, count as loadable without any check.
     */
    public static boolean hasLoadableContent(final PageEntity page) {
        if (page == null) return false;

        int pageType = page.getPageType();
        switch (pageType) {
            case 10:
                return !StringUtils.isEmpty(page.getBackgroundPath());
            case 50:
                return !StringUtils.isEmpty(page.getBackgroundPath());
            case 20:
            case 30:
            case 40:
            case 70:
                String vectorPath = page.getVectorPath();
                return vectorPath != null && !vectorPath.isEmpty();
            default:
                return true;
        }
    }

    /**
     * A type 20 page, or a file whose first page is type 20, counts only when the file has no
     * original resource. So a type 20 page without a file counts, and any other object gives
     * false.
     */
    public static boolean isPrivateNote(EntityBase object) {
        boolean privateNote;
        if (object instanceof PageEntity) {
            PageEntity page = (PageEntity) object;
            BinderFile binderFile = page.getBinderFile();
            final boolean isOriginalNote = binderFile != null && binderFile.hasOriginalResource();
            privateNote = page.getPageType() == 20 && !isOriginalNote;
        } else {
            if (object instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) object;
                final boolean isOriginalNote = binderFile.hasOriginalResource();
                PageEntity page = binderFile.getFirstPage();
                if (page != null) {
                    privateNote = page.getPageType() == 20 && !isOriginalNote;
                } else {
                    privateNote = false;
                }
            } else {
                privateNote = false;
            }
        }
        return privateNote;
    }

    /**
     * Decides by type 0, either on the page itself or on a file's first page. A file without
     * pages, or any other object, gives false.
     */
    public static boolean isWhiteboard(EntityBase object) {
        boolean whiteboard;
        if (object instanceof PageEntity) {
            PageEntity page = (PageEntity) object;
            BinderFile binderFile = page.getBinderFile();
            whiteboard = page.getPageType() == 0;
        } else {
            if (object instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) object;
                PageEntity page = binderFile.getFirstPage();
                if (page != null) {
                    whiteboard = page.getPageType() == 0;
                } else {
                    whiteboard = false;
                }
            } else {
                whiteboard = false;
            }
        }

        return whiteboard;
    }

    /**
     * Does nothing for pages other than type 90, or when no address can be read. Otherwise it
     * copies the address and shows a confirmation toast.
     */
    public static void copyLocation(PageEntity page) {
        if (page == null) return;

        String address = getLocationAddress(page);
        if (address == null) return;

        ClipboardUtil.copyText(AppContext.getContext(), address);

        DimenUtil.showToast(AppContext.getContext(), R.string.Copied_Successfully);
    }

    public static boolean hasLocationAddress(PageEntity page) {
        final String address = getLocationAddress(page);
        return !TextUtils.isEmpty(address);
    }

    /**
     * Reads the page count of the page's file, so the page must belong to a file; a one-page file
     * gives false.
     */
    public static boolean hasMultiplePages(@NonNull PageEntity page) {
        final BinderFile file = page.getBinderFile();
        return file.getPageCount() > 1;
    }

    /**
     * Returns fixed upper-case names that don't depend on the locale, unlike getPageTypeLabel.
     * Codes without a branch give UNKNOWN.
     */
    public static String getPageTypeName(PageEntity page) {
        if (page != null) {
            int pageType = page.getPageType();
            if (pageType == 60) {
                return "URL";
            } else if (pageType == 0) {
                return "WHITEBOARD";
            } else if (pageType == 20) {
                return "WEB";
            } else if (pageType == 10) {
                return "IMAGE";
            } else if (pageType == 30) {
                return "VIDEO";
            } else if (pageType == 50) {
                return "PDF";
            } else if (pageType == 70) {
                return "NOTE";
            } else if (pageType == 90) {
                return "GEO";
            } else if (pageType == 40) {
                return "AUDIO";
            }
        }
        return "UNKNOWN";
    }

    public static boolean hasAnnotations(AnnotationSource annotationSource, PageEntity page) {
        if (annotationSource == null || page == null) return false;

        return annotationSource.getAnnotations(page).size() > 0;
    }

    public static boolean isUrlPage(PageEntity page) {
        if (page == null) return false;
        return page.getPageType() == 60;
    }

    /**
     * Only these types get annotations painted in drawPage.
     */
    public static boolean isRenderable(PageEntity page) {
        if (page == null) return false;

        int pageType = page.getPageType();
        switch (pageType) {
            case 0:
            case 10:
            case 50:
                return true;
            default:
                return false;
        }
    }

    /**
     * A deny list like the one in isEditable, but it doesn't exclude type 0 or GIF pages. So a
     * type 0 page counts as a document page even though it isn't editable.
     */
    public static boolean isDocumentPage(PageEntity page) {
        if (page == null) return false;

        int pageType = page.getPageType();
        boolean documentFile;
        switch (pageType) {
            case 70:
            case 40:
            case 60:
            case 20:
            case 30:
            case 80:
            case 90:
                documentFile = false;
                break;
            default:
                documentFile = true;
                break;
        }
        return documentFile;
    }

    // The checks above under the names callers use.

    public static boolean isViewable3(PageEntity page) {
        return isViewable(page);
    }

    /**
     * This check and hasEditableView decide by the file's first page only; a null file, or a file
     * without pages, gives false.
     */
    public static boolean hasPositionComments(BinderFile file) {
        PageEntity page = file == null ? null : file.getFirstPage();
        return page != null && canAnnotate(page);
    }

    public static boolean hasEditableView(BinderFile file) {
        PageEntity page = file == null ? null : file.getFirstPage();
        return page != null && isEditable(page);
    }

    public static boolean hasPageAddress(PageEntity page) {
        return page != null && hasLocationAddress(page);
    }
}
