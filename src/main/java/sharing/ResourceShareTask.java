/*
 * Copies one resource's content into the app cache directory on a background thread, then offers
 * the copy to other apps through an ACTION_SEND chooser. If onPreExecute finds the content is not
 * local, or PDF conversion is requested, it puts the resource in pendingResources, shows a 0–100
 * progress dialog and starts a download. The download listener reports progress and removes the
 * entry on completion or error. doInBackground tries the copy at once; if that fails it polls
 * every 500 ms until pendingResources is empty and tries again. onPostExecute closes the dialog,
 * notifies the callback and shares the file with the MIME type stored during the copy.
 */
package sharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.util.FilePathUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import core.AppContext;

/**
 * Takes no parameters, publishes whole percentages as Integer, and yields the copied File, or null
 * when nothing could be copied.
 */
public class ResourceShareTask extends AsyncTask<Void, Integer, File> {
    private static final String TAG = ResourceShareTask.class.getSimpleName();

    private final Context context;
    private final ResourceEntity resource;
    private final boolean convertToPdf;
    private DownloadCallback listener;
    private ProgressDialog progressDialog;

    /**
     * Path delivered by the download listener on completion. It is read only in PDF mode, where it
     * replaces the resource's content path as the copy source.
     */
    private String localPath;
    /**
     * Written in saveResource2 on the background thread and read in onPostExecute. It stays null
     * if the copy stops before the type is resolved.
     */
    private String mimeType;
    /**
     * When non-empty, replaces the resource name as the cache file name. It must be set before
     * execute to take effect.
     */
    private String customFileName;

    /**
     * Holds the resource while its download is outstanding. Vector methods are synchronized, so
     * the listener callbacks and the polling loop in doInBackground can share it.
     */
    private final Vector<ResourceEntity> pendingResources = new Vector();

    public ResourceShareTask(Context context, ResourceEntity resource, boolean convertToPdf, DownloadCallback listener) {
        this.context = context;
        this.resource = resource;
        this.convertToPdf = convertToPdf;
        this.listener = listener;
    }

    /**
     * Each callback acts only while the resource is still pending, so callbacks that arrive after
     * completion or an error are ignored. PDF mode asks the entity for the annotated version;
     * otherwise it asks for the plain content path.
     */
    private void startDownload() {
        EntityBase.PropertyListener downloadListener = new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String key, String value) {
                if (resource != null && pendingResources.contains(resource)) {
                    // Publishes 100 and clears the pending entry, which releases the wait in
                    // doInBackground. The delivered value becomes localPath.
                    completePending(resource);
                    localPath = value;
                }
            }

            @Override
            public void onProgress(String key, long transferredBytes, long totalBytes) {
                if (resource != null && pendingResources.contains(resource)) {
                    updateProgress(transferredBytes, totalBytes);
                }
            }

            @Override
            public void onError(String key, int errorCode, String errorMessage) {
                if (resource != null && pendingResources.contains(resource)) {
                    // Clearing the entry also ends the wait, and the second copy attempt then
                    // finds no usable path.
                    removePendingResource(resource);
                }
            }
        };

        if (convertToPdf) {
            resource.initResourceWithAnnotationPath(downloadListener);
        } else {
            resource.initContentPath(downloadListener);
        }
    }

    /**
     * Checks in this order: a content type already equal to application/pdf, then application/pdf
     * for PDF mode, then the first page's type code, then the resource's own content type, and
     * finally text/plain. Example: a non-PDF resource with content type image/png whose first page
     * has code 60 gets text/plain, because the page switch is checked before the content type.
     */
    private String resolveMimeType(ResourceEntity resource) {
        if (resource == null) {
            return null;
        }

        if (resource.getContentType() != null && resource.getContentType().equals("application/pdf")) {
            return resource.getContentType();
        }

        if (convertToPdf) {
            return "application/pdf";
        }

        // Page codes without a case fall through to the content-type fallback below.
        PageEntity firstPage = resource.getResourceFile().getFirstPage();
        if (firstPage != null) {
            switch (firstPage.getPageType()) {
                case 0:
                case 10: {
                    return "image/*";
                }

                case 20: {
                    return "text/html";
                }

                case 30: {
                    return "video/*";
                }

                case 40: {
                    return "audio/*";
                }

                case 50: {
                    return "application/pdf";
                }

                case 60: {
                    return "text/plain";
                }

                case 70: {
                    return "video/*";
                }

                case 80: {
                    return "image/*";
                }
            }
        }

        if (resource.getContentType() != null) {
            return resource.getContentType();
        }

        return "text/plain";
    }

    /**
     * In PDF mode the path is forced empty, so a download is always started. Otherwise a download
     * starts only when the resource has no content path yet. A null resource gives false, so no
     * dialog appears.
     */
    private boolean needsDownload() {
        if (resource != null) {
            final String path = convertToPdf ? "" : resource.getContentPath();
            return TextUtils.isEmpty(path);
        }

        return false;
    }

    private void completePending(ResourceEntity resourceEntity) {
        super.publishProgress(100);
        pendingResources.remove(resourceEntity);
    }

    /**
     * The 1.0 factor forces floating division. Example: 3,000 of 12,000 bytes gives 0.25 × 100 =
     * 25. A total of 0 is skipped to avoid dividing by zero.
     */
    private void updateProgress(final long transferredBytes, final long totalBytes) {
        if (totalBytes == 0) {
            return;
        }

        super.publishProgress((int) (((transferredBytes * 1.0) / totalBytes) * 100));
    }

    private File getLocalFile() {
        if (resource == null) {
            Log.w(TAG, "process(), no this file");
            return null;

        } else {
            return saveResource2(resource);
        }
    }

    /**
     * Returns null without copying when the source path, the file name or the cache directory is
     * empty, or when the name resolves outside the cache directory. It also returns null on
     * IOException. In PDF mode the name gets a .pdf suffix, so a resource named Report is saved as
     * Report.pdf.
     */
    private File saveResource2(ResourceEntity ri) {
        if (ri == null) {
            Log.w(TAG, "saveResource(), failed");
            return null;
        }

        String contentPath = convertToPdf ? localPath : ri.getContentPath();
        if (TextUtils.isEmpty(contentPath)) {
            return null;
        }

        mimeType = resolveMimeType(ri);

        String fileName = TextUtils.isEmpty(customFileName) ? ri.getName() : customFileName;
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        if (convertToPdf) {
            fileName = fileName + ".pdf";
        }

        String outPath = AppContext.getCacheDirPath();
        if (TextUtils.isEmpty(outPath)) {
            return null;
        }

        final File in = new File(contentPath);
        final File out = new File(outPath, fileName);

        try {
            if (!isInsideDirectory(new File(outPath), out)) {
                Log.w(TAG, "saveResource(), invalid file name");
                return null;
            }
            FileUtilsCompat.copyFile(in, out, false);
            return out;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. The trailing separator stops a
     * sibling such as cache2 from matching the base cache. Example: the name ../x resolves to the
     * cache's parent and fails the prefix test.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * A missing or nonexistent file shows a toast instead of the chooser. The file is passed as a
     * URI built by FilePathUtils, with the given MIME type.
     */
    private void shareFile(final File f, final String mimetype) {
        if (context == null) {
            return;
        }

        if (f == null || !f.exists()) {
            DimenUtil.showToast(AppContext.getAppContext(), AppContext.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, FilePathUtils.getFileUri(AppContext.getAppContext(), f));
        intent.setType(mimetype);

        context.startActivity(Intent.createChooser(intent, AppContext.getString(R.string.Open_in)));
    }

    /**
     * Determinate horizontal bar whose max matches the percentages sent by updateProgress and
     * completePending.
     */
    private void showProgressDialog(int max) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(AppContext.getString(R.string.Downloading));
        progressDialog.setMax(max);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * If the content is already local, the first copy succeeds immediately. An interrupt, such as
     * cancel(true), ends the wait early, and the second attempt may then return null.
     */
    @Override
    protected File doInBackground(Void... params) {
        File localFile = getLocalFile();
        if (localFile != null) {
            Log.d(TAG, "doInBackground(), local path: " + localFile);
            return localFile;
        }

        Log.d(TAG, "doInBackground(), downloading...");
        try {
            // Wait until the pending download has completed or failed
            while (!pendingResources.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "doInBackground(), downloaded");
        return getLocalFile();
    }

    @Override
    protected void onPostExecute(File s) {
        Log.d(TAG, "onPostExecute(), local path: " + s);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (listener != null) {
            listener.onFinished(convertToPdf);
        }

        shareFile(s, mimeType);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values == null || values.length <= 0) {
            return;
        }

        final int progress = values[0];
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");

        if (needsDownload()) {
            pendingResources.add(resource);
            showProgressDialog(100);
            startDownload();
        }
    }

    private void removePendingResource(ResourceEntity resourceEntity) {
        pendingResources.remove(resourceEntity);
    }

    public void setCustomFileName(String fileName) {
        this.customFileName = fileName;
    }
}
