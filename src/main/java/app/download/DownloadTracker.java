/*
 * Keeps a URI-to-offline-action map that survives restarts through an ActionStore file. The
 * constructor loads the map synchronously, and Downloader task updates remove entries whose task
 * has finished. Each removal notifies listeners on the calling thread, then posts a snapshot write
 * to a private handler thread so disk access happens away from the caller. getTrackedItems reads
 * the same map.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.belrazo.util.Log;

import datasource.StreamSource;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import offline.ActionStore;
import offline.Downloader;
import offline.KeyedAction;
import offline.OfflineAction;

import track.TrackTextResolver;

/** Tracks media that has been downloaded. */
public class DownloadTracker implements Downloader.Listener {
    /** Listens for changes in the tracked downloads. */
    public interface Listener {
        /** Called when tracked downloads changed. */
        void onChanged();
    }

    private final Context appContext;
    private final ActionStore actionStore;
    private final StreamSource.Factory factory;
    private final TrackTextResolver textResolver;
    private final HashMap<Uri, OfflineAction> trackedActions;
    private final CopyOnWriteArraySet<Listener> listeners;
    private final Handler handler;

    public DownloadTracker(Context context, StreamSource.Factory factory, File actionFile,
                           OfflineAction.Factory[] actionFactories) {
        appContext = context.getApplicationContext();
        this.factory = factory;
        actionStore = new ActionStore(actionFile);
        textResolver = new com.google.android.exoplayer2.ui.a(context.getResources());
        listeners = new CopyOnWriteArraySet<>();
        trackedActions = new HashMap<>();
        // One background looper runs all store writes, in the order saveActions posts them.
        HandlerThread thread = new HandlerThread("DownloadTracker");
        thread.start();
        handler = new Handler(thread.getLooper());
        loadActions(actionFactories);
    }

    /**
     * Returns the keys list of a KeyedAction tracked for the URI, cast to the caller's element
     * type without a check. An untracked URI, or an action of another kind, gives an empty
     * immutable list.
     */
    public <K> List<K> getTrackedItems(Uri uri) {
        if(!trackedActions.containsKey(uri)) {
            return Collections.emptyList();
        }
        OfflineAction action = trackedActions.get(uri);
        if(action instanceof KeyedAction) {
            return ((KeyedAction)action).keys;
        }
        return Collections.emptyList();
    }

    // Downloader.Listener implementation

    @Override
    public void onInitialized(Downloader downloadManager) {
        // Do nothing.
    }

    @Override
    public void onTaskStateChanged(Downloader downloadManager, Downloader.TaskState taskState) {
        OfflineAction download = taskState.action;
        Uri uri = download.uri;
        boolean isRemove = download.isRemoveAction;
        // A remove action counts as finished at state 2 and any other action at state 4; every
        // other state leaves the map untouched.
        if (isRemove && taskState.state == 2
            || !isRemove && taskState.state == 4) {
            // remove returns null when the URI was not tracked, which skips both the listener
            // callbacks and the write.
            if (trackedActions.remove(uri) != null) {
                saveActions();
            }
        }
    }

    @Override
    public void onIdle(Downloader downloadManager) {
        // Do nothing.
    }

    // Internal methods

    private void saveActions() {
        for (Listener listener : listeners) {
            listener.onChanged();
        }
        // Copies the values on the calling thread, so the posted write stores the map as it was at
        // this point, even if later changes happen before the write runs.
        OfflineAction[] actions = trackedActions.values().toArray(new OfflineAction[0]);
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            actionStore.store(actions);
                        } catch (IOException e) {
                            Log.e("DownloadTracker", "Failed to store tracked actions" ,e);
                        }
                    }
                });
    }

    private void loadActions(OfflineAction.Factory[] actionFactories) {
        try {
            // If loading throws, no entries are added and the tracker starts with an empty map.
            OfflineAction[] actions = actionStore.load(actionFactories);
            for (OfflineAction action : actions) {
                trackedActions.put(action.uri, action);
            }
        } catch (IOException e) {
            Log.e("DownloadTracker", "Failed to load tracked actions", e);
        }
    }

}
