/*
 * Drives one live meeting session through BinderSdk. It sends start, join, leave and control
 * requests, keeps local caches of participants, files and pages in step with subscription answers
 * and event callbacks, and forwards changes to the binder, meet, participant and content
 * listeners. init must run first, because almost every call goes through the sdk stored there.
 * startMeet or sendJoinMeet then fill binderId and sessionId and call subscribeAll. Each refresh
 * from the event session resubscribes rosters, reloads pages and releases waiting sync callbacks.
 * Server logging is gated by ServerLogPolicy.
 */
package app.callback;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.model.KeyValue;
import app.binder.model.RosterParticipant;
import app.board.helpers.CollectionUtils;
import app.payload.Envelope;
import util.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import meeting.sdk.BinderSdk;
import meet.session.SessionController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议会话交互实现: 发送会议请求, 订阅会话事件并通知各监听器.
 */
public class LiveSessionInteractorImpl implements LiveSessionInteractor {
    /**
     * Shared with MeetQueryCallback and AutoRecordingCallback, which log under the same tag.
     */
    static final String TAG = "j1";
    /**
     * Ordered page list returned by getPages and kept alongside pagesById by the page handlers.
     * getSharingPage can add placeholder pages to pagesById only, so the two collections may hold
     * different pages.
     */
    private final List<EntityBase> pages = new ArrayList();
    /**
     * Set from the START_MEET or JOIN_MEET response in parseAndSubscribeSession and null before
     * that. Most requests use it as their target id, and several getters return null or false
     * until it is set.
     */
    private String binderId;
    /**
     * Meet key of the session. When it is empty, isMeetingStarted is false, leaveMeet completes at
     * once and endMeet sends nothing.
     */
    private String sessionId;
    private Binder2 binderEntity;
    private BinderSdk sdk;
    /**
     * Made once in init and reused by every chat subscription. unsubscribeChat does not clear it,
     * so a later subscribeChatMessages uses the same id again.
     */
    private String chatRequestId;
    /**
     * Id of the current page subscription. retrievePages replaces it only after unsubscribePages
     * has released the old one.
     */
    private String pagesRequestId;
    /**
     * Created lazily by subscribeEvents and set back to null by cleanup. Its listeners are
     * attached only at creation, so a fresh one is wired up again after cleanup.
     */
    private MeetingEventSession meetEventSubscriber;
    private LiveSessionInteractor.BinderListener binderListener;
    private LiveSessionInteractor.MeetListener meetListener;
    /**
     * Content listeners, notified in insertion order. The list allows duplicates, so a listener
     * added twice is told about each change twice.
     */
    private List<BinderContentListener> binderListeners = new ArrayList();
    private LiveSessionInteractor.ParticipantListener rosterListener;
    /**
     * Last normal page seen as shared, stored by isSharingPage or setActiveElement.
     * getLastSharedPage only returns it while an equal page is still in pages.
     */
    private PageEntity sharedPage = null;
    /**
     * Id of the current roster subscription. It is cleared by unsubscribeRosters and replaced by
     * subscribeRosterList.
     */
    private String rosterRequestId;
    /**
     * These three conference flags are written only by the event session listeners. They are read
     * by isAudioJoined and isSharingActive.
     */
    private boolean audioConfActive;
    private boolean videoConfActive;
    private boolean screenShareActive;
    /**
     * Page item id of the co-browsing share in progress. onPageOpened uses it to tell a QuaraRa
     * stop from a screen-share stop, and it is cleared when QuaraRa stops.
     */
    private String quaraRaPageItemId;
    /**
     * Edge flags owned by checkVideoAudioStatus. They mirror the last computed state, so
     * onComponentStarted fires only when a mode changes from off to on.
     */
    private boolean videoStarted;
    private boolean audioStarted;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructed this object. logToServer uses it for calls made off the main thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Only ever set to true, in handleChatComments, so the Chat component start is reported once
     * per instance.
     */
    private boolean chatStarted;
    /**
     * Keyed by participant id rather than roster id. Every value stored by this class is a
     * RosterParticipant, which several methods rely on when they cast entries.
     */
    private HashMap<String, MeetingParticipant> participants = new HashMap();
    /**
     * A LinkedHashMap, so getFiles lists files in the order they were first stored, following the
     * page response. Re-putting an existing id keeps its position.
     */
    private Map<String, BinderFile> filesById;
    private Map<String, PageEntity> pagesById;
    /**
     * Decides whether logToServer posts anything. Its state is fed from updateRosterCounts and the
     * host and presenter change events.
     */
    private final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();
    private RosterParticipant myRoster;
    private MeetingParticipant presenterRoster;
    /**
     * Created in onEnded when a save-files listener is set, and invoked from
     * notifySaveMeetFilesHandler. Whether it is non-null is what isMeetEndPassively reports.
     */
    private BooleanHandler saveMeetFilesHandler;
    private SelectionListener saveMeetFilesListener;
    /**
     * Callbacks waiting for the next state refresh of the event session. Each one runs once and is
     * then removed.
     */
    private final List<Callback<Void>> syncCallbacks = new ArrayList<>();

    public LiveSessionInteractorImpl() {
        // The caches start empty. Nothing that talks to the server works until init supplies the
        // sdk.
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        this.filesById = new LinkedHashMap();
        this.pagesById = new HashMap();
    }

    /**
     * Raises onComponentStarted only when a mode goes from off to on. The started flags then follow the
     * current state, so a mode that stops and starts again is reported again.
     */
    private void checkVideoAudioStatus() {
        this.logToServer(TAG, "checkVideoAudioStatus");
        boolean videoOn = false;
        boolean audioOn = false;
        Iterator iterator = this.participants.values().iterator();

        while (iterator.hasNext()) {
            MeetingParticipant participant = (MeetingParticipant) iterator.next();
            // The local user is skipped, so the user's own camera or microphone never raises these
            // component events.
            if (!((RosterParticipant) participant).isMyself()) {
                // Video counts as on only when some other participant has presence InCameraOn.
                if (participant.getPresence() == MeetingParticipant.PresenceState.InCameraOn) {
                    videoOn = true;
                }

                // audioOn is set by any video or audio state other than None, so a remote
                // participant with only video also turns Audio on.
                if (participant.getVideoState() != MeetingParticipant.VideoState.None || participant.getAudioState() != MeetingParticipant.AudioState.None) {
                    audioOn = true;
                }
            }
        }

        LiveSessionInteractor.MeetListener listener;
        // Example: both flags are false and one remote camera turns on. Video fires and
        // videoStarted becomes true. A second call with no change fires nothing, because the flag
        // is already set.
        if (!this.videoStarted && videoOn) {
            this.logToServer(TAG, "checkVideoAudioStatus video component started");
            listener = this.meetListener;
            if (listener != null) {
                listener.onComponentStarted(MeetingSdk.MeetingMode.Video);
            }
        }

        // The flag is assigned after the check, not inside it, so it drops back to false once no
        // remote camera is on, and a later start is reported again.
        this.videoStarted = videoOn;
        if (!this.audioStarted && audioOn) {
            this.logToServer(TAG, "checkVideoAudioStatus audio component started");
            listener = this.meetListener;
            if (listener != null) {
                listener.onComponentStarted(MeetingSdk.MeetingMode.Audio);
            }
        }

        this.audioStarted = audioOn;
    }

    // Keeps only the newest special page; older ones are dropped from the caches and from removePages.
    private void removeOverduePages(List<? extends EntityBase> removePages) {
        // Iterates over a copy of the map values, so entries can be removed from pagesById inside
        // the loop. The order compared is whatever order the HashMap yields.
        Iterator iterator = (new ArrayList(this.pagesById.values())).iterator();
        PageEntity previous = null;

        while (true) {
            PageEntity page;
            // Non-special pages are skipped; only special pages are compared with each other.
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                page = (PageEntity) iterator.next();
            } while (!page.isSpecialPageType());

            if (previous != null) {
                // After this swap, page holds the newer of the two and previous the older. On
                // equal creation times there is no swap, so the page met later in iteration
                // survives.
                if (previous.getCreatedTime() > page.getCreatedTime()) {
                    PageEntity swap = page;
                    page = previous;
                    previous = swap;
                }

                Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue", page.getId(), previous.getId());
                // The older page leaves pagesById, the ordered list and the caller's list, so
                // listeners and callbacks never see it.
                this.pagesById.remove(previous.getId());
                this.pages.remove(previous);
                removePages.remove(previous);
            }

            // Example: special pages created at 5, 9 and 7, met in that order. 5 is dropped
            // against 9, then 7 is swapped behind 9 and dropped, leaving 9.
            previous = page;
        }
    }

    /**
     * Handles the onExecute answer of the page subscription. It rebuilds pages, pagesById and
     * filesById from scratch and hands the callback a flat entity list. A null response changes
     * nothing and never calls the callback.
     */
    private void handlePagesResponse(ApiResponse response, Callback<List<EntityBase>> callback) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        logMessage("handlePagesResponse response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
        } else {
            // The caches are cleared for any non-null response, including a failed one, so an
            // error answer leaves them empty.
            this.pages.clear();
            this.pagesById.clear();
            this.filesById.clear();
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<EntityBase> entities = new ArrayList();
                ResponseData content = response.getContent();
                if (content != null) {
                    List files = content.getList("files");
                    if (files != null) {
                        Iterator fileIterator = files.iterator();

                        while (fileIterator.hasNext()) {
                            ResponseData fileData = (ResponseData) fileIterator.next();
                            String fileId = fileData.getString("id");
                            // The cache was just cleared, so this lookup only hits when the same
                            // file id appears twice in one response.
                            EntityBase file = this.filesById.get(fileId);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(this.binderId);
                                this.filesById.put(fileId, (BinderFile) file);
                            }

                            List filePages = fileData.getList("pages");
                            // A file with pages contributes its pages to the result, while a file
                            // without pages contributes itself. The list therefore mixes
                            // PageEntity and BinderFile.
                            if (filePages != null && !filePages.isEmpty()) {
                                Iterator pageIterator = filePages.iterator();

                                while (pageIterator.hasNext()) {
                                    ResponseData pageData = (ResponseData) pageIterator.next();
                                    String pageId = pageData.getString("id");
                                    PageEntity page = (PageEntity) this.pagesById.get(pageId);
                                    // A page id repeated in the response reuses the cached entity.
                                    // It is added to entities again but to pages only once.
                                    if (page == null) {
                                        page = new PageEntity();
                                        page.setId(pageId);
                                        page.setObjectId(this.binderId);
                                        this.pagesById.put(pageId, page);
                                        this.pages.add(page);
                                    }

                                    entities.add(page);
                                }
                            } else {
                                entities.add(file);
                            }
                        }

                        // Pruning runs against entities as well, so the callback never receives an
                        // overdue special page. It only happens when the response carries a files
                        // list.
                        this.removeOverduePages(entities);
                    }
                }

                // On success with no content or no files, the callback still completes, with an
                // empty list.
                if (callback != null) {
                    callback.onCompleted(entities);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Handles onResponse answers of the page subscription. It reads each file entry's operation,
     * sorts the results into per-kind lists, then dispatches each non-empty list. A null response
     * or a non-success status notifies no one.
     */
    private void handlePagesUpdate(ApiResponse response) {
        Log.d(TAG, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<BinderFile> updatedFiles = new ArrayList();
                List<BinderFile> createdFiles = new ArrayList();
                List<BinderFile> removedFiles = new ArrayList();
                List<PageEntity> createdPages = new ArrayList();
                List<PageEntity> updatedPages = new ArrayList();
                List<PageEntity> deletedPages = new ArrayList();
                ResponseData content = response.getContent();
                if (content != null) {
                    List files = content.getList("files");
                    if (files != null) {
                        Iterator iterator = files.iterator();

                        while (iterator.hasNext()) {
                            ResponseData fileData = (ResponseData) iterator.next();
                            String fileId = fileData.getString("id");
                            String operation = fileData.getString("operation");
                            ResponseData event = fileData.getObject("event");
                            BinderFile file;
                            // ADD reuses a cached file when one exists. A new file is only stored
                            // in filesById later, by onBinderFilesCreated.
                            if ("ADD".equals(operation)) {
                                file = this.filesById.get(fileId);
                                if (file == null) {
                                    file = new BinderFile();
                                    file.setId(fileId);
                                    file.setObjectId(this.binderId);
                                }

                                createdFiles.add(file);
                                continue;
                            }

                            // UPDATE is ignored for file ids not already in filesById.
                            if ("UPDATE".equals(operation)) {
                                file = this.filesById.get(fileId);
                                if (file != null) {
                                    if (event != null) {
                                        String eventName = event.getString("name");
                                        if ("FILE_UPLOAD".equals(eventName)) {
                                            String uploadStatus = event.getString("upload_status");
                                            // Upload events map onto state codes. UPLOADING sets
                                            // 10 with the reported progress, DONE sets 30 with
                                            // progress 100, and ERROR sets 40. CONVERT_FAILED,
                                            // CONVERT_INVALID_PASSWORD and unknown statuses change
                                            // nothing.
                                            if ("UPLOADING".equals(uploadStatus)) {
                                                float progress = (float) event.getDouble("progress");
                                                file.setState(10);
                                                file.setProgress(progress);
                                            } else if ("DONE".equals(uploadStatus)) {
                                                file.setState(30);
                                                file.setProgress(100.0F);
                                            } else if ("ERROR".equals(uploadStatus)) {
                                                file.setState(40);
                                            } else if ("CONVERT_FAILED".equals(uploadStatus)) {
                                                ;
                                            } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                                ;
                                            }
                                        } else if ("FILE_CONVERT_STATUS_CHANGED".equals(eventName) && event.getInt("file_convert_status") >= 40) {
                                            this.notifyFileConvertFailed(file);
                                        }
                                    }

                                    updatedFiles.add(file);
                                }
                                continue;
                            }

                            if ("DELETE".equals(operation)) {
                                // DELETE takes the file out of filesById immediately. An unknown
                                // id produces no event.
                                file = this.filesById.remove(fileId);
                                if (file != null) {
                                    removedFiles.add(file);
                                }
                                continue;
                            }

                            if ("PAGE_CREATE".equals(operation)) {
                                String pageId = fileData.getString("page_id");
                                // PAGE_CREATE for an already cached page is skipped, so repeated
                                // events do not duplicate pages.
                                if (((PageEntity) this.pagesById.get(pageId)) != null) {
                                    continue;
                                }

                                PageEntity newPage = new PageEntity();
                                newPage.setId(pageId);
                                newPage.setObjectId(this.binderId);
                                createdPages.add(newPage);
                                continue;
                            }

                            if ("PAGE_UPDATE".equals(operation)) {
                                String pageId = fileData.getString("page_id");
                                PageEntity updatedPage = (PageEntity) this.pagesById.get(pageId);
                                if (updatedPage != null) {
                                    updatedPages.add(updatedPage);
                                }
                                continue;
                            }

                            if ("PAGE_DELETE".equals(operation)) {
                                String pageId = fileData.getString("page_id");
                                PageEntity deletedPage = (PageEntity) this.pagesById.get(pageId);
                                if (deletedPage != null) {
                                    deletedPages.add(deletedPage);
                                }
                            }
                        }
                    }
                }

                // Dispatch order is fixed: created, updated and removed files first, then created
                // and deleted pages.
                if (!createdFiles.isEmpty()) {
                    this.onBinderFilesCreated(createdFiles);
                }

                if (!updatedFiles.isEmpty()) {
                    this.onBinderFilesUpdated(updatedFiles);
                }

                if (!removedFiles.isEmpty()) {
                    this.onBinderFilesRemoved(removedFiles);
                }

                if (!createdPages.isEmpty()) {
                    this.onBinderPagesCreated(createdPages);
                }

                if (!deletedPages.isEmpty()) {
                    this.onBinderPagesDeleted(deletedPages);
                }
            }

        }
    }

    /**
     * Handles the onExecute answer of the roster subscription. Unknown rosters are added to
     * participants without telling rosterListener, unlike onRosterEnter. Known rosters are left as
     * they are.
     */
    private void handleRostersResponse(ResponseData response) {
        List rosters = response.getList("rosters");
        Iterator iterator = rosters.iterator();

        while (iterator.hasNext()) {
            ResponseData rosterData = (ResponseData) iterator.next();
            String rosterId = rosterData.getString("id");
            // Rosters without an id are logged and skipped.
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
            } else {
                // The map key is the participant id that RosterParticipant looks up from the sdk,
                // binder and roster id, not the roster id itself.
                String participantId = RosterParticipant.findParticipantId(this.sdk, this.binderId, rosterId);
                MeetingParticipant participant = (MeetingParticipant) this.participants.get(participantId);
                if (participant == null) {
                    participant = new RosterParticipant(this.sdk, this.binderId, rosterId);
                    this.participants.put(participant.getParticipantId(), participant);
                    // Media state is rechecked after each addition, so a remote camera can raise
                    // Video during this first load.
                    this.checkVideoAudioStatus();
                }
            }
        }

        // Once the whole list is in, the joined count and the host and presenter flags go to
        // ServerLogPolicy.
        this.updateRosterCounts();
    }

    /**
     * Handles onResponse answers of the roster subscription. ADD goes to onRosterEnter, UPDATE to
     * onRosterUpdated and DELETE to onRosterLeft. Entries with other operations or without a
     * roster id cause no change.
     */
    private void handleRostersUpdated(ResponseData response) {
        List rosters = response.getList("rosters");
        Iterator iterator = rosters.iterator();

        while (iterator.hasNext()) {
            ResponseData rosterData = (ResponseData) iterator.next();
            String rosterId = rosterData.getString("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
            } else {
                String operation = rosterData.getString("operation");
                Log.d(TAG, "handleRostersUpdated rosterId=" + rosterId + " operation=" + operation);
                switch (operation) {
                    case "UPDATE":
                        this.onRosterUpdated(rosterId);
                        break;
                    case "ADD":
                        this.onRosterEnter(rosterId);
                        break;
                    case "DELETE":
                        this.onRosterLeft(rosterId);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Feeds ServerLogPolicy: the joined count minus one becomes the roster index, and the host and
     * presenter flags are refreshed. Example: three JOINED rosters give index 2, which is below
     * 50, so logging is switched on.
     */
    private void updateRosterCounts() {
        int joinedCount = 0;
        Iterator iterator = this.participants.values().iterator();

        while (iterator.hasNext()) {
            MeetingParticipant participant = (MeetingParticipant) iterator.next();
            RosterParticipant roster = (RosterParticipant) participant;
            if (roster.getState() == RosterParticipant.InviteState.JOINED) {
                ++joinedCount;
            }
        }

        // With nobody joined no index is set, so the policy keeps waiting for a later count. The
        // policy keeps only the first index it receives.
        if (joinedCount > 0) {
            this.serverLogPolicy.setRosterIndex(joinedCount - 1);
        }

        this.serverLogPolicy.setHost(this.isHost());
        this.serverLogPolicy.setPresenter(this.isPresenter());
    }

    /**
     * Writes state 40, the same code an upload ERROR sets, and tells every content listener.
     * Listeners are called even when file is null; only the state write is skipped.
     */
    private void notifyFileConvertFailed(BinderFile file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if (file != null) {
            file.setState(40);
        }

        Iterator iterator = this.binderListeners.iterator();

        while (iterator.hasNext()) {
            LiveSessionInteractor.BinderContentListener listener = (LiveSessionInteractor.BinderContentListener) iterator.next();
            listener.onFileConversionFailed(file);
        }

    }

    /**
     * Stores each file before telling the listeners about it, so during onFileCreated the file
     * already appears in getFiles.
     */
    private void onBinderFilesCreated(List<BinderFile> files) {
        Iterator fileIterator = files.iterator();

        while (fileIterator.hasNext()) {
            BinderFile file = (BinderFile) fileIterator.next();
            this.filesById.put(file.getId(), file);
            Iterator listenerIterator = this.binderListeners.iterator();

            while (listenerIterator.hasNext()) {
                LiveSessionInteractor.BinderContentListener listener = (LiveSessionInteractor.BinderContentListener) listenerIterator.next();
                listener.onFileCreated(file);
            }
        }

    }

    /**
     * Removes each file before telling the listeners, so getFiles no longer lists it during
     * onFileDeleted.
     */
    private void onBinderFilesRemoved(List<BinderFile> files) {
        Iterator fileIterator = files.iterator();

        while (fileIterator.hasNext()) {
            BinderFile file = (BinderFile) fileIterator.next();
            this.filesById.remove(file.getId());
            Iterator listenerIterator = this.binderListeners.iterator();

            while (listenerIterator.hasNext()) {
                LiveSessionInteractor.BinderContentListener listener = (LiveSessionInteractor.BinderContentListener) listenerIterator.next();
                listener.onFileDeleted(file);
            }
        }

    }

    /**
     * Re-stores each file under its id. The LinkedHashMap keeps its original position, so getFiles
     * order does not change.
     */
    private void onBinderFilesUpdated(List<BinderFile> files) {
        Iterator fileIterator = files.iterator();

        while (fileIterator.hasNext()) {
            BinderFile file = (BinderFile) fileIterator.next();
            this.filesById.put(file.getId(), file);
            Iterator listenerIterator = this.binderListeners.iterator();

            while (listenerIterator.hasNext()) {
                LiveSessionInteractor.BinderContentListener listener = (LiveSessionInteractor.BinderContentListener) listenerIterator.next();
                listener.onFileUpdated(file);
            }
        }

    }

    /**
     * Adds the new pages to both caches, prunes overdue special pages, and then hands the
     * surviving list to every listener.
     */
    private void onBinderPagesCreated(List<PageEntity> pages) {
        int count = pages.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + count);
        this.logToServer(TAG, "onBinderPagesCreated pages=" + count);
        Iterator iterator = pages.iterator();

        while (iterator.hasNext()) {
            PageEntity page = (PageEntity) iterator.next();
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            this.pagesById.put(page.getId(), page);
            this.pages.add(page);
        }

        // Pruning can remove entries from the argument itself. Example: a cached special page from
        // time 9 and a new one from time 4; the new one is dropped, and if it was the only page,
        // no listener is called.
        this.removeOverduePages(pages);
        if (!pages.isEmpty()) {
            iterator = this.binderListeners.iterator();

            while (iterator.hasNext()) {
                LiveSessionInteractor.BinderContentListener listener = (LiveSessionInteractor.BinderContentListener) iterator.next();
                listener.onPagesCreated(pages);
            }
        }

    }

    private void onBinderPagesDeleted(List<PageEntity> pages) {
        int count = pages.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + count);
        this.logToServer(TAG, "onBinderPagesDeleted pages=" + count);
        // Listeners are copied first, so a listener that adds or removes listeners inside
        // onPagesDeleted does not disturb this loop.
        List listeners = new ArrayList(count);
        listeners.addAll(this.binderListeners);
        Iterator iterator = pages.iterator();

        while (iterator.hasNext()) {
            PageEntity page = (PageEntity) iterator.next();
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            // The caches are cleared before listeners run, so getPage returns null for these ids
            // during the callback. sharedPage is left alone, but getLastSharedPage stops returning
            // it once it leaves pages.
            this.pagesById.remove(page.getId());
            this.pages.remove(page);
        }

        iterator = listeners.iterator();

        while (iterator.hasNext()) {
            BinderContentListener listener = (BinderContentListener) iterator.next();
            listener.onPagesDeleted(pages);
        }

    }

    /**
     * Reports the Chat component once, on the first non-empty comment list. Null or empty lists
     * are ignored, and later comments never fire it again.
     */
    private void handleChatComments(ResponseData response) {
        List comments = response.getList("comments");
        if (!this.chatStarted && comments != null && comments.size() != 0) {
            if (this.meetListener != null) {
                this.meetListener.onComponentStarted(MeetingSdk.MeetingMode.Chat);
            }

            this.chatStarted = true;
        }
    }

    /**
     * Adds a participant for a roster not yet known and tells rosterListener. A roster already in
     * participants is ignored without any event.
     */
    private void onRosterEnter(String rosterId) {
        Log.d(TAG, "onRosterEnter rosterId= " + rosterId);
        String participantId = RosterParticipant.findParticipantId(this.sdk, this.binderId, rosterId);
        MeetingParticipant participant = (MeetingParticipant) this.participants.get(participantId);
        if (participant != null) {
            return;
        }

        participant = new RosterParticipant(this.sdk, this.binderId, rosterId);
        this.participants.put(participant.getParticipantId(), participant);
        // Media state is checked before the listener hears of the newcomer, so a Video or Audio
        // start can be reported first.
        this.checkVideoAudioStatus();
        if (this.rosterListener != null) {
            this.rosterListener.onRosterEnter(participant);
        }

        this.logToServer(TAG, "onRosterEnter participant=" + participant + " rosterId=" + rosterId + " participant count=" + this.participants.size());
    }

    /**
     * Removes the participant and tells rosterListener. An unknown roster is only logged.
     */
    private void onRosterLeft(String rosterId) {
        String participantId = RosterParticipant.findParticipantId(this.sdk, this.binderId, rosterId);
        MeetingParticipant participant = (MeetingParticipant) this.participants.get(participantId);
        String tag = TAG;
        // The logged count is taken before removal, so it still includes the leaving participant.
        String message = "onRosterLeft participant=" + participant + " rosterItemId=" + rosterId + " participant count=" + this.participants.size() + " participantId=" + participantId;
        this.logToServer(tag, message);
        // The started flags are not recomputed here; the next enter or update does that.
        if (participant != null) {
            this.participants.remove(participant.getParticipantId());
            if (this.rosterListener != null) {
                this.rosterListener.onRosterLeft(participant);
            }

        }
    }

    /**
     * Forwards a roster update after rechecking media state. A roster missing from participants
     * gets a fresh RosterParticipant that is passed to the listener but not stored.
     */
    private void onRosterUpdated(String rosterId) {
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterId);
        String participantId = RosterParticipant.findParticipantId(this.sdk, this.binderId, rosterId);
        MeetingParticipant participant = (MeetingParticipant) this.participants.get(participantId);
        if (participant != null) {
            Log.d(TAG, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterId);
            participant = new RosterParticipant(this.sdk, this.binderId, rosterId);
        }

        // getMyRoster is called only for this log, yet it can insert the local user into
        // participants before the media check runs.
        Log.d(TAG, "onRosterUpdated myRosterId=" + this.getMyRoster().getParticipantId());
        this.checkVideoAudioStatus();
        if (this.rosterListener != null) {
            this.rosterListener.onRosterUpdated(participant);
        }

        this.logToServer(TAG, "onRosterUpdated participant=" + participant + " participant count=" + this.participants.size());
    }

    /**
     * Stores the binder id, a Binder2 for it, and the meet key from a start or join response. It
     * does not subscribe; its callers run subscribeAll after reporting the session id.
     */
    private void parseAndSubscribeSession(ResponseData data) {
        this.binderId = data.getString("board_id");
        this.binderEntity = new Binder2();
        this.binderEntity.setObjectId(this.binderId);
        this.sessionId = data.getString("meet_key");
        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + this.binderId + " mSessionId=" + this.sessionId);
    }

    /**
     * Sends one POST_LOG request whose single entry carries the platform and the ServerLogEntry
     * text of tag and message. The response is only checked so that an error can be logged.
     */
    private void postServerLog(String tag, String message) {
        ApiRequest request = new ApiRequest("POST_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        JSONArray logs = new JSONArray();

        try {
            JSONObject entry = new JSONObject();
            entry.put("platform", "Android");
            ServerLogEntry logEntry = new ServerLogEntry(tag, message);
            String text = logEntry.toString();
            entry.put("message", text);
            logs.put(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.addParam("log", logs);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (!response.isSuccess()) {
                    Log.e(LiveSessionInteractorImpl.TAG, "postServerLog->onResponse error=" + response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Looks up this user's binder for a meet key. Success gives the callback a UserBinder built
     * from the returned id, or null when there is no content. Failure passes the error code and
     * message.
     */
    private void queryMeet(@NonNull String sessionId, Callback<UserBinder> callback) {
        // An empty key returns after logging, and the callback is never called.
        if (StringUtils.isEmpty(sessionId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
        } else {
            ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            request.setRequestId(UUID.randomUUID().toString());
            request.setTargetId(this.sdk.getUserId());
            request.addParam("meet_key", sessionId);
            request.addParam("query_local", Boolean.TRUE);
            Log.d(TAG, "queryMeet(), req={}", request);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        UserBinder userBinder = null;
                        ResponseData content = response.getContent();
                        if (content != null) {
                            String userBinderId = content.getString("id");
                            userBinder = new UserBinder();
                            userBinder.setId(userBinderId);
                            userBinder.setObjectId(LiveSessionInteractorImpl.this.sdk.getUserId());
                        }

                        if (callback != null) {
                            callback.onCompleted(userBinder);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Opens the comments subscription under chatRequestId. The callback goes to fetchBinder under
     * that id before the request is passed to setTransferListener. Both onExecute and onResponse
     * successes go to handleChatComments.
     */
    private void subscribeChatMessages() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(this.chatRequestId);
        request.setTargetId(getBinderId());
        request.setSubscribe(true);
        request.addParam("property", "comments");
        this.sdk.fetchBinder(this.chatRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    LiveSessionInteractorImpl.this.handleChatComments(response.getContent());
                } else {
                    Log.w(LiveSessionInteractorImpl.TAG, "subscribeChatMessages onExecute error!");
                }

            }

            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    LiveSessionInteractorImpl.this.handleChatComments(response.getContent());
                } else {
                    Log.w(LiveSessionInteractorImpl.TAG, "subscribeChatMessages onResponse invalid response!");
                }

            }
        });
        this.sdk.setTransferListener(request);
    }

    /**
     * Builds the event session and wires its listeners only on first use, but subscribes it on
     * every call. After cleanup has released it, a new session is built and wired again.
     */
    private void subscribeEvents() {
        Log.w(TAG, "subscribeEvents");
        if (this.meetEventSubscriber == null) {
            this.meetEventSubscriber = new MeetingEventSession(this.sdk, this.binderId);
            this.meetEventSubscriber.setMeetingListener(new MeetingEventSession.MeetingStateListener() {
                @Override
                public void onStateRefresh() {
                    Log.w(LiveSessionInteractorImpl.TAG, "subscribeEvents->onSessionReady");
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onSessionReady retrieve pages");
                    // Each refresh replaces the roster and page subscriptions, so the participant
                    // and page caches are rebuilt from the new answers.
                    LiveSessionInteractorImpl.this.subscribeRosterList();
                    LiveSessionInteractorImpl.this.retrievePages((Callback) null);
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionKeyReceived(LiveSessionInteractorImpl.this.sessionId);
                    }
                    // Pending sync callbacks are copied and the list cleared before any of them
                    // run. A callback that registers again therefore waits for the next refresh
                    // instead of running now.
                    List<Callback<Void>> synced = new ArrayList<>(LiveSessionInteractorImpl.this.syncCallbacks);
                    LiveSessionInteractorImpl.this.syncCallbacks.clear();
                    for (Callback<Void> syncCallback : synced) {
                        syncCallback.onCompleted(null);
                    }

                }

                @Override
                public void onLockStatusChanged() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onSessionLockStateChange");
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionStarted();
                    }

                }

                @Override
                public void onElapsedTime(long time) {
                    Log.w(LiveSessionInteractorImpl.TAG, "onSessionTimeElapsed timeInSeconds=" + time);
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onSessionTimeEasped timeInSeconds=" + time);
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionTimeElapsed(time);
                    }

                }

                @Override
                public void onConfReady() {
                    Log.w(LiveSessionInteractorImpl.TAG, "onSessionUpdated ");
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionUpdated();
                    }

                }

                @Override
                public void onEnded() {
                    Log.w(LiveSessionInteractorImpl.TAG, "onSessionEnded ");
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onSessionEnded");
                    // With a save-files listener set, ending is deferred. A handler is stored and
                    // the listener is asked to save. onSessionEnded then fires only when
                    // notifySaveMeetFilesHandler passes true; false ends nothing.
                    if (LiveSessionInteractorImpl.this.saveMeetFilesListener != null) {
                        LiveSessionInteractorImpl.this.saveMeetFilesHandler = new BooleanHandler() {
                            @Override
                            public void handle(boolean retVal) {
                                Log.i(LiveSessionInteractorImpl.TAG, "SaveMeetFilesHandler: result={}", retVal);
                                if (LiveSessionInteractorImpl.this.binderListener != null && retVal) {
                                    LiveSessionInteractorImpl.this.binderListener.onSessionEnded();
                                }

                            }
                        };
                        LiveSessionInteractorImpl.this.saveMeetFilesListener.onSaveMeetFiles(LiveSessionInteractorImpl.this.getSessionId(), LiveSessionInteractorImpl.this.saveMeetFilesHandler);
                    } else if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionEnded();
                    }

                }

                @Override
                public void onExpired() {
                    Log.w(LiveSessionInteractorImpl.TAG, "onSessionExpired ");
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onSessionExpired");
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionExpired();
                    }

                }

                @Override
                public void onHostChanged() {
                    LiveSessionInteractorImpl.this.serverLogPolicy.setHost(LiveSessionInteractorImpl.this.isHost());
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onPresenterChange");
                    if (LiveSessionInteractorImpl.this.rosterListener != null) {
                        LiveSessionInteractorImpl.this.rosterListener.onPresenterStatusChanged();
                    }

                }

                @Override
                public void onPresenterChanged() {
                    LiveSessionInteractorImpl.this.serverLogPolicy.setPresenter(LiveSessionInteractorImpl.this.isPresenter());
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onPresenterChange");
                    if (LiveSessionInteractorImpl.this.rosterListener != null) {
                        LiveSessionInteractorImpl.this.rosterListener.onPresenterChanged();
                    }

                }
            });
            this.meetEventSubscriber.setConnectionListener(new MeetingEventSession.ConnectionListener() {
                // Set by the first disconnect and never reset. Every reconnect after that is
                // forwarded, while a reconnect without an earlier disconnect is not.
                boolean disconnected = false;

                @Override
                public void onReconnected() {
                    Log.d(LiveSessionInteractorImpl.TAG, "onReconnected ");
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onReconnected isDisconnected=" + this.disconnected);
                    if (LiveSessionInteractorImpl.this.binderListener != null && this.disconnected) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionReconnected();
                    }

                }

                @Override
                public void onDisconnected() {
                    Log.d(LiveSessionInteractorImpl.TAG, "onDisconnected ");
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onDisconnected");
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionDisconnected();
                    }

                    this.disconnected = true;
                }

                @Override
                public void onTimeout() {
                    Log.d(LiveSessionInteractorImpl.TAG, "onReconnectingTimeout");
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onReconnectingTimeout");
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionReconnectingTimeout();
                    }

                }
            });
            // Only the started, updated and ended events change audioConfActive; the mute events
            // are logged only.
            this.meetEventSubscriber.setAudioListener(new MeetingEventSession.AudioConfListener() {
                @Override
                public void onAudioConfStarted() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onAudioConfStarted");
                    LiveSessionInteractorImpl.this.audioConfActive = true;
                }

                @Override
                public void onAudioConfEnded() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onAudioConfEnded");
                    LiveSessionInteractorImpl.this.audioConfActive = false;
                }

                @Override
                public void onAudioConfUpdated() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onAudioConfUpdated");
                    LiveSessionInteractorImpl.this.audioConfActive = true;
                }

                @Override
                public void onAudioMuted() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onAudioMutedByHost");
                }

                @Override
                public void onAudioUnmuted() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onAudioUnmutedByHost");
                }
            });
            this.meetEventSubscriber.setVideoListener(new MeetingEventSession.VideoConfListener() {
                @Override
                public void onVideoConfStarted() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onVideoConfStarted");
                    LiveSessionInteractorImpl.this.videoConfActive = true;
                }
            });
            this.meetEventSubscriber.setDocumentListener(new MeetingEventSession.DocumentShareListener() {
                @Override
                public void onPageUpdated(String pageItemId) {
                    // A page update counts as a start. While co-browsing it is reported as QuaraRa
                    // and its page item id is remembered; otherwise it is reported as ScreenShare.
                    if (LiveSessionInteractorImpl.this.isCoBrowsing()) {
                        Log.d(LiveSessionInteractorImpl.TAG, "onQuaraRaStarted");
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onQuaraRaStarted pageItemId=" + pageItemId);
                        LiveSessionInteractorImpl.this.quaraRaPageItemId = pageItemId;
                        if (LiveSessionInteractorImpl.this.meetListener != null) {
                            LiveSessionInteractorImpl.this.meetListener.onComponentStarted(MeetingSdk.MeetingMode.QuaraRa);
                        }
                    } else {
                        Log.d(LiveSessionInteractorImpl.TAG, "onScreenShareStarted");
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (LiveSessionInteractorImpl.this.meetListener != null) {
                            LiveSessionInteractorImpl.this.meetListener.onComponentStarted(MeetingSdk.MeetingMode.ScreenShare);
                        }
                    }

                }

                @Override
                public void onConfUpdated() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onScreenShareConfUpdated");
                    LiveSessionInteractorImpl.this.screenShareActive = true;
                }

                @Override
                public void onConfStarted() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onScreenShareConfStarted");
                    LiveSessionInteractorImpl.this.screenShareActive = true;
                }

                @Override
                public void onConfEnded() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onScreenShareConfEnded");
                    LiveSessionInteractorImpl.this.screenShareActive = false;
                }

                @Override
                public void onPageOpened(String pageItemId) {
                    // A page open that matches the remembered co-browse item stops QuaraRa and
                    // clears the id. Any other id, or no remembered id, is reported as a
                    // screen-share stop.
                    if (LiveSessionInteractorImpl.this.quaraRaPageItemId != null && LiveSessionInteractorImpl.this.quaraRaPageItemId.equals(pageItemId)) {
                        Log.d(LiveSessionInteractorImpl.TAG, "onQuaraRaStopped");
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onQuaraRaStopped pageItemId=" + pageItemId);
                        LiveSessionInteractorImpl.this.quaraRaPageItemId = null;
                        if (LiveSessionInteractorImpl.this.meetListener != null) {
                            LiveSessionInteractorImpl.this.meetListener.onComponentStopped(MeetingSdk.MeetingMode.QuaraRa);
                        }
                    } else {
                        Log.d(LiveSessionInteractorImpl.TAG, "onScreenShareStopped");
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (LiveSessionInteractorImpl.this.meetListener != null) {
                            LiveSessionInteractorImpl.this.meetListener.onComponentStopped(MeetingSdk.MeetingMode.ScreenShare);
                        }
                    }

                }

                @Override
                public void onDocumentClosed() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onScreenSharePaused");
                }

                @Override
                public void onSharingStopped() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onScreenShareResumed");
                }
            });
            this.meetEventSubscriber.setPageSharingListener(new MeetingEventSession.PageSharingListener() {
                @Override
                public void onPageSharingSwitched() {
                    // FilePresenting starts only for a normal shared page outside co-browsing.
                    // isSharingPage also records that page as sharedPage.
                    if (LiveSessionInteractorImpl.this.isSharingPage()) {
                        Log.d(LiveSessionInteractorImpl.TAG, "onPageSharingSwitched fileShareStarted");
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onPageSharingSwitched fileShareStarted");
                        if (LiveSessionInteractorImpl.this.meetListener != null) {
                            LiveSessionInteractorImpl.this.meetListener.onComponentStarted(MeetingSdk.MeetingMode.FilePresenting);
                        }
                    } else {
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(LiveSessionInteractorImpl.TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }

                }

                @Override
                public void onPageSharingStopped() {
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onPageSharingStopped");
                    // The stop is reported only when no normal page is still shared.
                    if (LiveSessionInteractorImpl.this.meetListener != null && !LiveSessionInteractorImpl.this.isSharingPage()) {
                        LiveSessionInteractorImpl.this.meetListener.onComponentStopped(MeetingSdk.MeetingMode.FilePresenting);
                    }

                }

                @Override
                public void onLaserPointCleared(String pageId) {
                }

                @Override
                public void onLaserPointMoved(String pageId, long timeInSeconds, long startTime) {
                }

                @Override
                public void onVideoStatusUpdated(String pageId, int reason, long timeInSeconds) {
                }
            });
            this.meetEventSubscriber.setRecordingListener(new MeetingEventSession.RecordingListener() {
                @Override
                public void onRecordingUpdated(int state) {
                    Log.d(LiveSessionInteractorImpl.TAG, "onRecordStateChanged state=" + state);
                    LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "onRecordStateChanged state=" + state);
                    if (LiveSessionInteractorImpl.this.binderListener != null) {
                        LiveSessionInteractorImpl.this.binderListener.onSessionRecordStateChanged(state);
                    }

                }
            });
        }

        // Runs on every call, including when the session already existed.
        this.meetEventSubscriber.subscribeEvents();
    }

    /**
     * Replaces any previous roster subscription with one under a fresh id. onExecute successes go
     * to handleRostersResponse and onResponse successes to handleRostersUpdated. Failed answers
     * are dropped.
     */
    private void subscribeRosterList() {
        this.logMessage("subscribeRosterList");
        this.unsubscribeRosters();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.rosterRequestId = UUID.randomUUID().toString();
        request.setRequestId(this.rosterRequestId);
        request.setTargetId(this.binderId);
        request.addParam("property", "rosters");
        request.setSubscribe(true);
        this.sdk.fetchBinder(this.rosterRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    LiveSessionInteractorImpl.this.handleRostersResponse(response.getContent());
                }

            }

            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    LiveSessionInteractorImpl.this.handleRostersUpdated(response.getContent());
                }

            }
        });
        this.sdk.setTransferListener(request);
    }

    /**
     * Called after a successful start or join: events first, then chat. Rosters and pages follow
     * later, from the event session's state refresh.
     */
    private void subscribeAll() {
        this.subscribeEvents();
        this.subscribeChatMessages();
    }

    /**
     * Hands the chat id to removeDeviceToken but keeps it, so the next chat subscription reuses
     * the same id.
     */
    private void unsubscribeChat() {
        if (this.chatRequestId != null) {
            this.sdk.removeDeviceToken(this.chatRequestId);
        }

    }

    private void unsubscribePages() {
        if (!StringUtils.isEmpty(this.pagesRequestId)) {
            this.sdk.removeDeviceToken(this.pagesRequestId);
            this.pagesRequestId = null;
        }

    }

    /**
     * Clearing the id makes a repeated call do nothing.
     */
    private void unsubscribeRosters() {
        if (this.rosterRequestId != null) {
            this.sdk.removeDeviceToken(this.rosterRequestId);
            this.rosterRequestId = null;
        }

    }


    /**
     * A null callback is allowed. Failure is logged to the server with the page id before the
     * callback hears of it.
     */
    @Override
    public void switchToPage(String pageId, final Callback<Void> callback) {
        this.logMessage("switchToPage pageId=" + pageId);
        ApiRequest request = new ApiRequest("SWITCH_PAGE");
        request.setTargetId(this.binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("page_id", pageId);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.e(LiveSessionInteractorImpl.TAG, "switchToPage to " + pageId + " failed");
                    LiveSessionInteractorImpl.this.logMessage("switchToPage failed pageId=" + pageId + " error=" + response.getErrorMessage());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * Resolves the local user. The myself_roster value gives a roster key, and that roster's id
     * gives the participant id. A missing participant is created from the roster key and stored,
     * so this getter can grow participants. Returns null before a binder id is known.
     */
    @Override
    public MeetingParticipant getMyRoster() {
        if (this.binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        } else {
            String rosterKey = this.sdk.getAccessToken(this.binderId, "", "myself_roster");
            String participantId = this.sdk.getAccessToken(this.binderId, rosterKey, "id");
            this.myRoster = (RosterParticipant) this.participants.get(participantId);
            if (this.myRoster == null) {
                Log.w(TAG, "getMyRoster, don't find the roster, create new one!");
                this.myRoster = new RosterParticipant(this.sdk, this.binderId, rosterKey);
                this.participants.put(participantId, this.myRoster);
            }

            return this.myRoster;
        }
    }

    @Override
    public boolean isLocked() {
        return this.sdk.verifyCredentials(this.binderId, "", "is_locked");
    }

    /**
     * Example: a page shared earlier and later removed by onBinderPagesDeleted. sharedPage still
     * holds it, but no equal entry is left in pages, so null is returned.
     */
    @Override
    public PageEntity getLastSharedPage() {
        if (this.sharedPage != null) {
            Iterator iterator = this.pages.iterator();

            while (iterator.hasNext()) {
                EntityBase page = (EntityBase) iterator.next();
                if (this.sharedPage.equals(page)) {
                    return this.sharedPage;
                }
            }
        }

        return null;
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * True when any participant other than the local user reports isActive; false for an empty
     * map.
     */
    @Override
    public boolean hasActiveOtherParticipant() {
        Collection values = this.participants.values();
        if (values != null) {
            Iterator iterator = values.iterator();

            while (iterator.hasNext()) {
                MeetingParticipant participant = (MeetingParticipant) iterator.next();
                RosterParticipant roster = (RosterParticipant) participant;
                if (roster.isActive() && !roster.isMyself()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * isHost, isFlexible and isPresenter each ask the sdk for one boolean flag of the current
     * binder, and answer false when there is no sdk.
     */
    @Override
    public boolean isHost() {
        return this.sdk == null ? false : this.sdk.verifyCredentials(this.binderId, (String) null, "is_host");
    }

    /**
     * Removes the first matching occurrence, so a listener added twice stays registered once.
     */
    @Override
    public void removeBinderContentListener(BinderContentListener binderListener) {
        this.binderListeners.remove(binderListener);
    }

    /**
     * Returns the live list, not a copy. A caller that changed it would put it out of step with
     * pagesById.
     */
    @Override
    public List<EntityBase> getPages() {
        return this.pages;
    }

    /**
     * The callback is used without a null check, so it is required.
     */
    @Override
    public void reclaimHost(final Callback<Boolean> callback) {
        this.logMessage("reclaimHost ");
        ApiRequest request = new ApiRequest("RECLAIM_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(LiveSessionInteractorImpl.TAG, "reclaimHost: failed with error=" + response.getErrorMessage());
                    LiveSessionInteractorImpl.this.logMessage("reclaimHost failed with error=" + response.getErrorMessage());
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    @Override
    public void setMeetListener(MeetListener listener) {
        this.meetListener = listener;
    }

    /**
     * Builds START_MEET from the config. Optional ids and the topic are added only when non-empty,
     * and tags are added for the enabled options. On success the session is parsed, the callback
     * gets its id, and subscriptions start; a completed failure goes to onError; a pending answer
     * is only logged.
     */
    @Override
    public void startMeet(SessionController.SessionConfig config, final Callback<String> callback) {
        Log.d(TAG, "startMeet topic=" + config.topic + " meetBinderId=" + config.meetBinderId + " originalBinderId=" + config.originalBinderId);
        ApiRequest req = new ApiRequest("START_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(config.topic)) {
            req.addParam("topic", config.topic);
        }

        if (!TextUtils.isEmpty(config.originalBinderId)) {
            req.addParam("original_board_id", config.originalBinderId);
        }

        if (!TextUtils.isEmpty(config.meetBinderId)) {
            req.addParam("board_id", config.meetBinderId);
        }


        req.addParam("auto_recording", config.autoRecordEnabled);
        req.addParam("is_flexible", Boolean.TRUE);
        List param = new ArrayList();

        try {
            // Example: isAudioCall true, allVideoOn true and hideRecordingCtrl false give the tags
            // API_MXCallFlag=true, API_all_video_on=1 and API_sdk_hide_recording_ctrl=0.
            if (config.isUCCall || config.isAudioCall) {
                Log.d(TAG, "startMeet: call enabled");
                JSONObject callTag = new JSONObject();
                callTag.put("key", "API_MXCallFlag");
                callTag.put("value", Boolean.TRUE.toString());
                param.add(callTag);
            }


            if (config.allVideoOn) {
                JSONObject allVideoTag = new JSONObject();
                allVideoTag.put("key", "API_all_video_on");
                allVideoTag.put("value", "1");
                param.add(allVideoTag);
            }


            if (config.hostVideoOn) {
                JSONObject hostVideoTag = new JSONObject();
                hostVideoTag.put("key", "API_host_video_on");
                hostVideoTag.put("value", "1");
                param.add(hostVideoTag);
            }


            if (config.participantVideoOn) {
                JSONObject participantVideoTag = new JSONObject();
                participantVideoTag.put("key", "API_participant_video_on");
                participantVideoTag.put("value", "1");
                param.add(participantVideoTag);
            }

            if (config.hostMuteParticipantOn) {
                JSONObject muteTag = new JSONObject();
                muteTag.put("key", "API_mute_participants_upon_entry");
                muteTag.put("value", "1");
                param.add(muteTag);
            }


            // The disable-video tag is only added when starting without an existing meet binder
            // id.
            if (config.isVideoDisabled && TextUtils.isEmpty(config.meetBinderId)) {
                Log.d(TAG, "startMeet: video disabled");
                JSONObject disableVideoTag = new JSONObject();
                disableVideoTag.put("key", "API_disable_video");
                disableVideoTag.put("value", "1");
                param.add(disableVideoTag);
            }

            // The recording-control tag is always appended, so tags is sent unless a JSONException
            // ends the block early.
            Log.d(TAG, "startMeet: set recording control");
            JSONObject attr = new JSONObject();
            attr.put("key", "API_sdk_hide_recording_ctrl");
            attr.put("value", config.hideRecordingCtrl ? "1" : "0");
            param.add(attr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "startMeet: tags={}", param);
        if (!param.isEmpty()) {
            req.addParam("tags", param);
        }

        // A personal room supplies its own meet key for the new session.
        if (null != config.personalRoom) {
            req.addParam("meet_key", config.personalRoom.getMeetSessionKey());
        }

        req.addParam("iscall", config.isAudioCall);
        req.addParam("is_restart", config.isRestart);
        Log.d(TAG, "startMeet(), request=" + req);
        this.sdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    LiveSessionInteractorImpl.this.parseAndSubscribeSession(response.getContent());
                    if (callback != null) {
                        callback.onCompleted(LiveSessionInteractorImpl.this.sessionId);
                    }

                    LiveSessionInteractorImpl.this.subscribeAll();
                } else if (response.isCompleted()) {
                    int errorCode = response.getErrorCode();
                    String errorMessage = response.getErrorMessage();
                    Log.e(LiveSessionInteractorImpl.TAG, "startMeet, OnResponse = " + errorCode + " desc=" + errorMessage);
                    callback.onError(errorCode, errorMessage);
                } else {
                    Log.e(LiveSessionInteractorImpl.TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                }

            }
        });
    }

    @Override
    public boolean isUCMeet() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        request.addParam("property", "tags");
        AtomicBoolean callFlag = new AtomicBoolean(false);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    ResponseData content = response.getContent();
                    if (content != null) {
                        List tags = content.getList("tags");
                        if (tags != null) {
                            Iterator iterator = tags.iterator();

                            while (iterator.hasNext()) {
                                ResponseData tagData = (ResponseData) iterator.next();
                                KeyValue tag = new KeyValue();
                                tag.setId(tagData.getString("id"));
                                tag.setObjectId(LiveSessionInteractorImpl.this.binderId);
                                if ("API_MXCallFlag".equals(tag.getName()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                                    callFlag.set(true);
                                }
                            }
                        }
                    }
                }

            }
        });
        return callFlag.get();
    }

    @Override
    public boolean isFlexible() {
        return this.sdk == null ? false : this.sdk.verifyCredentials(this.binderId, (String) null, "is_flexible");
    }

    /**
     * Only SUCCESS completes the callback; any other status goes to onError. A null callback is
     * allowed.
     */
    @Override
    public void unlockMeet(final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_UNLOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        Log.d(TAG, "unlockMeet: req={}", request);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Unlike checkVideoAudioStatus, the local user counts here. The result is true as soon as any
     * participant has a video or audio state other than None.
     */
    @Override
    public boolean hasActiveMedia() {
        Iterator iterator = this.participants.values().iterator();

        MeetingParticipant participant;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            participant = (MeetingParticipant) iterator.next();
        } while (participant.getVideoState() == MeetingParticipant.VideoState.None && participant.getAudioState() == MeetingParticipant.AudioState.None);

        return true;
    }

    /**
     * Sends UPDATE_BOARD with iscall false. Without a binder id it only logs, and the callback is
     * never called.
     */
    @Override
    public void switchToMeet(final Callback<Void> callback) {
        if (StringUtils.isEmpty(this.binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
        } else {
            this.logMessage("switchToMeet()");
            ApiRequest request = new ApiRequest("UPDATE_BOARD");
            request.setRequestId(UUID.randomUUID().toString());
            request.setTargetId(this.binderId);
            request.addParam("iscall", Boolean.FALSE);
            Log.d(TAG, "switchToMeet(), request={}", request);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        LiveSessionInteractorImpl.this.logMessage("switchToMeet() success!");
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        LiveSessionInteractorImpl.this.logMessage("switchToMeet() failed!");
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }

                }
            });
        }
    }

    /**
     * Sends the same request as fetchRecordingUrl but reports through EventListener2. The url is
     * null when the response has no content.
     */
    @Override
    public void queryRecordingUrl(final EventListener2 listener) {
        ApiRequest request = new ApiRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        request.putExtra("supress_feed", Boolean.TRUE);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    ResponseData content = response.getContent();
                    String url = null;
                    if (content != null) {
                        url = content.getString("url");
                    }

                    if (listener != null) {
                        listener.onSuccess(url, (String) null, (String) null);
                    }
                } else if (listener != null) {
                    listener.onFailure(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * EventBus subscriber, registered in init and unregistered in cleanup. Only kind 506 is
     * handled, and only while this client is presenter. The payload is read as a Long timestamp
     * and pageIndex as the status, then sent for the current sharing page without a callback.
     */
    @Subscribe
    public void onSubscribeEvent(Envelope event) {
        if (event.getKind() == 506 && this.isPresenter()) {
            long timestamp = (Long) event.payload;
            int status = event.pageIndex;
            EntityBase page = (EntityBase) this.getSharingPage();
            if (page != null) {
                this.setVideoStatus(page.getId(), status, timestamp, (Callback) null);
            }
        }

    }

    /**
     * The participant must be a RosterParticipant for its roster id, and the callback is required
     * on both paths.
     */
    @Override
    public void setPresenterTo(final MeetingParticipant participant, final Callback<Boolean> callback) {
        this.logMessage("setPresenterTo participant=" + participant);
        ApiRequest request = new ApiRequest("SET_PRESENTER");
        request.setTargetId(this.binderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("roster_id", ((RosterParticipant) participant).getId());
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(LiveSessionInteractorImpl.TAG, "setPresenterTo failed to set presenter to " + ((RosterParticipant) participant).getEmail());
                    LiveSessionInteractorImpl.this.logMessage("setPresenterTo error=" + response.getErrorMessage());
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Sends a prepared JOIN_MEET request, either from MeetQueryCallback directly or from
     * AutoRecordingCallback after it has set auto_recording. Response handling matches startMeet,
     * including a required callback on completed failures.
     */
    public void sendJoinMeet(ApiRequest request, final Callback<String> callback) {
        Log.d(TAG, "request==" + request);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    LiveSessionInteractorImpl.this.parseAndSubscribeSession(response.getContent());
                    if (callback != null) {
                        callback.onCompleted(LiveSessionInteractorImpl.this.sessionId);
                    }

                    LiveSessionInteractorImpl.this.subscribeAll();
                } else if (response.isCompleted()) {
                    int errorCode = response.getErrorCode();
                    String errorMessage = response.getErrorMessage();
                    Log.e(LiveSessionInteractorImpl.TAG, "joinMeet OnResponse = " + errorCode + " desc=" + errorMessage);
                    callback.onError(errorCode, errorMessage);
                } else {
                    Log.e(LiveSessionInteractorImpl.TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }

            }
        });
    }

    /**
     * The participant must be a RosterParticipant, and the callback is required on both paths.
     */
    @Override
    public void setHostTo(final MeetingParticipant participant, final Callback<Boolean> callback) {
        this.logMessage("setHostTo participant=" + participant);
        ApiRequest request = new ApiRequest("SET_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        request.addParam("roster_id", ((RosterParticipant) participant).getId());
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(LiveSessionInteractorImpl.TAG, "setHostTo failed to set host to " + ((RosterParticipant) participant).getEmail());
                    LiveSessionInteractorImpl.this.logMessage("setHostTo failed error=" + response.getErrorMessage());
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    @Override
    public boolean isPresenter() {
        if (this.sdk == null) {
            return false;
        } else {
            boolean presenter = this.sdk.verifyCredentials(this.binderId, (String) null, "is_presenter");
            Log.d(TAG, "isPresenter() isPresenter=" + presenter);
            return presenter;
        }
    }

    /**
     * The server log is written before the page id is checked. A null or empty id sends nothing,
     * and the callback is never called.
     */
    @Override
    public void setVideoStatus(String pageId, int status, long timestamp, final Callback<Void> callback) {
        String tag = TAG;
        String message = "setVideoStatus pageId=" + pageId + " status=" + status;
        this.logToServer(tag, message);
        if (pageId != null && !pageId.isEmpty()) {
            ApiRequest request = new ApiRequest("VIDEO_UPDATE_STATUS");
            request.setRequestId(UUID.randomUUID().toString());
            request.setTargetId(this.binderId);
            request.addParam("page_id", pageId);
            request.addParam("state", status);
            request.addParam("timestamp", timestamp);
            Log.d(tag, "setVideoStatus(), req=" + request);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "setVideoStatus with error=" + response);
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }

                }
            });
        } else {
            Log.w(TAG, "setVideoStatus(), <page> cannot be null!");
        }

    }

    /**
     * Requests the presenter role for the local roster. GRAB_ON_IDLE is sent only when true.
     * getMyRoster may insert the local user into participants, and the callback is required.
     */
    @Override
    public void grabPresenter(boolean grabOnIdle, final Callback<Boolean> callback) {
        this.logMessage("setPresenterTo participant=" + this.getMyRoster());
        ApiRequest request = new ApiRequest("SET_PRESENTER");
        request.setTargetId(this.binderId);
        request.setRequestId(UUID.randomUUID().toString());
        if (grabOnIdle) {
            request.addParam("GRAB_ON_IDLE", Boolean.TRUE);
        }

        request.addParam("roster_id", ((RosterParticipant) this.getMyRoster()).getId());
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(LiveSessionInteractorImpl.TAG, "setPresenterTo failed to set presenter to " + ((RosterParticipant) LiveSessionInteractorImpl.this.getMyRoster()).getEmail());
                    LiveSessionInteractorImpl.this.logMessage("setPresenterTo error=" + response.getErrorMessage());
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Keeps one RosterParticipant for the presenter and rebuilds it when its participant id no
     * longer equals the presenter roster key. It is never added to participants.
     */
    @Override
    public MeetingParticipant getPresenterRoster() {
        if (this.sdk == null) {
            return null;
        } else {
            String rosterKey = this.sdk.getAccessToken(this.binderId, (String) null, "presenter_roster");
            if (this.presenterRoster != null && StringUtils.isEqual(this.presenterRoster.getParticipantId(), rosterKey)) {
                return this.presenterRoster;
            } else {
                this.presenterRoster = new RosterParticipant(this.sdk, this.binderId, rosterKey);
                return this.presenterRoster;
            }
        }
    }

    /**
     * Returns 0 without an sdk. isRecordingActive compares this value with the STOPPED state.
     */
    @Override
    public int getRecordingStatus() {
        return this.sdk == null ? 0 : this.sdk.getUnreadCount(this.binderId, (String) null, "recording_status");
    }

    /**
     * Returns null when the binder has no user_board id.
     */
    @Override
    public UserBinder getUserBinder() {
        UserBinder userBinder = null;
        String userBinderId = this.sdk.getAccessToken(this.binderId, "", "user_board");
        if (!StringUtils.isEmpty(userBinderId)) {
            userBinder = new UserBinder();
            userBinder.setId(userBinderId);
            userBinder.setObjectId(this.sdk.getUserId());
        }

        return userBinder;
    }

    /**
     * Only SUCCESS completes the callback; any other status goes to onError. A null callback is
     * allowed.
     */
    @Override
    public void lockMeet(final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_LOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        Log.d(TAG, "lockMeet: req={}", request);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Each invitee list is sent only when non-empty. Cross-org ids become one entry per org; for
     * example {o1: [u1, u2]} is sent as [{org_id: o1, unique_ids: [u1, u2]}], in the map's key
     * order.
     */
    @Override
    public void inviteToMeet(@Nullable List<String> phones, List<String> emails, List<String> ids, List<String> rosterUniqueIds, List<String> teamIds, Map<String, List<String>> crossOrgIds, String name, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("MEET_INVITE_IN_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        if (!CollectionUtils.isEmpty(phones)) {
            request.addParam("phone_nums", phones);
        }

        if (emails != null && !emails.isEmpty()) {
            request.addParam("emails", emails);
        }

        if (ids != null && !ids.isEmpty()) {
            request.addParam("user_ids", ids);
        }

        if (rosterUniqueIds != null && !rosterUniqueIds.isEmpty()) {
            request.addParam("unique_ids", rosterUniqueIds);
        }

        if (teamIds != null && !teamIds.isEmpty()) {
            request.addParam("team_ids", teamIds);
        }

        if (crossOrgIds != null && !crossOrgIds.isEmpty()) {
            List orgEntries = new ArrayList();

            for (String orgId : crossOrgIds.keySet()) {
                Map orgEntry = new HashMap();
                orgEntry.put("org_id", orgId);
                orgEntry.put("unique_ids", crossOrgIds.get(orgId));
                orgEntries.add(orgEntry);
            }

            request.addParam("cross_org_unique_ids", orgEntries);
        }

        this.logMessage("inviteToMeet(), req = " + request);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    LiveSessionInteractorImpl.this.logMessage("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    LiveSessionInteractorImpl.this.logMessage("inviteToMeet(), failed with error=" + response.getErrorMessage() + " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * This and isScreenSharing both need page sharing started and a special sharing page.
     * Co-browsing decides which of the two applies, so at most one of them is true.
     */
    @Override
    public boolean isQuaraRaSharing() {
        if (!this.isPageSwitched()) {
            return false;
        } else {
            PageEntity page = this.getSharingPage();
            if (page == null) {
                return false;
            } else {
                return page.isSpecialPageType() && this.isCoBrowsing();
            }
        }
    }

    @Override
    public boolean isScreenSharing() {
        if (!this.isPageSwitched()) {
            return false;
        } else {
            PageEntity page = this.getSharingPage();
            if (page == null) {
                return false;
            } else {
                return page.isSpecialPageType() && !this.isCoBrowsing();
            }
        }
    }

    /**
     * True only when the stored session video status equals 10.
     */
    @Override
    public boolean isOtherVideoStarted() {
        long status = this.sdk.getLastSyncTime(this.binderId, (String) null, "session_video_status");
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", this.binderId, status);
        return status == 10L;
    }

    /**
     * Returns null before a binder id is known.
     */
    @Override
    public String getMeetShareActionRoster() {
        if (this.binderId == null) {
            Log.e(TAG, "getMeetShareActionRoster, Meet isn't initialized!");
            return null;
        }
        return this.sdk.getAccessToken(this.binderId, "", "page_share_actor_id");
    }

    @Override
    public boolean isChatStarted() {
        return this.chatStarted;
    }

    /**
     * Turns the shared page id into a cached page. An unknown id gets a placeholder PageEntity in
     * pagesById but not in pages, so getPage finds it while getPages does not.
     */
    @Override
    public PageEntity getSharingPage() {
        if (this.sdk != null && this.binderId != null) {
            String pageId = this.sdk.getAccessToken(this.binderId, (String) null, "page_share_sharing_page");
            if (StringUtils.isNotEmpty(pageId)) {
                PageEntity page = (PageEntity) this.pagesById.get(pageId);
                if (page == null) {
                    page = new PageEntity();
                    page.setObjectId(this.binderId);
                    page.setId(pageId);
                    this.pagesById.put(pageId, page);
                }

                return page;
            }
        }

        return null;
    }

    /**
     * True for a normal, non-special shared page outside co-browsing. As a side effect it stores
     * that page in sharedPage, which getLastSharedPage reads later.
     */
    @Override
    public boolean isSharingPage() {
        if (!this.isPageSwitched()) {
            return false;
        } else {
            PageEntity page = this.getSharingPage();
            if (page != null && !page.isSpecialPageType()) {
                if (this.isCoBrowsing()) {
                    return false;
                } else {
                    this.sharedPage = page;
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Returns null before a binder id, or when the binder has no host roster. An unknown host gets
     * a new RosterParticipant that, unlike in getMyRoster, is not stored.
     */
    @Override
    public MeetingParticipant getHostRoster() {
        if (this.binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        } else {
            String rosterKey = this.sdk.getAccessToken(this.binderId, "", "host_roster");
            if (TextUtils.isEmpty(rosterKey)) {
                return null;
            } else {
                String participantId = this.sdk.getAccessToken(this.binderId, rosterKey, "id");
                RosterParticipant roster = (RosterParticipant) this.participants.get(participantId);
                if (roster == null) {
                    Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
                    roster = new RosterParticipant(this.sdk, this.binderId, rosterKey);
                }

                return roster;
            }
        }
    }

    /**
     * Without an sdk there is nothing to stop, and the callback completes at once.
     */
    @Override
    public void stopPageSharing(final Callback<Void> callback) {
        this.logMessage("stopPageSharing mSdk=" + this.sdk);
        if (this.sdk == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }

        } else {
            ApiRequest request = new ApiRequest("STOP_PAGE_SHARING");
            request.setRequestId(UUID.randomUUID().toString());
            request.setTargetId(this.binderId);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        LiveSessionInteractorImpl.this.logMessage("stopPageSharing failed with error=" + response.getErrorMessage() + " errorCode=" + response.getErrorCode());
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }

                }
            });
        }
    }

    /**
     * On success the url is null when the response has no content. A null callback is allowed on
     * both paths.
     */
    @Override
    public void fetchRecordingUrl(final Callback<String> callback) {
        this.logMessage("fetchRecordingUrl");
        ApiRequest request = new ApiRequest("GET_MEET_RECORDING_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        request.putExtra("supress_feed", Boolean.TRUE);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    ResponseData content = response.getContent();
                    String url = null;
                    if (content != null) {
                        url = content.getString("url");
                    }

                    if (callback != null) {
                        callback.onCompleted(url);
                    }
                } else {
                    LiveSessionInteractorImpl.this.logMessage("fetchRecordingUrl failed with error=" + response.getErrorMessage());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * Also finds the placeholder pages that getSharingPage adds.
     */
    @Override
    public PageEntity getPage(String pageId) {
        return pageId == null ? null : (PageEntity) this.pagesById.get(pageId);
    }

    /**
     * Must run before any other call, since almost every method uses the sdk stored here. It also
     * creates the chat request id and registers for EventBus events; cleanup unregisters.
     */
    @Override
    public void init(BinderSdk sdk, BinderListener binderListener, ParticipantListener participantListener) {
        Log.w(TAG, "init");
        this.sdk = sdk;
        this.binderListener = binderListener;
        this.rosterListener = participantListener;
        this.chatRequestId = UUID.randomUUID().toString();
        EventBus.getDefault().register(this);
    }

    /**
     * Builds JOIN_MEET without sending it. queryMeet runs first, and MeetQueryCallback sends the
     * request, possibly after AutoRecordingCallback adds auto_recording. The query uses the same
     * key, so an empty session id sends nothing and the callback never hears back.
     */
    @Override
    public void joinMeet(String sessionId, final String name, final String email, @Nullable final String password, final Callback<String> callback) {
        Log.d(TAG, "joinMeet sessionId=" + sessionId);
        final ApiRequest req = new ApiRequest("JOIN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(sessionId)) {
            req.addParam("meet_key", sessionId);
        }

        if (!TextUtils.isEmpty(name)) {
            req.addParam("my_roster_name", name);
        }

        if (!TextUtils.isEmpty(email)) {
            req.addParam("my_roster_email", email);
        }

        if (!TextUtils.isEmpty(password)) {
            req.addParam("password", password);
        }

        this.queryMeet(sessionId, new MeetQueryCallback(this, req, callback));
    }

    /**
     * Replaces any page subscription with one under a fresh id. The callback only sees onExecute
     * answers, through handlePagesResponse; onResponse answers go to handlePagesUpdate.
     * fetchBinder receives the callback before the request is filled in and passed to
     * setTransferListener.
     */
    @Override
    public void retrievePages(final Callback<List<EntityBase>> callback) {
        String tag = TAG;
        String message = "retrievePages";
        this.logToServer(tag, message);
        this.unsubscribePages();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.pagesRequestId = UUID.randomUUID().toString();
        this.sdk.fetchBinder(this.pagesRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse response, String err) {
                LiveSessionInteractorImpl.this.handlePagesResponse(response, callback);
            }

            @Override
            public void onResponse(ApiResponse response, String err) {
                LiveSessionInteractorImpl.this.handlePagesUpdate(response);
            }
        });
        request.setRequestId(this.pagesRequestId);
        request.setTargetId(this.binderId);
        request.setSubscribe(true);
        request.addFlag("is_load_pages");
        request.addParam("property", "files");
        Log.d(TAG, "retrievePages(), req=" + request);
        this.sdk.setTransferListener(request);
    }

    /**
     * A null target only logs, and the callback is not called.
     */
    @Override
    public void expelUser(RosterParticipant target, final Callback<Void> callback) {
        if (target == null) {
            Log.w(TAG, "expelUser: no target roster!");
        } else {
            ApiRequest request = new ApiRequest("REMOVE_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setTargetId(this.binderId);
            request.addParam("roster_id", target.getId());
            Log.d(TAG, "expelUser: req={}", request);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Completes the deferred end prepared in onEnded: true fires onSessionEnded, false does
     * nothing more. Before onEnded, or without a save listener, nothing happens.
     */
    @Override
    public void notifySaveMeetFilesHandler(boolean result) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", result);
        if (this.saveMeetFilesListener == null) {
            Log.w(TAG, "notifySaveMeetFilesHandler: listener is empty!");
        } else {
            if (this.saveMeetFilesHandler != null) {
                this.saveMeetFilesHandler.handle(result);
            }

        }
    }

    /**
     * True once onEnded has run while a save listener was set, since that is where the handler is
     * created. cleanup clears both.
     */
    @Override
    public boolean isMeetEndPassively() {
        boolean passive = this.saveMeetFilesListener != null && this.saveMeetFilesHandler != null;
        Log.i(TAG, "isMeetEndPassively: ret={}", passive);
        return passive;
    }

    /**
     * A null or empty list only logs, and the callback is not called. The local caches are not
     * changed here; handlePagesUpdate removes files when a DELETE entry arrives.
     */
    @Override
    public void deleteFiles(@NonNull List<BinderFile> files, final Callback<Void> callback) {
        if (files != null && !files.isEmpty()) {
            this.logToServer(TAG, "deleteFiles files=" + files);
            ApiRequest request = new ApiRequest("DELETE_FILE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setTargetId(this.binderId);
            // force is set when the sdk reports an account for this binder.
            if (this.sdk.hasAccount(this.binderId)) {
                request.setForce(true);
            }

            List fileIds = new ArrayList();
            Iterator iterator = files.iterator();

            while (iterator.hasNext()) {
                BinderFile file = (BinderFile) iterator.next();
                fileIds.add(file.getId());
            }

            request.addParam("files", fileIds);
            Log.d(TAG, "deleteFiles(), req={}", request);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        LiveSessionInteractorImpl.this.logToServer(LiveSessionInteractorImpl.TAG, "deleteFiles with error=" + response);
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }

                }
            });
        } else {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
        }
    }

    /**
     * Looks the session's meet up again by its key (USER_QUERY_USERBOARD_BY_MEET_KEY).
     */
    public void fetchSessionInfo(final Callback<Void> callback) {
        // The UserBinder from the query is dropped; only success or failure reaches the caller.
        // With no session id the query returns early, and the callback is never called.
        this.queryMeet(this.sessionId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * The callback is told once, the next time the session is up to date.
     */
    public void addSyncListener(Callback<Void> callback) {
        // Null is ignored. Stored callbacks run and are removed in onStateRefresh.
        if (callback != null) {
            this.syncCallbacks.add(callback);
        }
    }

    /**
     * Sets the page remembered as the last shared one (null forgets it, e.g. before that page is
     * deleted).
     */
    public void setActiveElement(PageEntity page) {
        this.sharedPage = page;
    }

    /**
     * These two getters mirror the edge flags kept by checkVideoAudioStatus.
     */
    public boolean isAudioStarted() {
        return this.audioStarted;
    }

    public boolean isVideoStarted() {
        return this.videoStarted;
    }

    /**
     * True while the session's audio conference runs (between its started and ended events).
     */
    public boolean isAudioJoined() {
        return this.audioConfActive;
    }

    /**
     * A screen share conference or a shared page counts as sharing.
     */
    public boolean isSharingActive() {
        return this.screenShareActive || this.isPageSwitched();
    }

    /**
     * Started once startMeet or joinMeet has given the session its key.
     */
    public boolean isMeetingStarted() {
        return !TextUtils.isEmpty(this.sessionId);
    }

    /**
     * A recording exists unless its status is stopped (started, paused or resumed).
     */
    public boolean isRecordingActive() {
        return this.getRecordingStatus() != SessionController.SessionState.STOPPED.getValue();
    }

    /**
     * An explicit sessionId overrides the stored one, and every list is passed as given, including
     * null ones. With a null callback the response is ignored.
     */
    @Override
    public void updateSessionSettings(@Nullable List<String> participants, @Nullable List<String> rosterPerms,
                                      @Nullable List<String> contentPerms, @Nullable List<String> otherPerms,
                                      @Nullable List<String> msgPerms, @Nullable Map<String, List<String>> emailPerms,
                                      @Nullable String sessionId, @Nullable final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_SESSION_SETTINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(this.binderId);
        request.addParam("meet_key", sessionId != null ? sessionId : this.sessionId);
        request.addParam("participants", participants);
        request.addParam("roster_perms", rosterPerms);
        request.addParam("content_perms", contentPerms);
        request.addParam("other_perms", otherPerms);
        request.addParam("msg_perms", msgPerms);
        request.addParam("email_perms", emailPerms);
        this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String err) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * False until both an sdk and a binder id exist.
     */
    public boolean isPageSwitched() {
        if (this.sdk != null && !TextUtils.isEmpty(this.binderId)) {
            boolean switched = this.sdk.verifyCredentials(this.binderId, (String) null, "page_share_is_started");
            Log.d(TAG, "isPageSwitched switched=" + switched);
            return switched;
        } else {
            return false;
        }
    }

    /**
     * A non-null listener makes onEnded wait for notifySaveMeetFilesHandler before reporting the
     * end.
     */
    @Override
    public void setSaveMeetFilesListener(SelectionListener sel) {
        Log.i(TAG, "setSaveMeetFilesListener: listener={}", sel);
        this.saveMeetFilesListener = sel;
    }

    /**
     * Releases the event session so the next subscribeEvents builds a new one. It also drops the
     * chat, roster and page request ids, the listeners and the end handler, and unregisters from
     * EventBus. binderId, sessionId, participants, the page and file caches, content listeners and
     * sync callbacks are kept.
     */
    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (this.meetEventSubscriber != null) {
            this.meetEventSubscriber.release();
            this.meetEventSubscriber = null;
        }

        this.unsubscribeChat();
        this.unsubscribeRosters();
        this.unsubscribePages();
        this.rosterListener = null;
        this.binderListener = null;
        this.meetListener = null;
        this.presenterRoster = null;
        this.saveMeetFilesListener = null;
        this.saveMeetFilesHandler = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Binder2 getBinder() {
        return this.binderEntity;
    }

    /**
     * Returns an empty string, not null, before there is an sdk and a binder id.
     */
    @Override
    public String getTopic() {
        if (this.sdk != null && !TextUtils.isEmpty(this.binderId)) {
            return this.sdk.getAccessToken(this.binderId, "", "topic");
        }
        return "";
    }

    @Override
    public String getBinderId() {
        return this.binderId;
    }

    /**
     * Linear search that returns the first participant with this ssrc, or null.
     */
    @Override
    public MeetingParticipant findParticipantBySsrc(long ssrc) {
        Iterator iterator = this.participants.values().iterator();

        MeetingParticipant participant;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            participant = (MeetingParticipant) iterator.next();
        } while (((RosterParticipant) participant).getSsrc() != ssrc);

        return participant;
    }

    /**
     * Returns a copy, so callers can change it without touching the map.
     */
    @Override
    public List<MeetingParticipant> getParticipants() {
        return new ArrayList(this.participants.values());
    }

    /**
     * With no session id the callback completes with TRUE at once. Otherwise ignorable errors
     * count as success, and only other failures reach onError.
     */
    @Override
    public void leaveMeet(final Callback<Boolean> callback) {
        String tag = TAG;
        String message = "leaveMeet mSessionId=" + this.sessionId;
        this.logToServer(tag, message);
        if (!TextUtils.isEmpty(this.sessionId)) {
            ApiRequest request = new ApiRequest("LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addParam("meet_key", this.sessionId);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (callback == null) {
                        Log.w(LiveSessionInteractorImpl.TAG, "leaveMeet callback is null!");
                    } else if (!response.isSuccess() && !response.isIgnorable()) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    } else {
                        callback.onCompleted(Boolean.TRUE);
                    }

                }
            });
        } else if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        } else {
            Log.w(TAG, "leaveMeet mSessionId is null!");
        }

    }

    /**
     * Pending responses are skipped, and the callback is required once a response completes. With
     * no session id nothing is sent and the callback never runs.
     */
    @Override
    public void endMeet(final Callback<Boolean> callback) {
        if (!TextUtils.isEmpty(this.sessionId)) {
            ApiRequest request = new ApiRequest("END_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addParam("meet_key", this.sessionId);
            this.sdk.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String err) {
                    if (!response.isCompleted()) {
                        return;
                    }

                    if (response.isSuccess()) {
                        callback.onCompleted(Boolean.TRUE);
                    } else {
                        Log.w(LiveSessionInteractorImpl.TAG, "endMeet response=" + response.toString());
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Returns a copy, in filesById insertion order.
     */
    @Override
    public List<BinderFile> getFiles() {
        return new ArrayList(this.filesById.values());
    }

    @Override
    public MeetingParticipant getParticipant(String participantId) {
        return this.participants.get(participantId);
    }

    @Override
    public void addBinderContentListener(BinderContentListener binderListener) {
        this.binderListeners.add(binderListener);
    }

    /**
     * Posts only when an sdk and binder id exist and the policy allows it. A call from another
     * thread is handed to mainHandler, so postServerLog runs on the looper of the thread that
     * built this object.
     */
    @Override
    @MainThread
    public synchronized void logToServer(String tag, String message) {
        if (this.sdk != null && !TextUtils.isEmpty(this.binderId)) {
            // Logging is allowed until the policy has decided, because isLogEnabled treats an
            // unset state as on.
            if (this.serverLogPolicy.isLogEnabled()) {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    this.postServerLog(tag, message);
                } else {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveSessionInteractorImpl.this.postServerLog(tag, message);
                        }
                    });
                }

            }
        } else {
            Log.e(TAG, "postServerLog isdk is invalid!");
        }
    }

    /**
     * Used to split page-share events and sharing checks between QuaraRa and ScreenShare.
     */
    private boolean isCoBrowsing() {
        return this.sdk.verifyCredentials(this.binderId, (String) null, "desktop_share__is_cobrowsing");
    }

    /**
     * Same as logToServer, but with the class name as the tag instead of TAG.
     */
    private void logMessage(String message) {
        this.logToServer("LiveSessionInteractorImpl", message);
    }

    // Decides whether this client sends its logs to the server: host, presenter, or one of the first 50 rosters.
    private class ServerLogPolicy {
        private boolean host;
        private boolean presenter;
        /**
         * rosterIndex is accepted once, and logOn stays null until the first decision; null means
         * undecided for both.
         */
        private Integer rosterIndex;
        private Boolean logOn;

        ServerLogPolicy() {
            this.host = false;
            this.presenter = false;
            this.rosterIndex = null;
            this.logOn = null;
        }

        /**
         * Sends RESET_MEET_LOG_SEND_STATUS only on a change or the first decision, with is_stop as
         * the negated state. The response is only logged, and logOn is updated whatever the
         * outcome.
         */
        private void applyLogState(boolean newState) {
            if (this.logOn == null || this.logOn != newState) {
                Log.i(LiveSessionInteractorImpl.TAG, new StringBuilder().append("ServerLogPolicy, set server log ").append(newState ? "ON" : "OFF").toString());
                ApiRequest req = new ApiRequest("RESET_MEET_LOG_SEND_STATUS");
                req.setRequestId(UUID.randomUUID().toString());
                req.addParam("meet_key", LiveSessionInteractorImpl.this.sessionId);
                req.addParam("is_stop", !newState);
                Log.d(LiveSessionInteractorImpl.TAG, "ServerLogPolicy, request={}", req);
                LiveSessionInteractorImpl.this.sdk.createBinder(req, new BinderSdk.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response, String err) {
                        Log.d(LiveSessionInteractorImpl.TAG, "ServerLogPolicy, response={}", response);
                    }
                });
            }

            this.logOn = newState;
        }

        /**
         * Only a change re-evaluates the state; setPresenter does the same.
         */
        void setHost(boolean host) {
            if (this.host != host) {
                this.host = host;
                Log.d(LiveSessionInteractorImpl.TAG, "ServerLogPolicy, isHost " + host);
                this.updateLogState();
            }

        }

        void setPresenter(boolean presenter) {
            if (this.presenter != presenter) {
                this.presenter = presenter;
                Log.d(LiveSessionInteractorImpl.TAG, "ServerLogPolicy, isPresenter " + presenter);
                this.updateLogState();
            }

        }

        /**
         * Only the first index is kept; later roster counts are ignored.
         */
        void setRosterIndex(int rosterIndex) {
            if (this.rosterIndex == null) {
                this.rosterIndex = rosterIndex;
                Log.d(LiveSessionInteractorImpl.TAG, "ServerLogPolicy, roster index is " + rosterIndex + ", max index is 50");
                this.updateLogState();
            }
        }

        /**
         * Acts only while logging is not on, so once on it is never switched off here. Host or
         * presenter turns it on; otherwise the roster index decides, and without an index nothing
         * changes. Example: index 60 and no role sends off, then a later setHost(true) sends on.
         */
        void updateLogState() {
            if (this.logOn == null || !this.logOn) {
                if (!this.host && !this.presenter) {
                    if (this.rosterIndex != null) {
                        this.applyLogState(this.rosterIndex < 50);
                    }
                } else {
                    this.applyLogState(true);
                }
            }

        }

        boolean isLogEnabled() {
            return this.logOn == null || this.logOn;
        }
    }
}
