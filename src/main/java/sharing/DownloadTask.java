/*
 * Gets a local copy of one page and hands it to another app, as a map, a link or a share chooser.
 * onPreExecute runs on the main thread. When the path the page type needs is still empty, it adds
 * the page to pendingPages and starts the download, and the listener removes the page on
 * completion or failure. doInBackground first tries to produce a file; if it gets none, it polls
 * until pendingPages is empty and tries once more. onPostExecute dismisses the dialog, calls the
 * callback, and passes the file and a MIME type based on the page type to openFile.
 */
package sharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import core.AppContext;
import app.fileinfo.AnnotationSource;
import app.board.helpers.FileNameUtils;
import app.util.FilePathUtils;
import app.util.JsonUtils;
import app.util.PageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends AsyncTask<Boolean, Integer, File> {
    private static final String TAG = DownloadTask.class.getSimpleName();
    private DownloadCallback callback;
    private final Context context;
    /**
     * Set from the first execute argument; it decides render quality and is passed back through
     * the callback.
     */
    private boolean highQuality;
    private final PageEntity page;
    /**
     * Created only when a download starts, so it stays null for pages that are already local.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by onPreExecute on the main thread, the listener callbacks and the polling loop on
     * the worker thread; Vector synchronizes each call. Only onPreExecute adds to it, and it adds
     * just this page.
     */
    private final Vector<PageEntity> pendingPages = new Vector<>();
    private AnnotationSource renderer = null;

    public DownloadTask(Context context, AnnotationSource annotationSource, PageEntity entity, DownloadCallback downloadCallback) {
        this.context = context;
        this.renderer = annotationSource;
        this.page = entity;
        this.callback = downloadCallback;
    }

    private void startDownload() {
        PageEntity pageEntity = this.page;
        if (pageEntity == null) {
            return;
        }
        int i = pageEntity.getPageType();
        // Types 0 and 10 fetch the background path, types 20, 30, 50 and 70 fetch the vector path,
        // and other types start nothing, matching needsDownload.
        if (i == 0 || i == 10) {
            this.page.initBackgroundPath(new EntityBase.PropertyListener() {
                @Override // com.belrazo.binder.model.entity.EntityBase.PropertyListener
                public void onProgress(String propertyId, long current, long total) {
                    // Progress is ignored once the page has left pendingPages, so callbacks that
                    // arrive after completion or failure do nothing.
                    if (DownloadTask.this.isPending(DownloadTask.this.page)) {
                        DownloadTask.this.onDownloadProgress(DownloadTask.this.page, current, total);
                    }
                }

                // Completion is detected in onDownloadProgress when current reaches total, not
                // here.
                @Override // com.belrazo.binder.model.entity.EntityBase.PropertyListener
                public void onCompleted(String propertyId, String valueStr) {
                }

                @Override // com.belrazo.binder.model.entity.EntityBase.PropertyListener
                public void onError(String propertyId, int errorCode, String errorMsg) {
                    // Removing the page ends the wait in doInBackground, and the second render
                    // then runs with whatever path the page has.
                    DownloadTask.this.onDownloadFailed(DownloadTask.this.page);
                }
            });
        } else if (i == 20 || i == 30 || i == 50 || i == 70) {
            this.page.initVectorPath(new EntityBase.PropertyListener() {
                @Override // com.belrazo.binder.model.entity.EntityBase.PropertyListener
                public void onProgress(String propertyId, long current, long total) {
                    if (DownloadTask.this.isPending(DownloadTask.this.page)) {
                        DownloadTask.this.onDownloadProgress(DownloadTask.this.page, current, total);
                    }
                }

                @Override // com.belrazo.binder.model.entity.EntityBase.PropertyListener
                public void onCompleted(String propertyId, String valueStr) {
                }

                @Override // com.belrazo.binder.model.entity.EntityBase.PropertyListener
                public void onError(String propertyId, int errorCode, String errorMsg) {
                    DownloadTask.this.onDownloadFailed(DownloadTask.this.page);
                }
            });
        }
    }

    /**
     * Types 20 and 50 get fixed extensions. Otherwise the extension comes from the original
     * resource name, then from the page name, and failing both is empty. For example, an original
     * name report.docx gives .docx.
     */
    private String getFileExtension(PageEntity page) {
        int pageType = page.getPageType();
        if (pageType == 20) {
            return ".html";
        }
        if (pageType == 50) {
            return ".pdf";
        }
        String originalResourceName = page.getOriginalResourceName();
        if (!TextUtils.isEmpty(originalResourceName)) {
            return "." + FileNameUtils.getExtension(originalResourceName);
        }
        String name = page.getName();
        return !TextUtils.isEmpty(name) ? "." + FileNameUtils.getExtension(name) : "";
    }

    private File createTempFile(Context context, PageEntity page, String suffix) {
        String prefix;
        String extension;
        try {
            String baseName = FileNameUtils.getBaseName(PageHelper.getDisplayName(page));
            if (TextUtils.isEmpty(baseName)) {
                prefix = page.getId();
            } else {
                prefix = baseName;
            }
            if (TextUtils.isEmpty(suffix)) {
                extension = getFileExtension(page);
            } else {
                extension = suffix;
            }
            // The tmp_ prefix meets the three-character minimum of File.createTempFile even for a
            // short name or id. For example, display name notes.txt with suffix .png gives
            // tmp_notes plus random digits and .png in the cache directory. An IOException returns
            // null.
            return File.createTempFile("tmp_" + prefix, extension, context.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, "Error when create temp file.", e);
            return null;
        }
    }

    private boolean needsDownload() {
        PageEntity pageEntity = this.page;
        if (pageEntity == null) {
            return false;
        }
        int i = pageEntity.getPageType();
        // True only when the path for this type is still empty; other types never download, so
        // they skip the dialog and the wait.
        if (i == 0 || i == 10) {
            return TextUtils.isEmpty(this.page.getBackgroundPath());
        } else if (i == 20 || i == 30 || i == 50 || i == 70) {
            return TextUtils.isEmpty(this.page.getVectorPath());
        } else {
            return false;
        }
    }

    private boolean isPending(PageEntity page) {
        Vector<PageEntity> vector = this.pendingPages;
        if (vector == null || vector.isEmpty()) {
            return false;
        }
        Iterator<PageEntity> it = this.pendingPages.iterator();
        while (it.hasNext()) {
            PageEntity pending = it.next();
            // Matches with equals, so an equal but distinct PageEntity counts as pending.
            if (pending != null && pending.equals(page)) {
                return true;
            }
        }
        return false;
    }

    private void onPageDownloaded(PageEntity page) {
        // Fills the bar before removing the page, and the removal lets doInBackground stop
        // polling.
        publishProgress(100);
        removePending(page);
    }

    private void onDownloadProgress(PageEntity page, long current, long total) {
        // A zero total would divide by zero in the percentage below, so such updates are dropped.
        if (total == 0) {
            return;
        }
        if (current == total) {
            onPageDownloaded(page);
        }
        // -1 in either value counts as failure and ends the wait, but the percentage below is
        // still published.
        if (current == -1 || total == -1) {
            onDownloadFailed(page);
        }
        // Truncated percentage: 250 of 1000 gives 25 and 999 of 1000 gives 99. On completion, 100
        // is published a second time.
        publishProgress(Integer.valueOf((int) (((current * 1.0d) / total) * 100.0d)));
    }

    private File renderToFile() {
        if (this.page == null) {
            Log.w(TAG, "process(), no this page");
            return null;
        }
        int i = this.page.getPageType();
        // Image and PDF pages are rendered into a PNG file; other pages use their downloaded vector file
        if (i == 0 || i == 10 || i == 50) {
            Bitmap renderPage = PageHelper.renderPage(this.renderer, this.page, this.highQuality);
            // A null bitmap makes doInBackground wait for the download and then render again.
            if (renderPage == null) {
                return null;
            }
            FileOutputStream fileOutputStream = null;
            try {
                File file = createTempFile(AppContext.getAppContext(), this.page, ".png");
                if (file == null) {
                    return null;
                }
                fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                renderPage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                return file;
            } catch (IOException e) {
                Log.e(TAG, "Error when save bitmap.", e);
                return null;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (i == 20 || i == 30) {
            // For types 20, 30 and 70 the result is the downloaded vector file itself, not a copy.
            String vectorPath = this.page.getVectorPath();
            if (!TextUtils.isEmpty(vectorPath)) {
                return new File(vectorPath);
            }
            return null;
        } else if (i == 70) {
            String vectorPath2 = this.page.getVectorPath();
            if (!TextUtils.isEmpty(vectorPath2)) {
                return new File(vectorPath2);
            }
            return null;
        } else {
            return null;
        }
    }

    private void openFile(File file, String mimeType) {
        if (this.context == null) {
            return;
        }
        PageEntity pageEntity = this.page;
        // Exactly one action runs. Type 90 opens a map from its geo_location tag, an existing file
        // goes to a share chooser, type 60 opens its URL, and anything else shows a not-ready
        // toast.
        if (pageEntity != null && pageEntity.getPageType() == 90) {
            // The tag holds JSON with a title and a location object that has lat and lng.
            String geoLocation = (String) this.page.getPageTags().get("geo_location");
            if (TextUtils.isEmpty(geoLocation)) {
                Log.e(TAG, "getLocation() geoLocation null ");
                return;
            }
            Map<String, Object> parseJsonMap = JsonUtils.parseJsonMap(geoLocation);
            if (parseJsonMap == null) {
                Log.e(TAG, "getLocation() map null ");
                return;
            }
            String title = (String) parseJsonMap.get("title");
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            Object obj = parseJsonMap.get("location");
            if (obj instanceof JSONObject) {
                // If lat or lng is missing, 0.0 stays in its place (lat is read first), and the
                // map still opens.
                double latitude = 0.0d;
                double longitude = 0.0d;
                try {
                    latitude = ((JSONObject) obj).getDouble("lat");
                    longitude = ((JSONObject) obj).getDouble("lng");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // For example, lat 1.5, lng 2.5 and title Cafe give geo:1.5,2.5?q=Cafe. The title
                // is URI-encoded and may be empty.
                Uri parse = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(title));
                Intent intent = new Intent("android.intent.action.VIEW", parse);
                this.context.startActivity(intent);
                return;
            }
            Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
            return;
        }
        if (file != null && file.exists()) {
            Intent intent2 = new Intent();
            intent2.setAction("android.intent.action.SEND");
            // The file is handed over as a URI from FilePathUtils, not as its raw path.
            intent2.putExtra("android.intent.extra.STREAM", FilePathUtils.getFileUri(this.context, file));
            intent2.setType(mimeType);
            this.context.startActivity(Intent.createChooser(intent2, AppContext.getString(R.string.Open_in)));
            return;
        }
        PageEntity pageEntity2 = this.page;
        if (pageEntity2 != null && pageEntity2.getPageType() == 60) {
            String url = this.page.getUrl();
            Uri parse2 = Uri.parse(url);
            Uri uri;
            if (TextUtils.isEmpty(parse2.getScheme())) {
                uri = Uri.parse("http://" + url);
            } else {
                uri = parse2;
            }
            Intent intent3 = new Intent("android.intent.action.VIEW", uri);
            this.context.startActivity(intent3);
            return;
        }
        DimenUtil.showToast(AppContext.getAppContext(), AppContext.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
    }

    private void showProgressDialog(int max) {
        ProgressDialog progressDialog = new ProgressDialog(this.context);
        this.progressDialog = progressDialog;
        // Style 1 is ProgressDialog.STYLE_HORIZONTAL, a bar with fixed steps. Its max of 100
        // matches the percentages from onDownloadProgress.
        progressDialog.setProgressStyle(1);
        this.progressDialog.setTitle(AppContext.getString(R.string.Downloading));
        this.progressDialog.setMax(max);
        this.progressDialog.setProgress(0);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.show();
    }

    private void onDownloadFailed(PageEntity page) {
        removePending(page);
    }

    @Override // android.os.AsyncTask
    protected File doInBackground(Boolean... params) {
        // With no argument the task returns null, so onPostExecute shows the toast unless the page
        // type is 90 or 60.
        if (params == null || params.length == 0) {
            return null;
        }
        this.highQuality = params[0].booleanValue();
        File renderToFile = renderToFile();
        if (renderToFile != null) {
            Log.d(TAG, "doInBackground(), local path: " + renderToFile);
            return renderToFile;
        }
        Log.d(TAG, "doInBackground(), downloading...");
        // Wait until the download started in onPreExecute() is no longer pending
        try {
            while (!this.pendingPages.isEmpty()) {
                Thread.sleep(500L);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the render below runs with whatever path is
            // present.
            e.printStackTrace();
        }
        Log.d(TAG, "doInBackground(), downloaded");
        // Second attempt, which finds the downloaded path when the download succeeded.
        return renderToFile();
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(File localPath) {
        Log.d(TAG, "onPostExecute(), local path: " + localPath);
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        DownloadCallback downloadCallback = this.callback;
        // The callback runs before openFile, with the quality flag that doInBackground read.
        if (downloadCallback != null) {
            downloadCallback.onFinished(this.highQuality);
        }
        // A null localPath is still passed on; openFile then picks the map, the link or the toast.
        openFile(localPath, getMimeType(this.page));
    }

    @Override // android.os.AsyncTask
    protected void onProgressUpdate(Integer... progress) {
        if (progress == null || progress.length <= 0) {
            return;
        }
        int intValue = progress[0].intValue();
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.setProgress(intValue);
        }
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        // The page is added before startDownload because the listener callbacks act only while the
        // page is pending.
        if (needsDownload()) {
            this.pendingPages.add(this.page);
            showProgressDialog(100);
            startDownload();
        }
    }

    private void removePending(PageEntity page) {
        Vector<PageEntity> vector = this.pendingPages;
        if (vector != null) {
            Iterator<PageEntity> it = vector.iterator();
            while (true) {
                if (it.hasNext()) {
                    PageEntity pageEntity = it.next();
                    // Removes only the first equal entry, matching the single add in onPreExecute.
                    if (pageEntity != null && pageEntity.equals(page)) {
                        it.remove();
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    }

    private String getMimeType(PageEntity page) {
        if (page == null) {
            return null;
        }
        int pageType = page.getPageType();
        if (pageType == 0 || pageType == 10) {
            return "image/*";
        }
        if (pageType != 20) {
            if (pageType != 30 && pageType != 70) {
                if (pageType == 40) {
                    return "audio/*";
                }
                if (pageType != 50) {
                    if (pageType != 60) {
                        if (pageType != 80) {
                            return null;
                        }
                        return "image/*";
                    }
                    return "text/plain";
                }
                return "image/png";
            }
            return "video/*";
        }
        return "text/html";
    }
}
