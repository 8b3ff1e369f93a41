/*
 * Starts system downloads and turns binder items, pages and signature files into share requests.
 * The share entry points resolve a page list and a resource, and then dispatchShare picks one
 * outcome. The outcome is a resource link via sendLink, one page via sendSingleFile, a page list
 * via shareFileList, or a dialog that lets the user choose. Each outcome ends in the caller's
 * ShareCallback, which receives a relative path with a query string. The download methods hand a
 * request to the platform DownloadManager, which saves into the public Downloads folder.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.AppContext;
import app.fileinfo.AnnotationSource;

public class DownloadHelper {
    private static final String TAG = "a0";

    /**
     * 下载文件
     */
    public static void download2(Context context, Uri path, String fileName) {
        // A null Uri tells the user the download failed, naming the file. Missing external storage
        // only logs and returns without a message.
        if (path == null) {
            Log.e(TAG, "download(), invalid path");
            DimenUtil.showToast(context, context.getString(R.string.Download_failed_please_try_again, fileName));
            return;
        }
        if (!DimenUtil.isExternalStorageAvailable(context)) {
            Log.e(TAG, "download(), sd card is not exist");
            return;
        }

        // The cleaned name serves as the saved file name, the notification title and, lowercased,
        // the MIME lookup key. For example, "q1 report.v2.pdf" is saved as "q1_report_v2.pdf".
        String fn = sanitizeFileName(fileName);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            DownloadManager.Request request = new DownloadManager.Request(path);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
            request.setTitle(fn);
            request.setDescription(AppContext.getString(R.string.belrazo_app_name));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The download may use mobile or Wi-Fi networks, and its notification stays after
            // completion.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            String mimeType = MimeTypes.getMimeType(fn.toLowerCase());
            Log.d(TAG, "download: mimeType={}", mimeType);
            request.setMimeType(mimeType);
            dm.enqueue(request);
            DimenUtil.showToastRes(context, R.string.Downloading);
        } catch (IllegalArgumentException e) {
            DimenUtil.showToastRes(context, R.string.Invalid_URL_or_page_doesnt_exist);
            e.printStackTrace();
        }
    }

    /**
     * Picks the share outcome. A true skipUploadingFile forces a link, and a null or empty page
     * list also ends in a link. If the first page has type 0, the whole list is shared as files.
     * Otherwise, annotated pages with the dialog enabled prompt the user. Without the dialog, a
     * resource link is preferred, then a single page, then the list. When sendLink gets a null
     * entity, the callback is not called.
     */
    private static void dispatchShare(Context context, List<BinderPage> pages, ResourceEntity entity, AnnotationSource annotationSource, ShareCallback callback, boolean skipUploadingFile, boolean showImageChoiceDialog) {
        if (skipUploadingFile) {
            sendLink(entity, callback);
            return;
        }

        if (pages != null && pages.size() > 0) {

            // 普通的文件类型就分享文件list
            if (pages.get(0).getPageType() == 0) {
                shareFileList(pages, callback);
                return;
            }

            if (PageHelper.anyHasAnnotations(annotationSource, pages) && showImageChoiceDialog) {
                showImageChoiceDialog(context, pages, entity, callback);
            } else {
                if (entity != null) {
                    sendLink(entity, callback);
                } else {
                    if (pages.size() == 1) {
                        sendSingleFile(pages.get(0), callback);
                    } else {
                        shareFileList(pages, callback);
                    }
                }
            }
        } else {
            sendLink(entity, callback);
        }
    }

    /**
     * Save the content of the given url put the download list.
     *
     * @param context  - the context
     * @param url      - the url in string format
     * @param fileName - the file name
     * @return - flag to indicate if download action is success or not.
     */
    @SuppressLint("NewApi")
    public static boolean saveToDownloads(Context context, String url, String fileName) {
        // The Request is built outside the try block. An IllegalArgumentException from it, such as
        // for a non-HTTP URL, reaches the caller instead of returning false.
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        req.allowScanningByMediaScanner();
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // If enqueue throws SecurityException for the completion notification, the request is
            // retried once with a notification shown only while running. A second
            // SecurityException is not caught.
            try {
                downloadManager.enqueue(req);
            } catch (SecurityException ex) {
                // add fall back mechanism.
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                downloadManager.enqueue(req);
            }
        } catch (IllegalArgumentException e) {
            // Opens the download service's system details page and reports failure whether or not
            // that page opened.
            openAppSettings(context, "com.android.providers.downloads");
            // Reached on an IllegalArgumentException from either enqueue attempt.
            return false;
        }
        return true;
    }

    //	分享文件
    private static void shareFileList(List<BinderPage> pageList, ShareCallback callback) {
        if (pageList == null) {
            return;
        }

        // Joins page sequences with commas and drops the trailing comma. For example, sequences 3
        // and 7 give "/download?d=&type=pdf&pages=3,7".
        String pages = "";
        for (int i = 0; i < pageList.size(); i++) {
            BinderPage page = pageList.get(i);
            pages += page.getSequence() + ",";
        }
        String uri = "/download?d=&type=pdf&pages=" + pages.substring(0, pages.length() - 1);
        if (callback != null) {
            // The pages are copied into a new list typed as PageEntity. isSingleFile is false even
            // when there is only one page.
            callback.onFiles(uri, new ArrayList<PageEntity>(pageList), false);
        }
    }

    // 分享binder
    public static void shareBinder(Context context, AnnotationSource annotationSource, BinderFeed feed, ShareCallback callback) {
        if (feed == null) {
            return;
        }
        // Every feed page must be a BinderPage, because the cast throws otherwise.
        List<BinderPage> pages = new ArrayList<>();
        for (PageEntity page : feed.getPages()) {
            pages.add((BinderPage) page);
        }
        // The resource falls back from the feed's original resource, to the feed's resource, to
        // its file's original resource. It may still be null, which dispatchShare handles.
        ResourceEntity entity = feed.getOriginalResource();
        if (entity == null) {
            entity = feed.getResource();
        }
        if (entity == null) {
            BinderFile file = feed.getFile();
            if (file != null) {
                entity = file.getOriginalResource();
            }
        }
        // Binder shares always allow the annotation choice dialog and never force a link.
        dispatchShare(context, pages, entity, annotationSource, callback, false, true);
    }

    /**
     * 转发item或者signature
     *
     * @param file
     */
    public static void shareItemOrSignature(Context context, AnnotationSource annotationSource, BinderFile file, boolean showImageChoiceDialog, ShareCallback callback) {
        if (file == null) {
            return;
        }
        List<BinderPage> pages = file.getPages();
        ResourceEntity entity = file.getOriginalResource();
        boolean skipUploadingFile = false;
        // A signature file is always shared as a link to its converted PDF, because
        // skipUploadingFile short-circuits dispatchShare. A null converted PDF therefore shares
        // nothing.
        if (file instanceof SignatureFile) {
            skipUploadingFile = true;
            entity = ((SignatureFile) file).getConvertedPdf();
        }
        dispatchShare(context, pages, entity, annotationSource, callback, skipUploadingFile, showImageChoiceDialog);
    }

    /**
     * 转发页面
     *
     * @param page
     */
    public static void shareFile(Context context, AnnotationSource annotationSource, BinderPage page, boolean showImageChoiceDialog, ShareCallback callback) {
        if (page == null) {
            return;
        }
        // The page only selects its binder file, so the whole file is shared, not just this page.
        BinderFile file = page.getBinderFile();
        shareItemOrSignature(context, annotationSource, file, showImageChoiceDialog, callback);
    }

    /**
     * 分享批注图文件
     *
     * @param signatureFile
     */
    public static void shareSignature(Context context, AnnotationSource annotationSource, SignatureFile signatureFile, ShareCallback callback) {
        if (signatureFile == null) {
            return;
        }
        List<BinderPage> pages = signatureFile.getPages();
        ResourceEntity entity = signatureFile.getConvertedPdfWithCoc();
        // Always a link share with no dialog, to getConvertedPdfWithCoc rather than
        // getConvertedPdf.
        dispatchShare(context, pages, entity, annotationSource, callback, true, false);
    }

    private static void sendLink(ResourceEntity entity, ShareCallback callback) {
        if (entity == null) {
            return;
        }
        // For example, sequence 12 gives "/12?d=".
        String uri = "/" + entity.getSequence() + "?d=";
        if (callback != null) {
            callback.onLink(uri, entity);
        }
    }

    private static void sendSingleFile(BinderPage page, ShareCallback callback) {
        if (page == null) {
            return;
        }
        String uri = null;
        // Pages of type 30, 70 or 20 are addressed by their vector, and every other type by its
        // background. For example, sequence 4 with vector 9 gives "/4/9?d=".
        if (page.getPageType() == 30 ||
                page.getPageType() == 70 ||
                page.getPageType() == 20) {
            uri = "/" + page.getSequence() + "/" + page.getVector() + "?d=";
        } else {
            uri = "/" + page.getSequence() + "/" + page.getBackground() + "?d=";
        }
        if (callback != null) {
            // Passes a one-element fixed-size list, flagged as a single file.
            callback.onFiles(uri, Arrays.<PageEntity>asList(page), true);
        }
    }

    public static void shareEntity(Context context, AnnotationSource annotationSource, BinderFile item, ShareCallback callback) {
        shareItem(context, annotationSource, item, callback);
    }

    /** The signed copy of a signature file, shared like shareSignature. */
    public static void downloadSignedFile(Context context, AnnotationSource annotationSource, SignatureFile signatureFile, ShareCallback callback) {
        shareSignature(context, annotationSource, signatureFile, callback);
    }

    /**
     * Item shares always allow the annotation choice dialog.
     */
    public static void shareItem(Context context,AnnotationSource annotationSource, BinderFile item, ShareCallback callback) {
        shareItemOrSignature(context, annotationSource, item, true, callback);
    }

    /**
     * Shares the whole file that contains page, with the dialog allowed.
     */
    public static void shareFileOrSignatureAll(Context context,AnnotationSource annotationSource, BinderPage page, ShareCallback callback) {
        shareFile(context, annotationSource, page, true, callback);
    }

    // 将名字中的点替换为下划线
    private static String sanitizeFileName(@NonNull String name) {
        // Each slash, colon, double quote, percent, asterisk, question mark, angle bracket, pipe,
        // space, backslash, form feed, newline, carriage return or tab becomes an underscore.
        String fileName = name.replaceAll("[/:\"%*?<>| \\\\\f\n\r\t]", "_");
        // 保留最后一个"."作为扩展名分隔符，其余的点替换为下划线
        int dotPosition = fileName.lastIndexOf(".");
        // A name with no dot, or with its last dot at index 0 as in ".env", is returned with its
        // dots as they are.
        if (dotPosition <= 0) {
            return fileName;
        } else if (dotPosition == fileName.length() - 1) {
            // Assume the last character is the extension dot itself
            fileName = fileName.substring(0, dotPosition);
            // "v1.2." becomes "v1.2" and then "v1_2", so no extension is kept.
            return fileName.replace('.', '_');
        } else {
            String fileNameWithoutExtension = fileName.substring(0, dotPosition);
            fileNameWithoutExtension = fileNameWithoutExtension.replace('.', '_');
            // For example, "a.b.pdf" gives "a_b.pdf".
            return fileNameWithoutExtension + "." + fileName.substring(dotPosition + 1);
        }
    }

    /**
     * This API is used to open the Android app settings page of the application.
     *
     * @param context     - The context.
     * @param packageName - The application package name.
     * @return TRUE for Operation success, FALSE for failure.
     */
    @SuppressLint("NewApi")
    private static boolean openAppSettings(Context context, String packageName) {
        // Opens the system app-details screen for packageName. FLAG_ACTIVITY_NEW_TASK lets a
        // non-activity context start it. Any exception, such as no matching screen, is swallowed
        // and reported as false.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    // 选择分享文件类型
    private static void showImageChoiceDialog(Context context, List<BinderPage> pages, ResourceEntity entity, ShareCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MXAlertDialog);
        // Keys 101 and 102 are the item ids the click handler compares against. The values are the
        // string resources that are shown.
        SparseIntArray mSaveChoices = new SparseIntArray();
        mSaveChoices.put(101, R.string.Image_with_Annotation);
        mSaveChoices.put(102, R.string.Image_without_Annotation);
        final ArrayAdapter adapter = UiUtils.createAdapter(context, mSaveChoices);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int id = (int) adapter.getItemId(which);
                // "With annotation" shares the page list. "Without annotation" follows the same
                // link, single page, list fallback as the non-dialog branch of dispatchShare.
                if (id == 101) {
                    shareFileList(pages, callback);
                } else if (id == 102) {
                    if (entity != null) {
                        sendLink(entity, callback);
                    } else {
                        if (pages.size() == 1) {
                            sendSingleFile(pages.get(0), callback);
                        } else {
                            shareFileList(pages, callback);
                        }
                    }

                }
            }
        });

        // Cancel only dismisses the dialog, and the callback is never called.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * onLink receives the link path and its resource. onFiles receives the file path, the pages it
     * covers and whether it names a single page.
     */
    public interface ShareCallback {
        void onLink(String content, ResourceEntity entity);

        void onFiles(String content, List<PageEntity> pageList, boolean isSingleFile);
    }

    // download2 under the names callers use.

    public static void download(Context context, Uri path, String fileName) {
        // download and downloadFile behave exactly like download2.
        download2(context, path, fileName);
    }

    public static void downloadFile(Context context, Uri path, String fileName) {
        download2(context, path, fileName);
    }
}
