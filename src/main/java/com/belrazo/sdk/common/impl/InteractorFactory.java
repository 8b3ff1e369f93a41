/*
 * Central factory that hands out the app's interactor and repository objects, and runs a
 * background job that loads branding term replacements. Three getters cache one object per factory
 * (login, categories, call logs), two return other singletons, and the rest build a new object on
 * every call. The login interactor is built with a callback: when AuthRepository delivers a
 * Callback<Void> through onCompleted, the factory runs the term job online and passes that
 * callback on as its completion hook. TermReplacementTask refreshes the cached JSON file for each
 * non-default internal and client term, applies its entries through ContextWrappers.setTerm, then
 * notifies the callback.
 */
package com.belrazo.sdk.common.impl;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.branding.BrandingManager;

import c9.ContextWrappers;

import app.callback.AuthRepository;
import app.callback.AuthService;
import app.callback.BinderApi;
import app.callback.BinderApi2;
import app.callback.BinderController;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderInteractor;
import app.callback.BinderFlowInteractor;
import app.callback.BinderOrdering;
import app.callback.BinderRepository;
import app.callback.BoardService;
import app.callback.Callback;
import app.callback.CallLogInteractor;
import app.callback.CallLogRepository;
import app.callback.CategoryManager;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.ContactManager;
import app.callback.ContentRepository;
import app.callback.FlowActionRepository;
import app.callback.FlowRepository;
import app.callback.ItemSource;
import app.callback.MeetManager;
import app.callback.ProfileInteractorImpl;
import app.callback.RoutingChannelInteractor;
import app.callback.SharedBinderFetcher;
import app.callback.SharedBinderInteractor;
import app.callback.SsoInteractor;
import app.callback.TaskRepository;
import app.callback.TeamDirectory;
import app.callback.TeamProvider;
import app.callback.TeamSyncListener;
import app.callback.TodoListInteractor;
import app.callback.TodoProfileInteractor;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;
import app.callback.UserCapabilityManager;

import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

import core.AppContext;

public class InteractorFactory {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile InteractorFactory instance = null;

    /**
     * Checks once without the lock as the fast path and again inside it, so concurrent first calls
     * create only one factory.
     */
    public static InteractorFactory getInstance() {
        if (instance == null) {
            // 同步锁
            synchronized (InteractorFactory.class) {
                if (instance == null) {
                    instance = new InteractorFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Created on the first makeLoginInteractor call and returned on every later one.
     */
    private AuthRepository loginInteractor;

    public AuthService makeLoginInteractor() {
        if (loginInteractor == null) {
            loginInteractor = new AuthRepository(new Callback<Callback<Void>>() {
                @Override
                public void onCompleted(Callback<Void> data) {
                    // false means online: the task may download fresh term files before applying
                    // them, and the received callback is notified when it finishes.
                    getMultiAccountTermReplacement(false, data);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
        return loginInteractor;
    }

    private ContentRepository categoriesInteractor;

    /**
     * Cached the same way as the login interactor; the CategoryManager is kept in a
     * ContentRepository field.
     */
    public ContentRepository makeUserCategoriesInteractor() {
        if (categoriesInteractor == null) {
            categoriesInteractor = new CategoryManager();
        }
        return categoriesInteractor;
    }


    private CallLogRepository callLogsInteractor;

    /**
     * Cached; the same CallLogRepository object is returned as a CallLogInteractor each time.
     */
    public CallLogInteractor makeUserCallLogsInteractor() {
        if (callLogsInteractor == null) {
            callLogsInteractor = new CallLogRepository();
        }
        return callLogsInteractor;
    }

    /**
     * From here on each maker returns a new object per call, except makeUserCapInteractor and
     * makeMyProfileInteractor, which return shared instances.
     */
    public UserBinderInteractor makeUserBindersInteractor() {
        return new UserBinderInteractorImpl();
    }

    public BinderApi2 makeBinderInteractor() {
        return new BinderRepository();
    }

    public BinderApi makeUserMeetsInteractor() {
        return new MeetManager();
    }

    public TaskRepository makeBinderTodoListInteractor() {
        return new TodoListInteractor();
    }

    public BinderInteractor makeTodoProfileInteractor() {
        return new TodoProfileInteractor();
    }

    public TeamSyncListener makeMyTodoListInteractor() {
        return new BinderOrdering();
    }

    public BoardService makeUserContactsInteractor() {
        return new ContactManager();
    }

    public BinderFileInteractor makeBinderFileFolderInteractor() {
        return new BinderFileManager();
    }

    public TeamProvider makeUserTeamsInteractor() {
        return new TeamDirectory();
    }

    public SharedBinderInteractor makeMemberProfileInteractor() {
        return new SharedBinderFetcher();
    }

    public FlowActionRepository makeUserCapInteractor() {
        return UserCapabilityManager.getInstance();
    }

    public ChatMessageApi makeFileImportInteractor() {
        return new ChatFileCreator();
    }

    public BinderController makeMyProfileInteractor() {
        return ProfileInteractorImpl.getInstance();
    }

    public ItemSource makeACDChannelListInteractor() {
        return new RoutingChannelInteractor();
    }

    public BinderFlowInteractor makeBinderFlowInteractor() {
        return new FlowRepository();
    }

    /**
     * Creates a new task each time because an AsyncTask instance can run only once;
     * AsyncTask.execute is meant to be called from the main thread.
     */
    public void getMultiAccountTermReplacement(boolean offline, Callback<Void> callback) {
        TermReplacementTask task = new TermReplacementTask(offline, callback);
        task.execute();
    }

    /**
     * Static nested class, so it holds no reference to the factory.
     */
    static class TermReplacementTask extends AsyncTask<Void, Void, Void> {

        private final boolean offline;
        /**
         * May be null; onPostExecute checks it before calling it.
         */
        private Callback<Void> callback;

        public TermReplacementTask(boolean offline, Callback<Void> callback) {
            this.callback = callback;
            this.offline = offline;
        }

        /**
         * Expects a JSON object of scenes, each an object mapping keys to string values; for
         * example {"chat": {"title": "Room"}} calls setTerm("chat", "title", "Room"). A missing
         * file is skipped. A read or parse error is printed and stops work on that file, and terms
         * already set from it stay in place.
         */
        private void replaceFromFile(File file) {
            if (!file.exists()) {
                return;
            }
            Log.d("TermReplacementTask", "replaceFromFile: ");
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                String json = IOUtilsCompat.toString(stream, StandardCharsets.UTF_8);
                JSONObject json2 = new JSONObject(json);
                Iterator<String> scenes = json2.keys();
                while (scenes.hasNext()) {
                    String scene = scenes.next();
                    JSONObject _scene = json2.getJSONObject(scene);
                    Iterator<String> keys = _scene.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = _scene.getString(key);
                        ContextWrappers.setTerm(scene, key, value);
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // Runs whether parsing succeeded or not; the stream is still null if opening the
                // file failed.
                IOUtilsCompat.closeQuietly(stream);
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("TermReplacementTask", "doInBackground: begin, mIsOffline={}", offline);
            // Branding is initialized first so the term names read below are available.
            BrandingManager.getInstance().initInteractor();
            Application app = AppContext.getInstance().getApplication();
            // Without an Application there is no cache directory, so the task ends early;
            // onPostExecute still runs and notifies the callback.
            if (app == null) {
                return null;
            }
            String internalTerm = BrandingManager.getInstance().getInternalTerm2();
            String clientTerm = BrandingManager.getInstance().getClientTerm2();
            Log.d("TermReplacementTask", "internal={}, client={}", internalTerm, clientTerm);

            // default branding term
            if (TextUtils.isEmpty(internalTerm) || internalTerm.equals("Internal")
                    || TextUtils.isEmpty(clientTerm) || clientTerm.equals("Client")) {
                // Resets all terms when either term is empty or still has its default name, before
                // any file is applied; a custom term is then loaded again from its file below.
                ContextWrappers.resetTerms();
            }

            // Only a custom internal term gets a file, named after the lowercased term; for
            // example "Staff" gives staff.json in the cache directory.
            if (!internalTerm.equals("Internal")) {
                String filename = internalTerm.toLowerCase() + ".json";
                File file = new File(app.getCacheDir(), filename);
                // Downloads when online, or when offline and no cached copy exists; an offline run
                // that has a cached file only applies it again.
                if (!offline || !file.exists()) {
                    // A missing file reports 0, so no If-Modified-Since date is sent and any
                    // Last-Modified time from the server counts as newer.
                    long last = file.lastModified();
                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        // The URL is built from the SDK base domain, the internal terms path and
                        // the filename.
                        URL url = new URL(String.format("https://%s/web/assets/terms/android/internal/%s", ChatClientDelegateImpl.getInstance().getBaseDomain(), filename));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setIfModifiedSince(last);
                        // getLastModified connects and reads the response headers. The body is
                        // saved only when the server's Last-Modified is newer than the cached file
                        // and the status is 200, so a 304 reply or a missing Last-Modified header
                        // leaves the cache unchanged.
                        if (connection.getLastModified() > last) {
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                is = connection.getInputStream();
                                os = new FileOutputStream(file);
                                int n;
                                byte[] buffer = new byte[1024];
                                // Copies the body in 1 KB chunks, overwriting the earlier cached
                                // file.
                                while ((n = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, n);
                                }
                                os.close();
                                is.close();
                            }
                        }
                        connection.disconnect();
                    } catch (Exception exception) {
                        // If the output file was already opened, the partial file is deleted so
                        // that replaceFromFile skips it; a failure before that point keeps the old
                        // cached copy.
                        exception.printStackTrace();
                        if (os != null) {
                            IOUtilsCompat.closeQuietly(os);
                            file.delete();
                        }
                    } finally {
                        // Closing again here does no harm after the explicit closes, and covers
                        // exits where those closes were skipped.
                        IOUtilsCompat.closeQuietly(is);
                        IOUtilsCompat.closeQuietly(os);
                    }
                }
                // Applied after the download attempt whether it succeeded or not, using whatever
                // copy is on disk.
                replaceFromFile(file);
            }

            // Same flow as for the internal term, using the client term and the client terms path.
            if (!clientTerm.equals("Client")) {
                String filename = clientTerm.toLowerCase() + ".json";
                File file = new File(app.getCacheDir(), filename);
                if (!offline || !file.exists()) {
                    long last = file.lastModified();
                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        URL url = new URL(String.format("https://%s/web/assets/terms/android/client/%s", ChatClientDelegateImpl.getInstance().getBaseDomain(), filename));

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setIfModifiedSince(last);
                        if (connection.getLastModified() > last) {
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                is = connection.getInputStream();
                                os = new FileOutputStream(file);
                                int n;
                                byte[] buffer = new byte[1024];
                                while ((n = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, n);
                                }
                                os.close();
                                is.close();
                            }
                        }
                        connection.disconnect();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        if (os != null) {
                            IOUtilsCompat.closeQuietly(os);
                            file.delete();
                        }
                    } finally {
                        IOUtilsCompat.closeQuietly(is);
                        IOUtilsCompat.closeQuietly(os);
                    }
                }
                // Client terms are applied after the internal terms.
                replaceFromFile(file);
            }

            Log.d("TermReplacementTask", "doInBackground: end");
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Log.d("TermReplacementTask", "onPostExecute: ");
            if (callback != null)
                callback.onCompleted(null);
        }
    }
}
