/*
 * Drives a live-meeting chat and share screen: it keeps the board id, the attached view and helper
 * objects, and passes chat sends, file uploads and share-link requests to the meeting's chat
 * provider or to the binder helpers. setData must run before attachView, because it creates the
 * URL fetcher, the meeting session and the document that later calls use. cleanup releases those
 * helpers and clears the cached annotations. Results come back through callbacks that update the
 * view only while one is attached. Roster and recording changes arrive as events handled by the
 * two subscriber methods.
 */
package app.livechat;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.meetsdk.DalraRix;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import app.binder.model.BinderElement;

import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.EventListener2;
import app.callback.PageController;

import app.board.GroupManager;
import app.board.SessionManager;

import core.AppContext;
import org.greenrobot.eventbus.Subscribe;
import app.signing.FileInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.fileinfo.AnnotationSource;

public class SharePresenter implements ChatPresenter, AnnotationSource {

    private static final String TAG = "d";
    /**
     * Stays null until setData; share links are built as base URL + "/board/" + boardId + id, so
     * both share methods depend on it being set.
     */
    private String boardId = null;
    /**
     * Null whenever no view is attached; every asynchronous callback and event handler checks it
     * before touching the UI.
     */
    private ShareView view;
    /**
     * Taken from SessionManager in setData; isChatEnabled dereferences it without a check, so
     * setData has to run first.
     */
    private app.board.GroupManager meetSession;
    private ChatMessageApi entityLoader;
    private BinderApi2 publicUrlFetcher;
    protected Binder2 document;
    /**
     * Holds the last annotation list stored by the load callback in getAnnotations; cleanup resets
     * it to null.
     */
    private AtomicReference<List<BinderElement>> elements = new AtomicReference();

    @Override
    public void setData(String boardId) {
        this.boardId = boardId;
        // Paired with removeSticky in cleanup, which undoes this posting.
        StickyEventManager.postSticky(this);

        meetSession = app.board.SessionManager.getInstance().getSessionInfo();

        // The document carries only the board id and is what markMessageRead receives.
        this.document = new Binder2();
        this.document.setObjectId(boardId);

        this.entityLoader = new ChatFileCreator();
        this.entityLoader.markMessageRead(document);

        // shareLink, shareFiles and attachView use this fetcher; cleanup sets it to null, after
        // which both share methods return early.
        this.publicUrlFetcher = new BinderRepository();
    }

    @Override
    public void sendMessage(final String message) {
        // With no chat provider the message is dropped without notice; with one, the outcome is
        // only logged, never shown.
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            LiveMeetManager.getInstance().getChatProvider().rename(message, new DalraRix<Void>() {

                @Override
                public void onCompleted(Void iVoid) {
                    Log.d(TAG, "sendChat(), success={}", iVoid);
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(TAG, "sendChat(), code={}, message={}", meetError.getCode(), meetError.getMessage());
                }
            });
        }
    }

    @Override
    public void shareLink(String id, ResourceEntity resource, BinderFile file) {
        // A null resource returns before any progress indicator or request, so the view sees
        // nothing.
        if (resource == null) {
            return;
        }
        String name = resource.getDisplayName();
        if (publicUrlFetcher != null) {
            // Progress is shown before the request, and both outcomes below hide it again.
            if (view != null) {
                view.showProgress();
            }
            publicUrlFetcher.updateRecord(resource, new EventListener2() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String pingyin_url = AppContext.getInstance().getBaseUrl() + "/board/" + boardId + id;
                    // Keeps everything from the last "&t=" onward: a downloadUrl ending in
                    // "?x=1&t=9" gives base + "/board/B" + id + "&t=9" for boardId "B".
                    // downloadUrl must contain "&t=", since lastIndexOf would return -1 and
                    // substring(-1) throws.
                    String shareLink = pingyin_url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.showShareLink(shareLink, name, file);
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMessage);
                    if (view != null) {
                        // On failure the resource's own URL and file are shared instead of the
                        // passed file; an error is shown only when that URL is empty.
                        String url = resource.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            view.showError22(errorCode, errorMessage);
                        } else {
                            view.showShareLink(url, name, resource.getResourceFile());
                        }
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void attachView(ShareView view) {
        this.view = view;

        // publicUrlFetcher is used here without a null check, so this needs setData first and
        // fails after cleanup.
        publicUrlFetcher.fetchBinderInfo(this.boardId, null);

        // The roster is filled only if a chat provider exists once joinChat returns. Later
        // changes arrive through the participant events.
        LiveMeetManager.getInstance().joinChat();
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            this.view.setListItems(LiveMeetManager.getInstance().getChatProvider().getParticipants());
        }
    }

    @Override
    public void cleanup() {
        // Helpers are nulled after cleanup so later share calls take their early return, and the
        // null checks let a second cleanup skip them.
        StickyEventManager.removeSticky(this);
        if (entityLoader != null) {
            entityLoader.cleanup();
            entityLoader = null;
        }

        if (publicUrlFetcher != null) {
            publicUrlFetcher.cleanup();
            publicUrlFetcher = null;
        }
        // Until another load completes, getAnnotations returns null.
        elements.set(null);
    }

    @Override
    public void shareFiles(final String id, List<PageEntity> pages, boolean keepOriginal) {
        if (pages == null || pages.isEmpty() || publicUrlFetcher == null) {
            return;
        }
        // Only the first page decides the file name, but all pages are handed to moveFiles2.
        final PageEntity page = pages.get(0);
        BinderFile file = page.getFile();
        String fileName;
        if (file != null) {
            fileName = file.getName();
        } else {
            fileName = null;
        }
        // With no file or an empty name the page sequence is used, e.g. sequence 3 gives "3".
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }
        // Page-type codes only append an extension here; both checks run, so a name could take
        // only the one matching its type.
        if (page.getPageType() == 70) {
            fileName += ".mp4";
        }
        if (page.getPageType() == 20) {
            fileName += ".html";
        }
        // Cuts at the first dot and appends ".pdf": "report.final.docx" becomes "report.pdf", and
        // "3.mp4" becomes "3.pdf".
        if (!keepOriginal) {
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }
            fileName += ".pdf";
        }
        if (view != null) {
            view.showProgress();
        }
        BinderFileInteractor fileRequest = new BinderFileManager();

        // The current binder is passed to signDocument on the same new BinderFileManager before
        // moveFiles2 starts the link request.
        fileRequest.signDocument(publicUrlFetcher.getCurrentBinder(), null, null);
        // The callback needs a final copy, since fileName was reassigned above.
        final String name = fileName;
        fileRequest.moveFiles2(null, pages, new EventListener2() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                String pingyin_url = AppContext.getInstance().getBaseUrl() + "/board/" + boardId + id;
                // The link is built exactly as in shareLink, with the same "&t=" requirement on
                // downloadUrl.
                String shareLink = pingyin_url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                if (view != null) {
                    view.hideProgress();
                    view.showShareLink(shareLink, name, file);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                // Unlike shareLink, this failure path has no fallback URL and always shows the
                // error.
                if (view != null) {
                    view.hideProgress();
                    view.showError22(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void uploadFile(FileInfo file) {
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            // Without a chat provider the file is not sent; with one, the outcome is only logged.
            LiveMeetManager.getInstance().getChatProvider().invite(file, new DalraRix<Void>() {
                @Override
                public void onCompleted(Void iVoid) {
                    Log.d(TAG, "sendChat(), success={}", iVoid);
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(TAG, "sendChat(), code={}, message={}", meetError.getCode(), meetError.getMessage());
                }
            });
        }
    }

    @Override
    public List<BinderElement> getAnnotations(PageEntity page) {
        // A new PageController bound to the given page is created for each call.
        BinderRequests reader = new PageController();
        reader.bindListener(page, null);
        reader.loadMembers(new Callback<List<BinderElement>>() {
            @Override
            public void onCompleted(List<BinderElement> iVoid) {
                elements.set(iVoid);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        // Returns whatever the holder has at this moment: the new list only if the load completed
        // before this line, otherwise an earlier list or null.
        return elements.get();
    }

    @Override
    public void detachView() {
        // Only the view reference is dropped; helpers stay alive, and callbacks that arrive later
        // skip the UI because view is null.
        this.view = null;
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.DataEvent event) {
        // Event types 2058, 2059 and 2060 map to add, remove and update on the roster; event.value
        // is cast unchecked to the entry list, and other types are ignored.
        switch (event.getType()) {
            case 2058:
                if (view != null) {
                    view.addParticipants((List) event.value);
                }
                break;
            case 2059:
                if (view != null) {
                    view.removeParticipants((List) event.value);
                }
                break;
            case 2060:
                if (view != null) {
                    view.updateParticipants((List) event.value);
                }
                break;
        }
    }

    @Override
    public boolean isChatEnabled() {
        boolean canSend = false;
        // Presenters and hosts are checked against the host chat flag, everyone else against the
        // attendee flag.
        if (LiveMeetManager.getInstance().isPresenter() || LiveMeetManager.getInstance().isHost()) {
            canSend = meetSession.getGroup().isChatEnabledForHost();
        } else {
            canSend = meetSession.getGroup().isChatEnabledForAttendee();
        }
        return canSend;
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.BinderPageEvent event) {
        // Only type 1034 is handled, and only during a meeting; the recording flag is set to
        // whether this user is the host.
        if (event.getType() == 1034) {
            if (view != null && LiveMeetManager.getInstance().isMeetInProgress()) {
                boolean isRecording = LiveMeetManager.getInstance().isHost();
                view.setRecording(isRecording);
            }
        }
    }
}
