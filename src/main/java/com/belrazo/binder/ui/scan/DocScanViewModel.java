/*
 * Collects photographed document pages as PNG files in a scan directory and assembles them into a
 * PDF. Adding, cropping and live preview scanning become messages handled one at a time on a
 * dedicated worker thread, and their results and listener calls are posted back through a handler
 * bound to the constructing thread, where the page list is appended. The preview scanner converts
 * each camera frame from YUV to RGB with RenderScript, lets SmartCropper find a document
 * quadrangle, grades it, and saves a page by itself once a valid border has been seen on
 * consecutive frames for 1.5 seconds. The PDF is built synchronously from the listed pages in
 * order, and clearing the view model deletes the page files and stops the worker.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.ViewModel;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.pqpo.smartcropperlib.SmartCropper;

import core.AppContext;

/**
 * Worker thread, RenderScript context and page files all live as long as this view model: they are
 * set up in the constructor and torn down in onCleared.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DocScanViewModel extends ViewModel {
    private static final String TAG = "DocScanViewModel";

    /**
     * calculateScale compares the longer side of a frame with MEAN_WIDTH and the shorter side with
     * MEAN_HEIGHT, so these two values cap the size of every stored page.
     */
    private static final int MEAN_WIDTH = 1080;
    private static final int MEAN_HEIGHT = 1440;
    private static final int MAX_DENSITY = 280;
    private static final int QUALITY = 80;

    /**
     * Subdirectory of the app's external files path holding page PNGs and the finished PDF; its
     * plain files are deleted whenever a view model is created.
     */
    private static final String SCAN_DIR = "scan";

    interface Listener {
        /**
         * 扫描页面界面被取消了
         */
        void onCanceled();

        /**
         * PDF文件已制作完毕
         *
         * @param path PDF文件路径
         */
        void onFileCreated(String path);
    }

    /**
     * Page list notifications carrying absolute paths; add and crop events arrive through
     * mMainHandler, delete events on whatever thread calls removePage.
     */
    interface EventListener {
        void onPageAdded(String path);

        void onPageDeleted(String path);

        void onPageCropped(String path);
    }

    /**
     * onSuccess is always invoked through mMainHandler, after mPages has been updated for an added
     * page.
     */
    interface Callback {
        /**
         * 添加或者裁切页面完毕
         *
         * @param success true when saving page in file succeeded.
         */
        void onSuccess(boolean success);
    }

    /**
     * Both methods are posted to mMainHandler; for a frame that triggers auto save,
     * onAutoTakePicture is queued after that frame's onScanned, so it always arrives second.
     */
    interface ScanCallback {
        /**
         * 预览扫描页面完毕
         *
         * @param scanState   0 when no valid crop points found, 2 for cropped doc area is not large
         *                    enough, 3 for improper perspective, 4 for a valid border.
         * @param cropPoints  crop area points in view's coordinate system, or null when none
         *                    were found.
         * @param autoSaved   true for doc scan area should be saved as a page.
         */
        void onScanned(int scanState, Point[] cropPoints, boolean autoSaved);

        /**
         * 在预览扫描页面成功自动添加完页面后回调
         *
         * @param success true when the page was saved in a file.
         */
        void onAutoTakePicture(boolean success);
    }

    private Listener mListener;
    private EventListener mEventListener;

    /**
     * Bound to the worker looper, so add, crop and scan messages run strictly one after another
     * and the scanner's RenderScript state and timestamp are only touched on that thread.
     */
    private Handler mWorkerHandler;
    /**
     * Unwraps msg.obj into the matching info object; returning false for an unknown code hands the
     * message on to the Handler's own handleMessage.
     */
    private final Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    initDir();
                    return true;
                case MSG_ADD_PAGE:
                    AddPageInfo apInfo = (AddPageInfo) msg.obj;
                    addPageImpl(apInfo.data, apInfo.callback);
                    return true;
                case MSG_CROP_PAGE:
                    CropPageInfo cpInfo = (CropPageInfo) msg.obj;
                    cropPageImpl(cpInfo.srcBitmap, cpInfo.cropPoints, cpInfo.file, cpInfo.callback);
                    return true;
                case MSG_SCAN_PREVIEW:
                    ScanPreviewInfo spInfo = (ScanPreviewInfo) msg.obj;
                    mPreviewScanner.scan(spInfo.data, spInfo.imageSize, spInfo.viewSize,
                            spInfo.displayOrientation, spInfo.callback);
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * Bound to the looper of the thread that constructs the view model; every worker result is
     * delivered here, and this is where pages are appended to mPages.
     */
    private final Handler mMainHandler = new Handler();

    // page file paths
    private final List<String> mPages = new ArrayList<>();

    /**
     * Fixed at construction; page files, their temporary crop files and the PDF are all written
     * into it.
     */
    private final File mDir;

    // file name of created PDF
    private String mFileName;

    /**
     * Created with the view model, so the RenderScript context exists from construction until
     * onCleared releases it on the worker.
     */
    private final
    PreviewScanner mPreviewScanner = new PreviewScanner();

    /**
     * Only stored and returned here; nothing in this class interprets the value.
     */
    private int mFlashMode = 3;

    /**
     * Worker message codes; each except MSG_INIT carries its info object in msg.obj.
     */
    private static final int MSG_INIT = 0x1109;
    private static final int MSG_ADD_PAGE = 0x1110;
    private static final int MSG_CROP_PAGE = 0x1111;
    private static final int MSG_SCAN_PREVIEW = 0x1116;
    private static final String WORKER_NAME = "DocScanWorkerThread";

    /**
     * Only stored and returned here; the scanner itself does not read it.
     */
    private boolean mAutoScan = true;

    public DocScanViewModel() {
        super();

        // The scan directory is fixed at construction, so every page file and PDF lands in the
        // same place.
        mDir = new File(new File(AppContext.getExternalFilesPath()), SCAN_DIR);

        // getLooper blocks until the started thread has prepared its looper, so the handler below
        // always gets a live looper.
        HandlerThread worker = new HandlerThread(WORKER_NAME);
        worker.start();
        mWorkerHandler = new Handler(worker.getLooper(), mWorkerCallback);
        // MSG_INIT is queued first, so the directory is cleared again on the worker ahead of any
        // page or scan message.
        mWorkerHandler.obtainMessage(MSG_INIT).sendToTarget();
        // Running initDir synchronously as well means the directory is emptied or created before
        // the constructor returns.
        initDir();
    }

    /**
     * Takes encoded image bytes that BitmapFactory can decode, returns at once, and reports
     * through callback on the main thread.
     */
    void addPage(byte[] data, Callback callback) {
        AddPageInfo pageInfo = new AddPageInfo();
        pageInfo.data = data;
        pageInfo.callback = callback;
        mWorkerHandler.obtainMessage(MSG_ADD_PAGE, pageInfo).sendToTarget();
    }

    void cancel() {
        if (mListener != null) {
            mListener.onCanceled();
        }
    }

    /**
     * Runs on the caller's thread and decodes pages in mPages order; a page that fails to decode
     * is skipped and does not use up a page number.
     */
    void createPdf() {
        PdfDocument pdfDoc = new PdfDocument();

        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        // 160 dpi is Android's baseline density; on a 480 dpi screen factor is 1/3, so a 810x1080
        // page becomes a 270x360 PDF page and the same matrix shrinks the bitmap to fill it
        // exactly.
        float factor = 160f / AppContext.getApplicationContext().
                getResources().getDisplayMetrics().densityDpi;
        Matrix matrix = new Matrix();
        matrix.setScale(factor, factor);

        int page = 1;
        for (String path : mPages) {
            Bitmap pageBmp = BitmapFactory.decodeFile(path);
            if (pageBmp == null) {
                Log.w(TAG, "decode page({}) failed!", path);
                continue;
            }

            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                    (int) (pageBmp.getWidth() * factor), (int) (pageBmp.getHeight() * factor), page++)
                    .create();
            PdfDocument.Page pdfPage = pdfDoc.startPage(info);

            pdfPage.getCanvas().drawBitmap(pageBmp, matrix, paint);

            pdfDoc.finishPage(pdfPage);
        }

        // Written next to the page PNGs, named from mFileName as set by getFileName or
        // updateFileName.
        File file = new File(mDir, mFileName + ".pdf");
        try {
            // The inner try closes the stream before the listener hears of the file; a failure in
            // opening or writing lands in the catch and no listener call is made.
            try (OutputStream os = new FileOutputStream(file)) {
                pdfDoc.writeTo(os);
            }

            Log.d(TAG, "PDF document created at " + file.getAbsolutePath());

            if (mListener != null) {
                mListener.onFileCreated(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "create PDF document failed!", e);
        } finally {
            // Closing in finally frees the document's native resources even when writing failed.
            pdfDoc.close();
        }
    }

    /**
     * path names an existing page file, which is replaced in place; cropPoints are in the
     * coordinate system of bitmap.
     */
    void cropPage(Bitmap bitmap, Point[] cropPoints, String path, Callback callback) {
        CropPageInfo cropInfo = new CropPageInfo();
        cropInfo.srcBitmap = bitmap;
        cropInfo.cropPoints = cropPoints;
        cropInfo.file = new File(path);
        cropInfo.callback = callback;
        mWorkerHandler.obtainMessage(MSG_CROP_PAGE, cropInfo).sendToTarget();
    }

    /**
     * Builds a default name once from a localized label plus the current date and time and keeps
     * it, so later calls return the same name; an empty name counts as unset and gets rebuilt.
     */
    String getFileName() {
        if (TextUtils.isEmpty(mFileName)) {
            Context context = AppContext.getAppManager().getContext();
            int dateTimeFlags = UiUtils.getDateTimeFlags(context) | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
            mFileName = context.getString(R.string.Doc_scan) + " " + DateUtils.formatDateTime(context,
                    System.currentTimeMillis(), dateTimeFlags);
        }
        return mFileName;
    }

    /**
     * Pending worker messages are dropped and the RenderScript resources are released on the
     * worker thread before its looper quits. Every page file is deleted.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        // Pending messages are dropped first so no add, crop or scan can run against the released
        // scanner.
        mWorkerHandler.removeCallbacksAndMessages(null);
        // Release is posted rather than called directly so it waits until any message the worker
        // is running has finished using the RenderScript objects.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                mPreviewScanner.release();
            }
        });
        // quitSafely still lets the already queued release runnable run before the looper stops.
        mWorkerHandler.getLooper().quitSafely();

        removePages();
    }

    /**
     * The list entry and delete event happen only when path was listed, while the file is deleted
     * whenever it exists; File.delete normally signals failure by returning false, and the catch
     * handles what it throws.
     */
    void removePage(String path) {
        if (mPages.remove(path) && mEventListener != null) {
            mEventListener.onPageDeleted(path);
        }

        File file = new File(path);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                Log.w(TAG, "removePage, delete file({}) failed!", path);
            }
        }
    }

    /**
     * data is a camera preview frame in the YUV layout the RenderScript intrinsic accepts, with
     * imageSize giving its dimensions; frames are queued and scanned in arrival order without
     * being dropped.
     */
    void scanPreview(byte[] data, Size imageSize, Size viewSize, int displayOrientation, @NonNull ScanCallback callback) {
        ScanPreviewInfo spInfo = new ScanPreviewInfo();
        spInfo.data = data;
        spInfo.imageSize = imageSize;
        spInfo.viewSize = viewSize;
        spInfo.displayOrientation = displayOrientation;
        spInfo.callback = callback;
        mWorkerHandler.obtainMessage(MSG_SCAN_PREVIEW, spInfo).sendToTarget();
    }

    /**
     * Runs on the worker: decode, shrink and rotate to portrait with processBitmap, then store as
     * PNG.
     */
    private void addPageImpl(byte[] data, Callback callback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        final File file = writePage2File(processBitmap(src));

        // The result is posted so mPages only grows on the handler's thread; the callback runs
        // before onPageAdded.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean succ = file != null;
                if (succ) {
                    mPages.add(file.getAbsolutePath());
                }
                callback.onSuccess(succ);
                if (succ && mEventListener != null) {
                    mEventListener.onPageAdded(file.getAbsolutePath());
                }
            }
        });
    }

    private static int calculateQuality(int width, int height, int density) {
        float ratio = Math.min(1f, Math.min(MEAN_WIDTH * 1f / (width * density), MEAN_HEIGHT * 1f / (height * density)));
        return (int) (ratio * 100f);
    }

    /**
     * Returns the factor by which the frame is too large, never below 1; for 4000x3000,
     * max(4000/1080, 3000/1440) = max(3.70, 2.08) = 3.70.
     */
    private static float calculateScale(int width, int height) {
        float widthRatio = width * 1f / MEAN_WIDTH;
        float heightRatio = height * 1f / MEAN_HEIGHT;
        return Math.max(1f, Math.max(heightRatio, widthRatio));
    }

    /**
     * Millisecond timestamps make page names sort in creation order.
     */
    @NonNull
    private static String generateName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
    }

    int getFlashMode() {
        return mFlashMode;
    }

    List<String> getPages() {
        return mPages;
    }

    /**
     * Removes only plain files directly inside the directory, leaving subdirectories, or creates
     * the directory when missing; errors are logged, not thrown.
     */
    private void initDir() {
        try {
            if (mDir.exists()) {
                File[] files = mDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return !file.isDirectory();
                    }
                });
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            } else {
                mDir.mkdirs();
            }
        } catch (Exception e) {
            Log.w(TAG, "Initialize scan directory error caught!", e);
        }
    }

    boolean isAutoScan() {
        return mAutoScan;
    }

    /**
     * Returns null when the directory neither exists nor can be created, which writePage2File
     * treats as a failed save.
     */
    @Nullable
    private File nextFile() {
        boolean ok = mDir.exists();
        if (!ok) {
            ok = mDir.mkdirs();
        }

        return ok ? new File(mDir, generateName() + ".png") : null;
    }

    /**
     * For a 4000x3000 frame the scale is 1/3.70, giving about 1080x810, which is then turned 90
     * degrees to 810x1080; an 800x600 frame keeps its size and is only rotated.
     */
    private static Bitmap processBitmap(Bitmap src) {
        // scale down to mean size if needed, and rotate to portrait orientation
        Size originSize;
        if (src.getWidth() > src.getHeight()) {
            originSize = new Size(src.getWidth(), src.getHeight());
        } else {
            originSize = new Size(src.getHeight(), src.getWidth());
        }
        float scale = calculateScale(originSize.getWidth(), originSize.getHeight());
        // calculateScale never returns less than 1, so this factor is at most 1 and bitmaps are
        // never enlarged.
        scale = Math.min(1f / scale, 1f);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        // Rotation happens after scaling, so it works on the smaller bitmap; portrait frames are
        // left unrotated.
        if (scaled.getWidth() > scaled.getHeight()) {
            matrix = new Matrix();
            matrix.setRotate(90);
            scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, false);
        }

        return scaled;
    }

    /**
     * Deletes every listed page file and empties the list without sending delete events.
     */
    private void removePages() {
        for (String path : mPages) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    Log.w(TAG, "removePage, delete file({}) failed!", path);
                }
            }
        }
        mPages.clear();
    }

    /**
     * The page is rewritten under the same path, so the page list needs no change. If the old file
     * cannot be deleted, the new content is discarded and the callback gets false.
     */
    private void cropPageImpl(Bitmap bitmap, Point[] cropPoints, final File file, final Callback callback) {
        // Stays false on any exception, so the callback then reports failure.
        boolean succ = false;
        try {
            // Returns the image inside the four points, warped to a rectangle, replacing the local
            // reference to the source.
            bitmap = SmartCropper.crop(bitmap, cropPoints);
            // The new content replaces the old file only after it was written completely.
            File tmp = new File(file.getPath() + ".tmp");
            boolean ok;
            try (OutputStream os = new FileOutputStream(tmp)) {
                ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                if (ok) {
                    os.flush();
                }
            }
            // Short-circuiting keeps the old file untouched if compression failed; the old file is
            // deleted only right before the rename, and a leftover temporary file is removed
            // otherwise.
            if (ok && file.delete() && tmp.renameTo(file)) {
                succ = true;
            } else {
                tmp.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "crop page failed!", e);
        }
        // A final copy is needed for the anonymous Runnable to capture the result.
        final boolean succ2 = succ;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(succ2);
                if (succ2 && mEventListener != null) {
                    mEventListener.onPageCropped(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Returns null when no file could be created, compression failed or writing threw an
     * exception.
     */
    private File writePage2File(Bitmap bitmap) {
        // A fresh timestamped file is used for every page, so pages never overwrite each other.
        File file = nextFile(); // add page
        if (file != null) {
            try {
                boolean succ;
                try (OutputStream os = new FileOutputStream(file)) {
                    succ = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    if (succ) {
                        os.flush();
                    }
                }
                if (succ) {
                    Log.d(TAG, "new page write to " + file.getAbsolutePath());
                } else {
                    // A partly written file is deleted so no broken page stays in the directory.
                    file.delete();
                    file = null;
                    Log.w(TAG, "compress new page failed!");
                }
            } catch (Exception e) {
                file = null;
                Log.w(TAG, "write new page to file failed!", e);
            }
        } else {
            Log.w(TAG, "create file for new page failed!");
        }
        return file;
    }

    void setAutoScan(boolean auto) {
        mAutoScan = auto;
    }

    void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    void setFlashMode(int flashMode) {
        mFlashMode = flashMode;
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets the name used by createPdf; an empty value makes getFileName build a fresh default.
     */
    void updateFileName(String name) {
        mFileName = name;
    }

    // preview scan result
    static final int SCAN_STATE_VALID_BORDER = 4;
    static final int SCAN_STATE_INVALID_BORDER = 0;
    static final int SCAN_STATE_SMALL_BORDER = 2;
    static final int SCAN_STATE_IMPROPER_PERSPECTIVE = 3;

    // be used to determine if four crop points scanned near the border
    private static final int MIN_CROP_POINTS_DISTANCE = 8;

    /**
     * Worker message payloads: fields are filled on the calling thread before the message is sent
     * and only read on the worker.
     */
    private static class AddPageInfo {
        byte[] data;
        Callback callback;
    }

    private static class CropPageInfo {
        Bitmap srcBitmap;
        File file;
        Callback callback;
        Point[] cropPoints;
    }

    private static class ScanPreviewInfo {
        byte[] data;
        Size imageSize;
        Size viewSize;
        int displayOrientation;
        ScanCallback callback;
    }

    /**
     * Non-static so it can reach mMainHandler, mPages and writePage2File; between frames it keeps
     * the RenderScript allocations sized for the last frame and the start of the current
     * valid-border streak.
     */
    private class PreviewScanner {
        private RenderScript rs = RenderScript.create(AppContext.getApplicationContext());
        private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        private Allocation inAllocation;
        private Allocation outAllocation;
        /**
         * Byte length of the frame the allocations were built for; 0 means none have been built
         * yet.
         */
        private int mPreviousFrameSize = 0;

        private int scanState = SCAN_STATE_INVALID_BORDER;
        /**
         * Long.MAX_VALUE means no valid-border streak is running; every rejected frame resets it.
         */
        private long timestamp = Long.MAX_VALUE; // timestamp for the first moment to scan valid chip

        /**
         * Allocations and the intrinsic are destroyed before the RenderScript context that owns
         * them.
         */
        private void release() {
            if (inAllocation != null) {
                inAllocation.destroy();
            }
            if (outAllocation != null) {
                outAllocation.destroy();
            }
            yuvToRgbIntrinsic.destroy();
            rs.destroy();
        }

        // cross product of vectors (p0,p1) and (p1,p2)
        private int crossProduct(Point p0, Point p1, Point p2) {
            // In screen coordinates with y pointing down, a positive result is a clockwise turn:
            // (0,0), (10,0), (10,10) gives 10*10 - 0*0 = 100.
            return (p1.x - p0.x) * (p2.y - p1.y) - (p1.y - p0.y) * (p2.x - p1.x);
        }

        private Bitmap data2Bitmap(byte[] data, Size imageSize) {

            // New allocations are made only when the frame byte length changes, so frames of a
            // steady preview size reuse them.
            if (mPreviousFrameSize != data.length) {
                Type.Builder builder = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
                inAllocation = Allocation.createTyped(rs, builder.create(), Allocation.USAGE_SCRIPT);
                builder = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(imageSize.getWidth()).setY(imageSize.getHeight());
                outAllocation = Allocation.createTyped(rs, builder.create(), Allocation.USAGE_SCRIPT);
                mPreviousFrameSize = data.length;
            }

            // A new bitmap is made per frame, since processBitmap and SmartCropper work on it
            // after this call.
            Bitmap bm = Bitmap.createBitmap(imageSize.getWidth(), imageSize.getHeight(),
                    Bitmap.Config.ARGB_8888);
            try {
                inAllocation.copyFrom(data);
                yuvToRgbIntrinsic.setInput(inAllocation);
                yuvToRgbIntrinsic.forEach(outAllocation);
                outAllocation.copyTo(bm);

                // Running processBitmap gives the scanned bitmap the same size cap and portrait
                // orientation as stored pages, so crop points found on it fit the saved page.
                return processBitmap(bm);
            } catch (RSIllegalArgumentException e) {
                Log.e(TAG, "PreviewScanner.data2Bitmap failed!", e);
            }
            return null;
        }

        private double distance(Point p0, Point p1) {
            return Math.sqrt(Math.pow(p0.x - p1.x, 2) + Math.pow(p0.y - p1.y, 2));
        }

        // return false if the quadrangle formed by the points in |points| is concave
        private boolean isConvex(Point[] points) {
            // A zero cross product, three collinear points, counts as anticlockwise.
            boolean isClockwise = false;
            boolean isAntiClockwise = false;
            for (int i = 0; i < points.length; i++) {
                int cp = crossProduct(points[i], points[(1 + i) % points.length],
                        points[(2 + i) % points.length]);
                // A convex quadrangle turns the same way at all four corners, so exactly one of
                // the two flags ends up set.
                if (cp > 0) {
                    isClockwise = true;
                } else {
                    isAntiClockwise = true;
                }
            }
            // concave when there are both clockwise and counterclockwise triples
            return isClockwise != isAntiClockwise;
        }

        /**
         * Measures the diagonals from point 0 to 2 and from 1 to 3; the area is large enough when
         * either reaches 70 percent of the view diagonal, for a 1080x1920 view about 0.7 * 2203 =
         * 1542 pixels.
         */
        private boolean isSmallArea(Point[] points, Size viewSize) {
            final double d01 = distance(points[0], points[2]);
            final double d13 = distance(points[1], points[3]);
            final double MIN = 0.7 * Math.sqrt(Math.pow(viewSize.getWidth(), 2) + Math.pow(viewSize.getHeight(), 2));
            if (d01 >= MIN || d13 >= MIN) {
                return false;
            } else {
                Log.d(TAG, "PreviewScanner.isSmallArea: d01={}, d13={}, MIN={}", d01, d13, MIN);
                return true;
            }
        }

        /**
         * Both diagonals of a parallelogram meet at their midpoints; the more skewed the
         * quadrangle, the farther apart these midpoints lie, and more than 10 percent of the
         * width, 108 pixels for width 1080, is flagged.
         */
        private boolean isImproperPerspective(Point[] points, Size size) {
            Point p0 = new Point((points[0].x + points[2].x) / 2, (points[0].y + points[2].y) / 2);
            Point p1 = new Point((points[1].x + points[3].x) / 2, (points[1].y + points[3].y) / 2);
            final double dist = distance(p0, p1);
            if (dist > size.getWidth() * 0.1f) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Expects four points in the scanned bitmap's coordinate system; checks are done in order
         * and the first failing one rejects the frame.
         */
        private boolean isValidCropPoints(Point[] points, Size size) {
            // null point found
            for (Point p : points) {
                if (null == p) {
                    Log.d(TAG, "PreviewScanner.isValidCropPoints: null point found!");
                    return false;
                }
            }

            // crop area near the border
            Point[] origPoints = new Point[]{new Point(0, 0), new Point(size.getWidth(), 0),
                    new Point(size.getWidth(), size.getHeight()), new Point(0, size.getHeight())};
            int nCount = 0;
            for (Point p : points) {
                // Starting at the height caps the distance, which only matters for comparing
                // against MIN_CROP_POINTS_DISTANCE.
                double minDistance = size.getHeight();
                for (int i = 0; i < 4; ++i) {
                    minDistance = Math.min(minDistance, distance(p, origPoints[i]));
                }

                // too close to a corner of the image
                if (minDistance < MIN_CROP_POINTS_DISTANCE) {
                    ++nCount;
                }
            }
            // Rejection needs all four points within 8 pixels of a corner, so a quadrangle that is
            // just the whole bitmap frame is refused while one point near a corner is allowed.
            if (4 == nCount) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: four crop points are near the border!");
                return false;
            }

            // crop area near each other
            for (int i = 0; i < 4; ++i) {
                for (int j = i + 1; j < 4; ++j) {
                    // too close
                    if (distance(points[i], points[j]) < MIN_CROP_POINTS_DISTANCE) {
                        Log.d(TAG, "PreviewScanner.isValidCropPoints: too near crop points found!");
                        return false;
                    }
                }
            }

            // concave area
            if (!isConvex(points)) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: concave quadrangle scanned!");
                return false;
            }

            return true;
        }

        /**
         * Uses the larger of the two ratios, scaling without any offset; scanned 810x1080 into a
         * 1080x1920 view gives max(1.333, 1.778) = 1.778.
         */
        private Point[] getViewPoints(Point[] cropPoints, Size scannedSize, Size viewSize) {
            float s = Math.max(viewSize.getWidth() * 1f / scannedSize.getWidth(), viewSize.getHeight() * 1f / scannedSize.getHeight());
            Point[] viewPoints = new Point[cropPoints.length];
            for (int i = 0; i < cropPoints.length; ++i) {
                viewPoints[i] = new Point((int) (cropPoints[i].x * s), (int) (cropPoints[i].y * s));
            }

            return viewPoints;
        }

        /**
         * Per frame: convert, find points, grade them, report, and save a page when a valid border
         * has held long enough.
         */
        private void scan(byte[] data, Size imageSize, Size viewSize, int displayOrientation, @NonNull ScanCallback callback) {
            Point[] cropPoints = null;
            Point[] viewCropPoints = null;
            int scanState;
            boolean takePicture = false;

            Bitmap bitmap = data2Bitmap(data, imageSize);
            if (null == bitmap) {
                // A failed conversion also breaks the valid-border streak.
                timestamp = Long.MAX_VALUE;
                Log.w(TAG, "PreviewScanner.scan: create bitmap failed!");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanned(SCAN_STATE_INVALID_BORDER, null, false);
                    }
                });
                return;
            }

            Size scannedSize = new Size(bitmap.getWidth(), bitmap.getHeight());
            // Points are found on the processed bitmap, so the checks and any later crop use its
            // coordinates.
            cropPoints = SmartCropper.scan(bitmap);
            if (isValidCropPoints(cropPoints, scannedSize)) {
                viewCropPoints = getViewPoints(cropPoints, scannedSize, viewSize);
                Log.d(TAG, "Crop:{}, view:{}", Arrays.toString(cropPoints), Arrays.toString(viewCropPoints));
                // Size and perspective are judged in view coordinates, against the view size.
                if (isSmallArea(viewCropPoints, viewSize)) {
                    Log.d(TAG, "PreviewScanner.scan: doc is not large enough!");
                    scanState = SCAN_STATE_SMALL_BORDER;
                    timestamp = Long.MAX_VALUE;
                } else if (isImproperPerspective(viewCropPoints, viewSize)) {
                    Log.d(TAG, "PreviewScanner.scan: improper perspective!");
                    scanState = SCAN_STATE_IMPROPER_PERSPECTIVE;
                    timestamp = Long.MAX_VALUE;
                } else {
                    scanState = SCAN_STATE_VALID_BORDER;
                    long cur = SystemClock.elapsedRealtime();
                    if (timestamp == Long.MAX_VALUE) { // first valid result since the last reset
                        timestamp = cur;
                    } else if (cur - timestamp >= 1500L) { // valid border held for 1.5 seconds
                        takePicture = true;
                    }
                }
            } else {
                timestamp = Long.MAX_VALUE;
                Log.d(TAG, "PreviewScanner.scan: invalid crop points({}) scanned!", Arrays.toString(cropPoints));
                scanState = SCAN_STATE_INVALID_BORDER;
            }

            final int scanStateFinal = scanState;
            final Point[] viewCropPointsFinal = viewCropPoints;
            final boolean takePictureFinal = takePicture;
            // The state is posted before any save starts, so the UI sees the frame result without
            // waiting for PNG writing.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanned(scanStateFinal, viewCropPointsFinal, takePictureFinal);
                }
            });

            if (takePicture) {
                // Crops with the bitmap coordinates, not the view points, so the stored page keeps
                // full resolution.
                Bitmap doc = SmartCropper.crop(bitmap, cropPoints);
                final File file = writePage2File(doc); // add page
                // Resetting means the next automatic page needs a fresh 1.5 second streak.
                timestamp = Long.MAX_VALUE;
                // The page is appended on the handler's thread, the same as in addPageImpl, and
                // the callback is told whether the file was written.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            mPages.add(file.getAbsolutePath());
                            if (mEventListener != null) {
                                mEventListener.onPageAdded(file.getAbsolutePath());
                            }
                        }

                        callback.onAutoTakePicture(file != null);
                    }
                });
            }
        }
    }
}
