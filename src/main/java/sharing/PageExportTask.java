/*
 * Saves a list of pages to the device album in the background while a horizontal progress dialog
 * shows how many are done. onPreExecute counts the exportable pages and, if there are any, shows
 * the dialog and attaches download listeners to each page. doInBackground saves every page whose
 * content is already local and queues the rest in pendingPages, then polls every half second until
 * the download callbacks have saved and removed them all. Each saved or skipped page bumps the
 * shared completed counter, which is published to the dialog. The Boolean argument chooses whether
 * annotations are drawn into saved images.
 */
package sharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.fileinfo.AnnotationSource;
import app.util.EntityFileUtil;
import app.util.FileChooser;
import app.util.ImageRecycler;
import app.util.PageHelper;
import core.AppContext;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PageExportTask extends AsyncTask<Boolean, Integer, Void> {

    private static final String logTag = PageExportTask.class.getSimpleName();

    private final Context context;
    /**
     * Passed to PageHelper.renderPage so that a page can be drawn together with its annotations.
     */
    private AnnotationSource binder;
    private final List<PageEntity> pages;
    private ProgressDialog progressDialog;

    /**
     * Filled by processPages, emptied by removePending and polled by doInBackground; Vector's
     * methods are synchronized, so each of these single calls is atomic.
     */
    private final Vector<PageEntity> pendingPages = new Vector<>();

    /**
     * Set once in onPreExecute from countPages; it is the dialog maximum and is published again at
     * the end.
     */
    private int total;
    /**
     * Changed only through nextCompleted, so every increment is synchronized.
     */
    private int completed = 0;
    /**
     * Written in doInBackground and read in onPageComplete, which runs from download callbacks, so
     * it must be visible across threads.
     */
    private volatile boolean includedAnnotation;

    public PageExportTask(Context context, AnnotationSource binder, List<PageEntity> pages) {
        this.context = context;
        this.binder = binder;
        this.pages = pages;
    }

    /**
     * Registers download callbacks for pages of types 0, 10 and 50 (background path) and 20, 30,
     * 40 and 70 (vector path). Null pages are skipped. Runs in onPreExecute, before processPages
     * fills pendingPages.
     */
    private void registerListeners() {
        for (final PageEntity page : pages) {
            if (page == null) {
                continue;
            }

            // listen for the download of the page's content, depending on the page type
            switch (page.getPageType()) {
                case 0:
                case 10:
                case 50:
                    page.initBackgroundPath(new EntityBase.PropertyListener() {
                        @Override
                        public void onProgress(String pageId, long downloaded, long total) {
                            // Callbacks for pages not in pendingPages are dropped, so a page saved
                            // directly by processPages, or one not yet queued, is not saved a
                            // second time.
                            if (isPending(page)) {
                                onPageProgress(page, downloaded, total);
                            }
                        }

                        @Override
                        public void onError(String pageId, int errorCode, String errorMsg) {
                            // do nothing
                        }

                        @Override
                        public void onCompleted(String pageId, String filePath) {
                            // After onPageProgress has already finished this page, it is no longer
                            // pending, so this second completion is ignored.
                            if (isPending(page)) {
                                onPageComplete(page);
                            }
                        }
                    });
                    break;

                case 20:
                case 30:
                case 40:
                case 70:
                    page.initVectorPath(new EntityBase.PropertyListener() {

                        @Override
                        public void onProgress(String pageId, long downloaded, long total) {
                            if (isPending(page)) {
                                onPageProgress(page, downloaded, total);
                            }
                        }

                        @Override
                        public void onError(String pageId, int errorCode, String errorMsg) {
                            // do nothing
                        }

                        @Override
                        public void onCompleted(String pageId, String filePath) {
                            if (isPending(page)) {
                                onPageComplete(page);
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * The progress dialog's maximum. Only types 0, 10, 30, 40, 50 and 70 are counted. A null list
     * gives 0.
     */
    private int countPages() {
        // For example, pages of types 0, 20 and 70 give 2, because type 20 is not counted.
        int count = 0;
        if (pages != null) {
            for (PageEntity page : pages) {
                switch (page.getPageType()) {
                    case 0:
                    case 10:
                    case 30:
                    case 40:
                    case 50:
                    case 70:
                        count++;
                        break;
                }
            }
        }
        return count;
    }

    /**
     * Matches with equals rather than identity; null entries in the queue are skipped.
     */
    private boolean isPending(PageEntity page) {
        if (pendingPages != null && !pendingPages.isEmpty()) {
            for (PageEntity p : pendingPages) {
                if (p != null && p.equals(page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Types 10 and 50 are rendered into a bitmap, and types 30, 40 and 70 copy the downloaded
     * vector file to the album as a video. Progress is published before the page is removed, so
     * the wait loop in doInBackground cannot finish before the last count has been posted.
     */
    private void onPageComplete(PageEntity page) {
        // save the downloaded content
        switch (page.getPageType()) {
            case 10:
            case 50:
                savePageImage(page, includedAnnotation);
                break;
            case 30:
            case 40:
            case 70:
                String vectorPath = page.getVectorPath();
                if (!TextUtils.isEmpty(vectorPath)) {
                    FileChooser.saveVideoToAlbum(AppContext.getContext(), vectorPath);
                }
                break;
        }
        // update progress
        super.publishProgress(nextCompleted());
        removePending(page);
    }

    /**
     * Pre-increment returns the new count, so the first finished page publishes 1 and the last
     * publishes the number of handled pages.
     */
    private synchronized int nextCompleted() {
        return ++completed;
    }

    private void onPageSkipped(PageEntity page) {
        // update progress
        super.publishProgress(nextCompleted());
        removePending(page);
    }

    /**
     * A total of 0 reports nothing and is ignored. When downloaded equals total (for example 500
     * of 500), the page is finished here, before onCompleted arrives. A value of -1 in either
     * argument counts the page as skipped: it advances the progress without saving anything.
     */
    private void onPageProgress(PageEntity page, long downloaded, long total) {
        if (total == 0) return;
        if (downloaded == total) {
            onPageComplete(page);
        }
        if (downloaded == -1 || total == -1) {
            // skipped
            onPageSkipped(page);
        }
    }

    /**
     * Pages of type 0 are always saved at once. Types 10, 50, 30, 40 and 70 are saved at once when
     * their path is known and are queued otherwise. Any other type is neither saved nor queued.
     */
    private void processPages(boolean includedAnnotation) {
        if (pages == null || pages.isEmpty()) {
            Log.e(logTag, "process(), no pages");
            return;
        }
        for (PageEntity page : pages) {
            final int pageType = page.getPageType();
            switch (pageType) {
                case 0:
                    // save page image
                    savePageImage(page, includedAnnotation);
                    // update progress
                    super.publishProgress(nextCompleted());
                    break;

                case 10:
                case 50:
                    // we need to download its image first
                    String backgroundPath = page.getBackgroundPath();
                    // An empty background path means the image has not been downloaded yet, so the
                    // page waits for the listener registered in onPreExecute.
                    if (!TextUtils.isEmpty(backgroundPath)) {
                        // save page image
                        savePageImage(page, includedAnnotation);
                        // update progress
                        super.publishProgress(nextCompleted());
                    } else {
                        Log.i(logTag, "process(), type = " + pageType + ", downloading...");
                        pendingPages.add(page);
                    }
                    break;

                case 30:
                case 40:
                case 70:
                    String vectorPath = page.getVectorPath();
                    if (!TextUtils.isEmpty(vectorPath)) {
                        FileChooser.saveVideoToAlbum(AppContext.getContext(), vectorPath);
                        // update progress
                        super.publishProgress(nextCompleted());
                    } else {
                        Log.i(logTag, "process(), type = " + pageType + ", downloading...");
                        pendingPages.add(page);
                    }
                    break;
            }
        }
    }

    /**
     * Removes only the first matching entry. It goes through the iterator so the Vector can be
     * changed during the walk.
     */
    private void removePending(PageEntity page) {
        if (pendingPages != null) {
            Iterator<PageEntity> it = pendingPages.iterator();
            while (it.hasNext()) {
                PageEntity p = it.next();
                if (p != null && p.equals(page)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Produces a name such as IMG_<display name>_<current millis>, so repeated saves of the same
     * page get different names. It returns false, and saves nothing, when rendering yields no
     * bitmap.
     */
    private boolean savePageImage(PageEntity page, boolean includedAnnotation) {
        String fileName = String.format("IMG_%s_%s", EntityFileUtil.getDisplayName(page), System.currentTimeMillis());
        Bitmap bitmap = PageHelper.renderPage(binder, page, includedAnnotation);
        if (bitmap == null) {
            return false;
        }
        saveBitmap(bitmap, fileName);
        return true;
    }

    /**
     * The bitmap is recycled after saving, so callers must not use it afterwards; a recycled
     * bitmap or an empty name is silently skipped.
     */
    private void saveBitmap(Bitmap bitmap, String name) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(name)) {
            return;
        }
        FileChooser.saveImageToAlbum(AppContext.getContext(), bitmap, name);
        ImageRecycler.recycleBitmap(bitmap);
    }

    private void showProgressDialog(int max) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(AppContext.getString(R.string.Saving));
        progressDialog.setMax(max);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Without an argument no page is processed, but onPostExecute still runs and shows the
        // success toast.
        if (params == null || params.length == 0) {
            return null;
        }

        this.includedAnnotation = params[0];
        // process pages
        processPages(includedAnnotation);

        // wait until the pending is empty
        try {
            // Busy-waits in half-second steps until the callbacks have drained the queue; an
            // interrupt ends the wait early.
            while (!pendingPages.isEmpty()) {
                // sleep
                Thread.sleep(500L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "doInBackground(), exit");
        // Publishing total fills the bar even when fewer pages were counted as completed, for
        // example when a page was neither saved nor queued.
        super.publishProgress(total);
        return null;
    }

    @Override
    protected void onPostExecute(Void arg) {
        Log.i(logTag, "onPostExecute()");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The success toast is shown whether or not any page was actually saved.
        DimenUtil.showToast(context, R.string.Saved_successfully);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values == null || values.length <= 0) return;
        int progress = values[0];
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    protected void onPreExecute() {
        Log.i(logTag, "onPreExecute()");
        // A total of 0 means no dialog and no listeners are set up, yet doInBackground still runs.
        total = countPages();
        Log.d(logTag, "onPreExecute(), total processing: " + total);
        if (total > 0) {
            showProgressDialog(total);
            registerListeners();
        }
    }
}
