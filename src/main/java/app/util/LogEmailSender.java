/*
 * Gathers diagnostics into a zip archive and either reports its path or offers it for sending.
 * sendLogs and emailLogs run the same background steps: dump logcat into log.txt in the app's
 * files directory, ask the SDK for its own log files with a GET_LOG request, and zip everything
 * into a fixed file name in AppContext's storage directory. Back on the main thread, both show an
 * "Attachment Error" toast when the archive is missing or unreadable. Otherwise sendLogs calls the
 * LogReadyCallback, and emailLogs opens a share chooser with the zip attached.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import app.binder.client.LoggerProvider;
import core.AppContext;

import util.TextUtil;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import meeting.sdk.BinderSdk;

import util.StringUtils;

public class LogEmailSender {
    private static final String tag = "q0";


    public interface LogReadyCallback {
        void onLogReady(String logPath, String filename);
    }


    public static void prepareLogAttachment(final Context context, final LogReadyCallback callback) {
        sendLogs(context, callback);
    }

    public static void sendLogs(final Context context, final LogReadyCallback callback) {
        (new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                File logFile = new File(context.getFilesDir(), "log.txt");

                try {
                    // A logcat failure is only printed. log.txt is still added to the list below,
                    // even if it was not written.
                    LogcatWriter.saveLogcat(logFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                List<File> fileList = collectLogFiles();

                fileList.add(logFile);

                // zipLogFiles returns the target File even when nothing was zipped, so the exists
                // and canRead check decides between a path and null.
                File zipFile = zipLogFiles(new File(AppContext.getStorageDir()), fileList.toArray(new File[0]));

                return zipFile.exists() && zipFile.canRead() ? zipFile.getAbsolutePath() : null;
            }

            protected void onPostExecute(String logPath) {
                Log.i(tag, "onPostExecute: logPath={}", logPath);
                if (TextUtil.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                } else {
                    File zipFile = new File(logPath);

                    // With a null callback the archive is still built, but nobody is notified.
                    if (zipFile.exists() && callback != null) {
                        callback.onLogReady(logPath, zipFile.getName());
                    }
                }
            }
        }).execute(new Void[0]);
    }

    /**
     * The list is filled from inside the createBinder callback, so it holds the SDK's files only
     * once that callback has run. The caller then appends log.txt to the same list.
     */
    private static ArrayList<File> collectLogFiles() {
        final ArrayList<File> fileList = new ArrayList<>();
        BinderSdk binderSdk = LoggerProvider.getInstance();
        ApiRequest request = new ApiRequest("GET_LOG");
        request.putParam("aaa", "bbb");
        // Each call uses a fresh random request id.
        request.setRequestId(UUID.randomUUID().toString());
        binderSdk.createBinder(request, (response, errorMessage) -> {
            addLogFiles(fileList, response, errorMessage);
        });
        return fileList;
    }

    private static void addLogFiles(ArrayList fileList, ApiResponse response, String errorMessage) {
        // Nothing is added when the status is not SUCCESS, when data is missing or when there is
        // no "files" list, and errorMessage is not used. Paths are added without checking that the
        // files exist.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data == null) {
                return;
            }

            List<String> fileStrList = data.getStringList("files");
            if (fileStrList == null) {
                return;
            }

            for (String filePath : fileStrList) {
                File file = new File(filePath);
                fileList.add(file);
            }
        }
    }

    public static void emailLogs(final Context context, final String subject, final String body,
                                 final String receipients) {
        (new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                File logFile = new File(context.getFilesDir(), "log.txt");

                try {
                    LogcatWriter.saveLogcat(logFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                List<File> fileList = collectLogFiles();

                fileList.add(logFile);

                File zipFile = zipLogFiles(new File(AppContext.getStorageDir()), fileList.toArray(new File[0]));

                return zipFile.exists() && zipFile.canRead() ? zipFile.getAbsolutePath() : null;
            }

            protected void onPostExecute(String logPath) {
                Log.i(tag, "onPostExecute: logPath={}", logPath);
                if (TextUtil.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                } else {
                    final Intent prepareIntent = new Intent(Intent.ACTION_SEND);
                    prepareIntent.setType("application/zip");
                    if (!StringUtils.isEmpty(receipients)) {
                        // EXTRA_EMAIL gets a one-element array holding the whole recipients string
                        // as given.
                        prepareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receipients});
                    }
                    prepareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    prepareIntent.putExtra(Intent.EXTRA_TEXT, body);

                    File zipFile = new File(logPath);

                    if (zipFile.exists()) {
                        // The file is turned into a Uri through FilePathUtils, using the
                        // application context, before it is attached.
                        Uri path = FilePathUtils.getFileUri(AppContext.getContext(), zipFile);
                        prepareIntent.putExtra(Intent.EXTRA_STREAM, path);

                        // The chooser is started from the caller's context, so that context must
                        // be able to start activities.
                        context.startActivity(Intent.createChooser(prepareIntent, "Email Logs.."));
                    }
                }
            }
        }).execute(new Void[0]);
    }

    public static File zipLogFiles(File zipPath, File[] logFiles) {
        File zipFile = new File(zipPath, "MoxoProductionLogs.zip");

        // A null or empty array skips zipping, so the returned File may not exist.
        if (logFiles != null && logFiles.length > 0 ) {
            ZipUtils.zipFiles(logFiles, zipFile);
        }

        return zipFile;
    }
}
