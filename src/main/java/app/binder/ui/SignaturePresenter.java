package app.binder.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.binder.client.LoggerProvider;
import app.binder.files.FileRequestLoader;
import app.binder.model.Bot;
import app.binder.model.BinderElement;
import app.binder.model.BoardUser;
import app.binder.model.CommentPosition;
import app.binder.model.FeedItem;
import app.binder.model.KeyValue;
import app.binder.model.SignatureElement;
import app.board.PinList;
import app.board.helpers.LocalBoardUtils;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderInteractor;
import app.callback.BinderFlowInteractor;
import app.callback.BinderRepository;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.EventListener2;
import app.callback.FlowRepository;
import app.callback.PageController;
import app.callback.PageViewInteractor;
import app.callback.ProfileInteractorImpl;
import app.callback.SignatureInteractor;
import app.callback.TodoProfileInteractor;
import app.config2.ConfigManager;
import core.AppContext;
import app.sign.ElementTypes;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.fileinfo.AnnotationSource;
import app.fileinfo.FileItem;
import app.board.helpers.FileNameUtils;
import app.payload.ItemPayload;
import config.AppConfig;
import app.signing.BoardPrivileges;
import util.TextHelper;
import app.util.BinderUtil2;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.UserNameUtil;
import galdaza.AccessPolicy;
import galdaza.MeetStateHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Implements several listener interfaces so one instance can take callbacks from binderApi
 * (registered in attachView) and from binderSession (bound in bindBinder). Every asynchronous
 * callback checks view for null because detachView can run before a request finishes.
 */
public class SignaturePresenter implements BinderFilePresenter, BinderFileInteractor.FileListener, AnnotationSource, BinderFileInteractor.SignatureListener, BinderApi2.BinderEventListener, BinderApi2.FolderListener {
    /**
     * Tag passed to every Log call in this class and its nested callbacks.
     */
    static final String TAG = "q";
    // Page types that may be picked for upload and rotated
    private static final Integer[] PAGE_TYPES = {0, 10, 20, 50, 60};
    /**
     * Tag map from the binder settings, filled in onConnected. canShareBinder and
     * canCopyMoveToOtherBinder allow the action while it is null or lacks their key.
     */
    private Map<String, String> binderTags;
    /**
     * Owner, editor and viewer privilege sets filled by fetchBinderPrivileges, either from the
     * settings map or from fixed masks on error; getPrivileges picks one by the binder's access
     * type.
     */
    private BoardPrivileges ownerPrivileges;
    private BoardPrivileges editorPrivileges;
    private BoardPrivileges viewerPrivileges;
    /**
     * Set by bindBinder. Many methods dereference it without a check, so bindBinder must run
     * before the others.
     */
    Binder2 binder;
    /**
     * Null until attachView and again after detachView. Callbacks skip all UI work while it is
     * null.
     */
    BinderFileView view;
    /**
     * Created in bindBinder and set to null in cleanup. Later calls that dereference it need a new
     * bindBinder first.
     */
    private BinderApi2 binderApi;
    /**
     * File manager bound to the binder with this presenter as its listener. fetchSignedFiles on it
     * is what findNewSignatureName uses to avoid duplicate names.
     */
    private BinderFileInteractor binderSession;
    /**
     * Feed loader for the last startSearch call; a new search cleans up the previous one before
     * replacing it.
     */
    private BinderFlowInteractor searchTask;
    /**
     * Loader for the current signature file's content, replaced on every reloadPages and released
     * in cleanup.
     */
    private FileRequestLoader signatureSession;
    /**
     * Last element list stored by subscribeElements; cleanup resets it to null.
     */
    private AtomicReference<List<BinderElement>> pageElements = new AtomicReference<>();
    /**
     * Page controller rebuilt by prepareElementSubscription for the page that addTextElement or
     * addAnnotation acts on; detachView cleans it up.
     */
    private BinderRequests pageApi;
    /**
     * Converted PDF resource remembered by requestPublicView for a signature file. An email event
     * with link type 2 sends it and then clears it, whether the send succeeds or fails.
     */
    private ResourceEntity emailPublicViewSignee = null;
    /**
     * Single page remembered after fetchPageDetails succeeds; an email event with link type 1
     * shares it and then clears it.
     */
    private List<BinderPage> emailPublicPages = null;
    /**
     * Holds the one file whose URLs requestPublicView last fetched; an email event with link type
     * 3 shares this list and leaves it in place.
     */
    private List<BinderFile> signedFiles = new ArrayList<>();
    /**
     * Flags used only in the sign-mode-4 branch of isElementSignedBy, which resets them on each
     * call.
     */
    private boolean allSigned = false;
    private boolean allSignedByOthers = false;
    /**
     * Taken from the social-suspended key in the binder's key/value entries. When true,
     * canSignFields returns true without looking at membership.
     */
    private boolean sendAccessCheck;
    /**
     * Set while onSignConfirm waits for the server and also by onSignaturesUpdated, so that branch
     * in onSignaturesUpdated fires only once per submission.
     */
    private boolean submitting = false;
    /**
     * Hint stored by startSignWithAnnotation and passed to fetchSignatureFile when
     * createSignatureFile builds a new signature file.
     */
    private boolean signInWithAnnotation;
    /**
     * showBinderInfo reacts only to a file equal to this one and then clears it, so each stored
     * file triggers at most one reaction.
     */
    private BinderFile signatureElement;
    private PinList pinManager;
    /**
     * Becomes true when subscribePages completes; onConnected and onBinderLoadSuccess skip
     * reloadPages while it is true. reloadPages resets it.
     */
    private boolean filesLoaded;
    /**
     * Set on the first onConnected or on onBinderLoadSuccess(true). startMySign refuses to run
     * while it is false, unless the board is anonymous, and reloadPages only reports page errors
     * once it is true.
     */
    private boolean binderLoaded = false;
    private String binderId;
    /**
     * Signature document in progress, set by reloadPages, initSign and createSignatureFile. Most
     * signing queries return a neutral result while it is null.
     */
    private SignatureFile signatureFile;
    /**
     * File this presenter is deleting, so onSignaturesDeleted does not treat its own delete as one
     * made elsewhere. A successful delete clears it.
     */
    private SignatureFile deletingSignatureFile;
    /**
     * Signature fields of the next pending signee, gathered page by page by startMySign;
     * findSignerElement and onSignaturesUpdated read it.
     */
    private List<SignatureElement> signatureElements;
    /**
     * Maps each collected signature field to the page it was loaded from, for findPageForElement.
     * Lookups rely on SignatureElement's equals and hashCode.
     */
    private Map<SignatureElement, BinderPage> elementPageMap;
    /**
     * Members shown by addAnnotation's picker, replaced by refreshMembers. Empty until the first
     * member fetch succeeds.
     */
    private List<BoardUser> binderMembers = new ArrayList<>();
    private SignatureInteractor pageManager;
    /**
     * Completion given to initSign; startMySign calls it with null at its end.
     */
    private Callback<Void> pendingCallback;
    /**
     * Delegate flag from the binder settings, read back by hasOwnerDelegate; false until
     * onConnected's settings fetch succeeds.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Color strings for signees, set by setSignerColors. They must be set and non-empty before
     * startMySign, applyColors or a mode-3 update runs, because an index is taken modulo their
     * length and parsed with Color.parseColor.
     */
    private String[] signerColors;
    private String[] signerTextColors;

    /**
     * Scans the key/value entries for the first one named with the social-suspended key. The flag
     * becomes true only for the exact value "1"; any other value, including null, makes it false.
     * A null list or a list without the key leaves the flag as it was.
     */
    private void updateSocialSuspended(List<KeyValue> folders) {
        if (folders != null) {
            Iterator<KeyValue> iterator = folders.iterator();

            while(iterator.hasNext()) {
                KeyValue kv = iterator.next();
                if (kv.getName().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    // Calling equals on the literal keeps a null value from throwing and counts it
                    // as not suspended.
                    this.sendAccessCheck = "1".equals(kv.getValue());
                    if (this.view != null) {
                        // The view is finished whenever the key is found, whatever its value, and
                        // the scan stops at the first match.
                        this.view.finishView();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Reads the whole vector file as UTF-8 text. An empty path gives null; a read error is logged
     * and the text read so far is returned, which may be an empty string.
     */
    private String readVectorFile(String vectorPath) {
        if (TextHelper.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        } else {
            StringBuilder content = new StringBuilder();
            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath), StandardCharsets.UTF_8));

                String sCurrentLine;
                // readLine drops line terminators and nothing is added back, so a file holding "a"
                // and "b" on two lines yields "ab".
                while((sCurrentLine = br.readLine()) != null) {
                    content.append(sCurrentLine);
                }

                br.close();
            } catch (IOException readError) {
                Log.e(TAG, "readWebContent()", readError);
            } finally {
                // The finally block still closes the reader when readLine throws; a failure to
                // close only prints a stack trace and does not change the result.
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }

            }

            return content.toString();
        }
    }

    /**
     * Starts a fresh feed load for the given item and shows its comment count as progress whenever
     * feeds are added or updated; removals change nothing.
     */
    private void startSearch(final FeedItem feedItem) {
        // Only one search runs at a time; the old task is cleaned up before a new one is made so
        // its listener stops calling back.
        if (this.searchTask != null) {
            this.searchTask.cleanup();
            this.searchTask = null;
        }

        this.searchTask = new FlowRepository();
        // The listener is attached before fetchBinderList starts the load, so the first results
        // already reach the view.
        this.searchTask.loadBinderDetails(feedItem, null, new BinderFlowInteractor.BinderListCallback() {
            @Override
            public void onTodosUpdated(List<BinderFeed> feeds) {
                if (SignaturePresenter.this.view != null) {
                    SignaturePresenter.this.view.setProgress(feedItem.getEntityCommentCount());
                }

            }

            @Override
            public void onTodosRemoved(List<BinderFeed> feeds) {
            }

            @Override
            public void onTodosAdded(List<BinderFeed> feeds) {
                if (SignaturePresenter.this.view != null) {
                    SignaturePresenter.this.view.setProgress(feedItem.getEntityCommentCount());
                }

            }
        });
        this.searchTask.fetchBinderList(null);
    }

    /**
     * Handles a move request from the event bus: only action_module 0 with a BinderFileVO entity
     * is acted on. It builds a minimal file object, resolves the optional target folder and
     * assigns the file to the UserBinder found in the payload tag.
     */
    private void moveFilesFromEvent(ItemPayload payload) {
        Bundle extras = payload.getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is missing, so a payload without action_module
            // also takes this branch.
            int action = extras.getInt("action_module");
            if (action == 0) {
                Object entityObj = Parcels.unwrap(extras.getParcelable("entity"));
                if (entityObj instanceof BinderFileVO) {
                    // Only the item id and object id are copied from the VO; the rest of the file
                    // is left unset.
                    final BinderFile file = new BinderFile();
                    BinderFileVO vo = (BinderFileVO)entityObj;
                    file.setId(vo.getItemId());
                    file.setObjectId(vo.getObjectId());
                    List<BinderFile> files = new ArrayList<>();
                    files.add(file);
                    BinderFolderVO folderVO = (BinderFolderVO)Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                    BinderFolder folder;
                    if (folderVO != null) {
                        folder = folderVO.toBinderFolder();
                    } else {
                        folder = null;
                    }

                    // The payload tag must be a UserBinder; it names the target and is shown to
                    // the user after success.
                    final UserBinder userBinder = (UserBinder)payload.getTag();
                    BinderFileInteractor fileManager = new BinderFileManager();
                    // The file manager is bound to the binder currently loaded in binderApi, not
                    // the target binder.
                    fileManager.signDocument(this.binderApi.getCurrentBinder(), null, null);
                    List<String> fileNameList = extras.getStringArrayList("arg_file_list");
                    // Names are made unique against arg_file_list, the names the payload lists for
                    // the target, so the assigned file does not reuse one of them.
                    fileManager.assignFiles(files, userBinder, folder, EntityFileUtil.buildUniqueNames(files, fileNameList), new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            if (SignaturePresenter.this.view != null) {
                                SignaturePresenter.this.view.showBinder(userBinder);
                            }

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (SignaturePresenter.this.view != null) {
                                SignaturePresenter.this.view.dismissProgress();
                            }

                            Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", new Object[]{errorCode, errorMessage});
                        }
                    });
                }
            }
        }
    }

    /**
     * Computes a name for the file that does not clash with the files in the target binder folder.
     * A throwaway interactor bound to the target binder id lists the folder; on failure the result
     * receives null, which FileCopyCallback replaces with the file's own name.
     */
    private void copyFileToBinder(String binderId, @Nullable BinderFolder folder, @NonNull String file, @NonNull Callback<String> result) {
        final BinderFileInteractor interactor = new BinderFileManager();
        interactor.signDocument(new Binder2(binderId), null, null);
        interactor.fetchFiles(folder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> response) {
                result.onCompleted(EntityFileUtil.buildUniqueNameFrom(file, response));
                // The interactor is cleaned up in both branches because nothing else holds a
                // reference to it.
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                result.onCompleted(null);
                interactor.cleanup();
            }
        });
    }

    /**
     * Gives a signature file name that differs from every existing signed file name. Without a
     * session, or when the fetch fails, the given name comes back unchanged; result only ever
     * receives onCompleted from here.
     */
    private void findNewSignatureName(@NonNull final String name, @NonNull final Callback<String> result) {
        if (this.binderSession == null) {
            result.onCompleted(name);
        } else {
            this.binderSession.fetchSignedFiles(new Callback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> response) {
                    // The list is sized to the response so collecting the names does not need to
                    // resize it.
                    List<String> allNames = new ArrayList<>(response.size());
                    for (SignatureFile file : response) {
                        allNames.add(file.getName());
                    }

                    String unique = EntityFileUtil.buildUniqueName(name, allNames);
                    result.onCompleted(unique);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    result.onCompleted(name);
                }
            });
        }
    }

    /**
     * Prepares signing for signatureFile, which must already be set. It makes sure a signature
     * image exists, gives each signee a color pair, records which signee owns each signature field
     * in AppConfig, and collects the next pending signee's fields with their pages.
     */
    private void startMySign() {
        Log.i(TAG, "startMySign: mIsBinderLoaded={}", binderLoaded);
        // Anonymous boards may sign before the binder has loaded; any other board waits until
        // binderLoaded is set.
        if (!binderLoaded && !binder.isAnonymousBoard()) {
            Log.w(TAG, "startMySign: the binder is not loaded!");
            return;
        }

        // For an owner profile, an empty binder name means no signature image is known yet, so one
        // is requested. A value containing base64 is decoded and written to mysignature.png, the
        // same path getMySignaturePath returns for it.
        if (ProfileInteractorImpl.getInstance().isOwner()) {
            if (TextUtils.isEmpty(ProfileInteractorImpl.getInstance().getBinderName())) {
                requestSignatureImage();
            } else {
                if (ProfileInteractorImpl.getInstance().getBinderName().contains("base64")) {
                    UiUtils.saveBitmapToPath(UiUtils.decodeBase64Image(ProfileInteractorImpl.getInstance().getBinderName()), AppContext.getSignatureDir() + "/mysignature.png");
                }
            }
        }

        // A text signature is rendered as well, so AppConfig also gets an image path for typed
        // signatures.
        this.createSignatureBitmap();
        // The collections are reused and cleared rather than reallocated, so a second run does not
        // keep fields from the first.
        if (signatureElements == null) {
            signatureElements = new ArrayList<>();
        } else {
            signatureElements.clear();
        }

        if (elementPageMap == null) {
            elementPageMap = new HashMap<>();
        } else {
            elementPageMap.clear();
        }

        List<BinderPage> pageList = signatureFile.getPages();
        final List<SignatureRequest> signees = new ArrayList<>();
        for (final BinderPage page : pageList) {
            // Each page gets its own controller, and its elements arrive through a separate
            // callback; signees is shared by all those callbacks so colors stay consistent across
            // pages.
            BinderRequests requests = new PageController();
            requests.bindListener(page, null);
            requests.loadMembers(new Callback<List<BinderElement>>() {
                @Override
                public void onCompleted(List<BinderElement> response) {
                    SignatureRequest signatureRequest;
                    BinderElement element;
                    SignatureElement elem;

                    // The pending signee is read inside each page's callback, so each page is
                    // matched against the file's state when that page loads.
                    SignatureRequest pendingSignee = signatureFile.getNextPendingSignee();
                    for (int i = 0; i < response.size(); i++) {
                        element = response.get(i);
                        // Only signature-type elements are handled; any field that cannot be
                        // converted or has no signee is logged and skipped.
                        if (ElementTypes.isSignatureType(element.getSvgTagType())) {
                            elem = element.toSignature();
                            if (elem == null) {
                                Log.w(TAG, "startMySign: cannot convert to signature element!");
                                continue;
                            }

                            signatureRequest = elem.getSignee();
                            if (signatureRequest == null) {
                                Log.w(TAG, "startMySign: cannot get signee from element!");
                                continue;
                            }

                            // A signee seen before is looked up by id so the field is recorded
                            // against the stored, already colored instance rather than the new
                            // copy.
                            if (signees.contains(signatureRequest)) {
                                for (int j = 0; j < signees.size(); j++) {
                                    if (signees.get(j).getId().equals(signatureRequest.getId())) {
                                        AppConfig.getInstance().setElementSignee(elem.getId(), signees.get(j));
                                        break;
                                    }
                                }
                            } else {
                                // Each new signee gets the next color pair
                                int signerCount = signees.size();
                                // The color index wraps: with three colors the fourth signee
                                // (count 3) gets index 3 % 3 = 0, the same color as the first.
                                int colorIndex = signerCount % signerColors.length;
                                signatureRequest.setColor(Color.parseColor(signerColors[colorIndex]));
                                int textIndex = signerCount % signerTextColors.length;
                                // The parsed text color is stored through setElementCount, the
                                // setter this request type offers for it.
                                signatureRequest.setElementCount(Color.parseColor(signerTextColors[textIndex]));
                                // Anonymous signees are flagged, so the flag always mirrors
                                // isAnonymous.
                                signatureRequest.setFlagged(signatureRequest.isAnonymous());

                                signees.add(signatureRequest);
                                AppConfig.getInstance().setElementSignee(elem.getId(), signatureRequest);
                            }

                            // Fields go into signatureElements and elementPageMap only when their
                            // signee id equals the pending signee's id; with no pending signee
                            // none are collected.
                            if (pendingSignee != null && TextHelper.equals(signatureRequest.getId(), pendingSignee.getId())) {
                                signatureElements.add(elem);
                                elementPageMap.put(elem, page);
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribeElements - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }

        if (pendingCallback != null) {
            pendingCallback.onCompleted(null);
        }
    }

    /**
     * Replaces pageApi with a controller bound to the given page, so the next addMembers or
     * fetchPages call acts on that page. The listener's methods are all empty, so roster events
     * for the page are ignored.
     */
    private void prepareElementSubscription(BinderPage page) {
        pageApi = new PageController();
        pageApi.bindListener(page, new BinderRequests.RosterListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onElementsUpdated(List<BinderElement> elements) {

            }

            @Override
            public void onElementsAdded(List<BinderElement> elements) {

            }

            @Override
            public void onElementsRemoved(List<BinderElement> elements) {

            }

            @Override
            public void onPagesAdded(List<CommentPosition> pages) {

            }

            @Override
            public void onPagesUpdated(List<CommentPosition> pages) {

            }

            @Override
            public void onPagesRemoved(List<CommentPosition> pages) {

            }
        });
    }

    /**
     * Handles a copy request from the event bus: for action_module 0 with a BinderFileVO entity it
     * uploads a copy of the file into the board of the UserBinder in the payload tag, optionally
     * into a folder.
     */
    private void copyFilesFromEvent(final ItemPayload payload) {
        Bundle extras = payload.getExtras();
        if (extras != null) {
            int action = extras.getInt("action_module");
            if (action == 0) {
                Object entityObj = Parcels.unwrap(extras.getParcelable("entity"));
                if (entityObj instanceof BinderFileVO) {
                    final BinderFile file = new BinderFile();
                    BinderFileVO vo = (BinderFileVO)entityObj;
                    file.setId(vo.getItemId());
                    file.setObjectId(vo.getObjectId());
                    BinderFolderVO folderVO = (BinderFolderVO)Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                    BinderFolder folder;
                    if (folderVO != null) {
                        folder = folderVO.toBinderFolder();
                    } else {
                        folder = null;
                    }

                    final UserBinder userBinder = (UserBinder)payload.getTag();
                    // The suppress-feed choice comes from a configuration flag and is passed
                    // straight to uploadFiles.
                    boolean suppressFeed = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                    BinderFileInteractor fileManager = new BinderFileManager();
                    fileManager.signDocument(this.binder, null, null);
                    List<String> fileNameList = extras.getStringArrayList("arg_file_list");
                    // The copy's name is made unique against arg_file_list so it does not take a
                    // name already listed for the target.
                    String copiedName = EntityFileUtil.buildUniqueName(file.getName(), fileNameList);
                    // A single file with a single name is uploaded. Success shows the target
                    // binder, and failure goes to showWarning with the error code and message.
                    fileManager.uploadFiles(Collections.singletonList(file), userBinder.getBoardId(), folder, Collections.singletonList(copiedName), suppressFeed, false, new Callback<List<BinderFile>>() {
                        @Override
                        public void onCompleted(List<BinderFile> response) {
                            if (SignaturePresenter.this.view != null) {
                                SignaturePresenter.this.view.showBinderAdded2(userBinder);
                            }

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (SignaturePresenter.this.view != null) {
                                SignaturePresenter.this.view.showWarning(errorCode, errorMessage);
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * The payload data must be an EntityBase; it goes to the view unchanged.
     */
    private void onFileFromEvent(ItemPayload payload) {
        EntityBase file = (EntityBase)payload.getData();
        if (this.view != null) {
            this.view.showFileDetails(file);
        }
    }

    /**
     * Opens a file that needs a password: the view is told first, then the original resource's
     * local content path is resolved and handed to the view with the password as given. Without an
     * original resource nothing happens.
     */
    @Override
    public void validatePassword(final BinderFile file, final String password) {
        Log.i(TAG, "validatePassword");
        if (file != null) {
            final ResourceEntity rsc = file.getOriginalResource();
            Log.i(TAG, "validatePassword: rsc={}", rsc);
            if (rsc != null) {
                if (this.view != null) {
                    this.view.showBinderSettings(file);
                }

                // The path arrives asynchronously; both outcomes hide progress, but only success
                // passes the path on.
                rsc.initContentPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onCompleted(String entityId, String filePath) {
                        Log.i(SignaturePresenter.TAG, "validatePassword: file path={}", filePath);
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.hideProgress();
                            SignaturePresenter.this.view.showBinderMoved(file, filePath, password);
                        }

                    }

                    @Override
                    public void onError(String entityId, int errorCode, String errorMsg) {
                        Log.e(SignaturePresenter.TAG, "validatePassword: errorCode={}, errorMessage={}", errorCode, errorMsg);
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.hideProgress();
                        }

                    }

                    @Override
                    public void onProgress(String entityId, long bytes, long total) {

                    }
                });
            }
        } else {
            Log.w(TAG, "validatePassword: no file object!");
        }

    }

    /**
     * Reacts only to the file stored in signatureElement. It shows the added file when its convert
     * status is 80 and then clears the stored file whatever the status, so a later update for the
     * same file is ignored.
     */
    @Override
    public void showBinderInfo(BinderFile binderFile) {
        if (this.view != null && this.signatureElement != null && this.signatureElement.equals(binderFile)) {
            if (binderFile.getFileConvertStatus() == 80) {
                this.view.showBinderAdded(binderFile);
            }

            this.signatureElement = null;
        }

    }

    /**
     * Anonymous boards use the path saved in AppConfig. For an owner the profile's binder name is
     * used, a base64 value is mapped to the mysignature.png path that startMySign writes, and the
     * result is saved to AppConfig; any other profile gets null.
     */
    @Override
    public String getMySignaturePath() {
        if (this.binder.isAnonymousBoard()) {
            return AppConfig.getInstance().getMySignaturePath();
        } else {
            if (ProfileInteractorImpl.getInstance().isOwner()) {
                String resultPath = ProfileInteractorImpl.getInstance().getBinderName();
                if (resultPath.contains("base64")) {
                    resultPath = AppContext.getSignatureDir() + "/mysignature.png";
                }

                AppConfig.getInstance().setMySignaturePath(resultPath);
                return resultPath;
            } else {
                return null;
            }
        }
    }

    /**
     * Sends the new page name through the page controller's removeBinder request; success asks the
     * view to show loading, and failure is only logged.
     */
    @Override
    public void renamePage(BinderPage page, String name) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
        } else {
            BinderRequests requests = new PageController();
            requests.bindListener(page, null);
            requests.removeBinder(name, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(SignaturePresenter.TAG, "rename(), success!");
                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.showLoading();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "rename(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Fetches view, picture and download URLs. A signature file uses its converted PDF, which is
     * also kept for a later email share of link type 2. Any other file goes through a file manager
     * with progress shown, and on success becomes the single entry of signedFiles for link type 3
     * sharing.
     */
    @Override
    public void requestPublicView(final BinderFile file) {
        if (file instanceof SignatureFile) {
            this.emailPublicViewSignee = ((SignatureFile)file).getConvertedPdf();
            this.binderApi.updateRecord(this.emailPublicViewSignee, new EventListener2() {
                @Override
                public void onSuccess(String viewUrl, String pic, String download) {
                    if (view != null) {
                        view.showCopyResult(file, viewUrl, pic, download);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", errorCode, errorMessage);
                }
            });

            // The signature-file path ends here, so the progress and refreshFile steps below are
            // only for other files.
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        BinderFileInteractor fileManager = new BinderFileManager();
        fileManager.signDocument(binderApi.getCurrentBinder(), null, null);
        fileManager.refreshFile(file, new EventListener2() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    // signedFiles is replaced only while a view is attached, because this block
                    // sits inside the view check.
                    signedFiles.clear();
                    signedFiles.add(file);
                    view.showCopyResult(file, viewUrl, pictureUrl, downloadUrl);
                }

            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Log.e(SignaturePresenter.TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showNetworkError(errorCode, errorMessage);
                }

            }
        });
    }

    /**
     * Switches to the given signature file and loads its pages again. The loader is restarted, and
     * when the pages arrive the view either gets the page list or, for a completed file, the
     * signed result.
     */
    @Override
    public void reloadPages(final SignatureFile signatureFile) {
        Log.i(TAG, "reloadPages() called with: signatureFile = {}", signatureFile);
        filesLoaded = false;
        this.signatureFile = signatureFile;
        if (view != null) {
            view.showProgress();
        }

        if (signatureSession != null) {
            // The previous loader is released before a new one is made so only one loads content
            // at a time.
            signatureSession.release();
        }
        signatureSession = new FileRequestLoader();
        signatureSession.load(this.signatureFile);
        pageManager.subscribePages(signatureFile, new Callback<List<BinderPage>>() {
            @Override
            public void onCompleted(List<BinderPage> response) {
                filesLoaded = true;
                Log.i(SignaturePresenter.TAG, "subscribePages - onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.hideProgress();
                    // The field is read inside the callback, not the parameter, so a file set
                    // later by initSign or createSignatureFile decides what is shown.
                    SignatureFile current = SignaturePresenter.this.signatureFile;
                    if (current == null || !current.isCompleted()) {
                        // The view receives its own copy of the page list.
                        List<BinderPage> finalElemList = new ArrayList<>(response);
                        view.showBinders(finalElemList);
                        return;
                    }

                    view.showSignatureAdded(current);
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Page errors are reported only after the binder has loaded. Offline, the view
                // gets the sign result; online, only a completed file is shown and any other error
                // shows nothing.
                if (binderLoaded) {
                    Log.e(SignaturePresenter.TAG, "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                        if (!UiUtils.isNetworkConnected(AppContext.getContext())) {
                            view.showSignatureResult(SignaturePresenter.this.signatureFile);
                        } else {
                            SignatureFile current = SignaturePresenter.this.signatureFile;
                            if (current != null && current.isCompleted()) {
                                view.showSignatureAdded(current);
                                return;
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * A page counts as having a signature field when any page of its file has elements. For
     * example, a three-page file whose second page has a field gives true for all three pages; any
     * non-page entity gives false.
     */
    @Override
    public boolean hasSignatureField(EntityBase entity) {
        if (entity instanceof BinderPage) {
            BinderFile file = ((BinderPage)entity).getFile();
            Iterator<BinderPage> iterator = file.getPages().iterator();

            while(iterator.hasNext()) {
                BinderPage page = iterator.next();
                if (page.hasElements()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Loads the owner, editor and viewer privilege sets from the binder settings; a missing key
     * keeps the previous set. On failure all three fall back to fixed masks. The view is told to
     * refresh sharing in both cases.
     */
    public void fetchBinderPrivileges() {
        if (this.binderApi != null) {
            this.binderApi.fetchSettings(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> data) {
                    if (data.containsKey("board_owner_privileges")) {
                        SignaturePresenter.this.ownerPrivileges = (BoardPrivileges)data.get("board_owner_privileges");
                    }

                    if (data.containsKey("board_editor_privileges")) {
                        SignaturePresenter.this.editorPrivileges = (BoardPrivileges)data.get("board_editor_privileges");
                    }

                    if (data.containsKey("board_viewer_privileges")) {
                        SignaturePresenter.this.viewerPrivileges = (BoardPrivileges)data.get("board_viewer_privileges");
                    }

                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.showSharing();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, errorMessage);
                    SignaturePresenter.this.ownerPrivileges = new BoardPrivileges(16380L);
                    SignaturePresenter.this.editorPrivileges = new BoardPrivileges(16364L);
                    SignaturePresenter.this.viewerPrivileges = new BoardPrivileges(12288L);
                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.showSharing();
                    }

                }
            });
        }

    }

    @Override
    public void onDisconnected() {
        if (this.view != null) {
            this.view.showProgress2();
        }

    }

    @Override
    public void createTodo(String title, List<String> assignees, BinderPage elem) {
        Log.i(TAG, "createTodo: title={}, page={}", title, elem);
        if (elem != null) {
            BinderFile file = elem.getFile();
            Log.i(TAG, "createTodo: file={}", file);
            if (file != null) {
                this.createTodoWithAttachment(title, assignees, file);
            }
        }

    }

    /**
     * Stores the file and completion, then runs startMySign, which calls the completion at its
     * end.
     */
    @Override
    public void initSign(SignatureFile signatureFile, Callback<Void> callback) {
        Log.i(TAG, "initSign: signatureFile={}", signatureFile);
        this.signatureFile = signatureFile;
        this.pendingCallback = callback;
        this.startMySign();
    }

    /**
     * Sends the vector content through the page controller's setMuted request with true. An empty
     * vector or a null page only logs, and error code 403 hides the keyboard.
     */
    @Override
    public void updateWebNote(BinderPage element, String vector) {
        if (element != null && !TextHelper.isEmpty(vector)) {
            BinderRequests requests = new PageController();
            requests.bindListener(element, null);
            requests.setMuted(vector, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(SignaturePresenter.TAG, "updateVector(), completed!");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "updateVector(), errorCode={}, message={}", errorCode, errorMessage);
                    if (errorCode == 403 && SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.hideKeyboard2();
                    }

                }
            });
        } else {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
        }

    }

    /**
     * Channel binders never allow sharing. Otherwise sharing is allowed unless Show_Share is
     * present and not "1": no tags or no key gives true, {"Show_Share":"0"} gives false.
     */
    @Override
    public boolean canShareBinder() {
        if (BinderUtil2.isChannelEntity(this.binder)) {
            return false;
        } else {
            return this.binderTags == null || !this.binderTags.containsKey("Show_Share") || this.binderTags.get("Show_Share").equals("1");
        }
    }

    /**
     * Passes the error to the global access policy when one exists and reports whether it was
     * handled.
     */
    @Override
    public boolean handleError(int errorCode, String errorMessage) {
        AccessPolicy policy = MeetStateHolder.getPolicy();
        if (policy != null) {
            policy.handle(errorCode, errorMessage);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finalizes the signature file. Signees whose actor is a team user get permissions applied
     * first, then the file is archived. On success a back navigation renames through
     * finalizeSignatureRename, and otherwise the view shows the final state. On failure a back
     * navigation reopens the sign dialog, flagging error code 3000, and otherwise shows the error.
     */
    @Override
    public void doneAssignField(final boolean back, final String tempUrl, final String dwnldUrl) {
        Log.i(TAG, "doneAssignField() called");
        // Progress is shown only for the non-back path; the back path reports through the sign
        // dialog or rename instead.
        if (this.view != null && !back) {
            this.view.showProgress();
        }

        if (this.signatureFile == null) {
            return;
        }

        this.binderApi.getCurrentBinder();

        List<String> users = new ArrayList<>();
        List<SignatureRequest> signees = this.signatureFile.getSignees();
        Iterator<SignatureRequest> iter = signees.iterator();

        while (iter.hasNext()) {
            SignatureRequest request = iter.next();
            UserBase user = request.getActor();
            // Only actors that are BoardUser and marked as team users are collected;
            // applyPermissions is skipped when there are none.
            if (user instanceof BoardUser && ((BoardUser)user).isFromTeam()) {
                users.add(user.getUserId());
            }
        }

        if (!users.isEmpty()) {
            this.binderApi.applyPermissions(users, true, true, true, null);
        }

        this.binderApi.archiveItem(this.signatureFile, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(SignaturePresenter.TAG, "finalizeSignatureFile - onCompleted() called with: response = {}", response);
                if (SignaturePresenter.this.view != null) {
                    SignaturePresenter.this.view.hideProgress();
                    if (back) {
                        // A temporary SignatureFile carries the two URLs; its size is what
                        // finalizeSignatureRename receives.
                        SignatureFile file = new SignatureFile();
                        file.setObjectId(tempUrl);
                        file.setId(dwnldUrl);
                        SignaturePresenter.this.finalizeSignatureRename(tempUrl, "signature", file.getSize(), SignaturePresenter.this.signatureFile);
                    } else {
                        SignaturePresenter.this.view.showSignatureState(SignaturePresenter.this.signatureFile, true);
                    }
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(SignaturePresenter.TAG, "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                if (back) {
                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.showSignDialog(back, tempUrl, dwnldUrl, errorCode == 3000);
                    }
                } else {
                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.hideProgress();
                        SignaturePresenter.this.view.showError(errorMessage);
                    }
                }

            }
        });
    }

    /**
     * Stores the annotation hint for the next createSignatureFile and switches the view to
     * selection mode; the file is only logged.
     */
    @Override
    public void startSignWithAnnotation(EntityBase file, boolean hint) {
        Log.i(TAG, "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", file, hint);
        this.signInWithAnnotation = hint;
        if (this.view != null) {
            this.view.showSelectionMode();
        }

    }

    /** Renders the signature text into a PNG file and remembers its path. */
    public void createSignatureBitmap() {
        // The profile's signature text wins unless it is empty or the board is anonymous, in which
        // case AppConfig's signature text is used.
        String signature_text = ProfileInteractorImpl.getInstance().getBinderInfo().getSignature();
        if (TextUtils.isEmpty(signature_text) || this.binder.isAnonymousBoard()) {
            signature_text = AppConfig.getInstance().getSignatureText();
        }

        // With no text nothing is drawn, and the image path in AppConfig keeps its old value.
        if (TextUtils.isEmpty(signature_text)) {
            return;
        }

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(-16777216);
        mPaint.setTextSize(100.0F);
        // The bitmap is the measured text width plus 20 pixels wide and 150 pixels high; text
        // measuring 380 pixels gives a 400 by 150 image.
        Bitmap mImage = Bitmap.createBitmap((int)mPaint.measureText(signature_text) + 20, 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mImage);
        // The baseline centers the glyphs vertically: ascent is negative, so with ascent -93 and
        // descent 24 the y is 75 - (-69 / 2) = 109.5.
        canvas.drawText(signature_text, 0.0F, (float)150 / 2.0F - (mPaint.ascent() + mPaint.descent()) / 2.0F, mPaint);
        // The current time in milliseconds makes each call write a new file instead of overwriting
        // the last one.
        String filename = AppContext.getSignatureDir() + System.currentTimeMillis() + ".png";
        File pictureFile = new File(filename);

        try {
            // A failure to create the file is only printed; opening the output stream below still
            // tries to write to the path.
            if (!pictureFile.exists()) {
                pictureFile.createNewFile();
            }
        } catch (IOException createError) {
            createError.printStackTrace();
        }

        // The path is saved to AppConfig only after compress returns without an exception, and the
        // stream is closed by the try-with-resources block.
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            mImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            AppConfig.getInstance().setSignatureImagePath(filename);
        } catch (IOException writeError) {
            writeError.printStackTrace();
        }

        // The bitmap is no longer needed once written, so its pixel memory is freed right away.
        if (!mImage.isRecycled()) {
            mImage.recycle();
        }

    }

    /**
     * Signing is allowed outright when the suspended flag is set. For a channel binder the current
     * user does not own, membership decides: the removed-user list is checked first, then the
     * current member's sign permission. Other binders give false.
     */
    @Override
    public boolean canSignFields() {
        boolean hasSignAccess = false;
        if (this.sendAccessCheck) {
            hasSignAccess = true;
        } else if (BinderUtil2.isChannelEntity(this.binder) && !this.binder.getOwner().isMyself()) {
            Iterator<BoardUser> iterator = this.binder.getRemovedUsers().iterator();

            BoardUser member;
            while(iterator.hasNext()) {
                member = iterator.next();
                if (member.isCurrentMember()) {
                    return true;
                }
            }

            iterator = this.binder.getMembers().iterator();

            while(iterator.hasNext()) {
                member = iterator.next();
                if (member.isCurrentMember()) {
                    hasSignAccess = member.hasSignPermission();
                    return hasSignAccess;
                }
            }
        }

        return hasSignAccess;
    }

    /**
     * Stores the color palettes used by startMySign and by the mode-3 branch of
     * onSignaturesUpdated.
     */
    @Override
    public void setSignerColors(String[] colors, String[] textColors) {
        this.signerColors = colors;
        this.signerTextColors = textColors;
    }

    /**
     * Builds a share link for a resource and gives it to the view with a file name. Without a
     * resource, or before bindBinder, nothing happens.
     */
    @Override
    public void shareFile(final String entityId, final ResourceEntity resource, EntityBase commentElement) {
        if (resource == null) {
            return;
        }

        if (this.binderApi != null) {
            if (this.view != null) {
                this.view.showProgress();
            }
            final BinderFile tmpFileElem;
            // A signature file passed as the comment element takes the place of the resource's
            // parent file, which changes the name shown.
            if (commentElement != null && commentElement instanceof SignatureFile) {
                tmpFileElem = (SignatureFile)commentElement;
            } else {
                tmpFileElem = resource.getParentFile();
            }

            this.binderApi.updateRecord(resource, new EventListener2() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(SignaturePresenter.TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    // The link is the server base URL, "/board/", the binder object id and the
                    // entity id, followed by the download URL's tail from its last "&t=". For a
                    // download URL ending "?a=1&t=abc" the link ends in "&t=abc".
                    String url = AppContext.getServerConfig().getBaseUrl() + "/board/" + SignaturePresenter.this.binder.getObjectId() + entityId;
                    // The download URL must contain "&t="; otherwise lastIndexOf returns -1 and
                    // substring throws.
                    String shareUrl = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (SignaturePresenter.this.view != null) {
                        String filename = resource.getResourceName();
                        // For a signature file the shown name is the base name of its description,
                        // as FileNameUtils computes it, plus ".pdf"; other files keep the resource
                        // name.
                        if (tmpFileElem instanceof SignatureFile) {
                            String desc = FileNameUtils.getBaseName(((SignatureFile)tmpFileElem).getDescription());
                            filename = desc + ".pdf";
                        }

                        SignaturePresenter.this.view.showNotice(shareUrl, filename, tmpFileElem);
                        SignaturePresenter.this.view.hideProgress();
                    }

                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMessage);
                    if (SignaturePresenter.this.view != null) {
                        // When the URL fetch fails, a stored public URL is shown instead, with the
                        // same naming rule; without one the error is shown.
                        String publicUrl = resource.getPublicUrl();
                        if (TextUtils.isEmpty(publicUrl)) {
                            SignaturePresenter.this.view.showMessage(errorCode, errorMessage);
                        } else {
                            String filename = resource.getResourceName();
                            if (tmpFileElem instanceof SignatureFile) {
                                String desc = FileNameUtils.getBaseName(((SignatureFile)tmpFileElem).getDescription());
                                filename = desc + ".pdf";
                            }

                            SignaturePresenter.this.view.showNotice(publicUrl, filename, tmpFileElem);
                        }

                        SignaturePresenter.this.view.hideProgress();
                    }

                }
            });
        }

    }

    /**
     * Points pageApi at the page and adds a text element there. The float position is truncated,
     * so 12.9 becomes 12; both outcomes are ignored.
     */
    @Override
    public void addTextElement(BinderPage page, CommentPosition pagePns, float posX, float posY) {
        prepareElementSubscription(page);
        pageApi.addMembers(pagePns, (int)posX, (int)posY, null, null, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Sends the next pending signee through a controller bound to the signature file's first page.
     * signatureFile must be set, and the result is only logged.
     */
    @Override
    public void refreshList() {
        BinderRequests requests = new PageController();
        requests.bindListener(signatureFile.getFirstPage(), null);
        requests.deleteTodo(signatureFile.getNextPendingSignee(), new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "sumbitSigneeViewTime success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "sumbitSigneeViewTime failed");
            }
        });
    }

    /**
     * Rotation needs write access, a non-channel binder and a page that PageHelper says can be
     * annotated; any other entity gives false.
     */
    @Override
    public boolean canRotatePage(EntityBase element) {
        if (!BinderUtil2.hasWriteAccess(this.binder)) {
            return false;
        } else if (BinderUtil2.isChannelEntity(this.binder)) {
            return false;
        } else {
            return element instanceof BinderPage ? PageHelper.canAnnotate((BinderPage)element) : false;
        }
    }

    /**
     * Declines the signature file with the reason. Success hides progress and offers retry. On
     * error, 60100 shows the empty state, 400 with the exact message "item object not found" shows
     * the signature with null, and anything else refreshes the view.
     */
    @Override
    public void declineSign(SignatureFile file, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", file, reason);
        if (this.view != null) {
            this.view.showProgress();
        }

        this.binderApi.moveItem(file, reason, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(SignaturePresenter.TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                if (SignaturePresenter.this.view != null) {
                    SignaturePresenter.this.view.hideProgress();
                    SignaturePresenter.this.view.showRetry();
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(SignaturePresenter.TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                if (SignaturePresenter.this.view != null) {
                    SignaturePresenter.this.view.hideProgress();
                }

                if (SignaturePresenter.this.view != null) {
                    if (errorCode == 60100) {
                        SignaturePresenter.this.view.showEmpty();
                    } else if (errorCode != 400 || !"item object not found".equals(errorMessage)) {
                        SignaturePresenter.this.view.refreshView();
                    } else {
                        SignaturePresenter.this.view.showSignatureAdded(null);
                    }
                }

            }
        });
    }

    @Override
    public void createTodoWithAttachment(String title, List<String> assigneeIds, final BinderFile attachment) {
        if (this.pageManager != null) {
            this.pageManager.createTodo2(title, assigneeIds, new Callback<TaskEntity>() {
                @Override
                public void onCompleted(TaskEntity response) {
                    if (response != null) {
                        final BinderInteractor todoManager = new TodoProfileInteractor();
                        todoManager.registerListener(response, null);
                        List<EntityBase> list = new ArrayList<>();
                        list.add(attachment);
                        todoManager.setItemsCompleted(list, false, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(SignaturePresenter.TAG, "addTodoAttachments: success");
                                todoManager.cleanup();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(SignaturePresenter.TAG, "createReferences(), errorCode={}, message={}", errorCode, errorMessage);
                                todoManager.cleanup();
                            }
                        });
                    }

                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.showBinderList2();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "createTodo(), errorCode={}, message={}", errorCode, errorMessage);
                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.showPermissionError(errorCode, errorMessage);
                    }

                }
            });
        }
    }

    /**
     * Only the page controller and view are released; the interactors stay alive until cleanup,
     * and their later callbacks skip UI work.
     */
    @Override
    public void detachView() {
        if (this.pageApi != null) {
            this.pageApi.cleanup();
            this.pageApi = null;
        }

        this.view = null;
    }

    /**
     * When the current user is the next pending signee, each of that signee's fields is sent
     * through completeTodo with null values via a controller on the first page. Results are
     * ignored except for error logs.
     */
    @Override
    public void resetSignedElements() {
        Log.i(TAG, "resetSignedElements() called");
        if (this.signatureFile != null) {
            SignatureRequest request = this.signatureFile.getNextPendingSignee();
            if (request != null && request.getActor().isMyself()) {
                BinderRequests requests = new PageController();
                requests.bindListener(this.signatureFile.getFirstPage(), null);
                Iterator<SignatureElement> iterator = request.getElements().iterator();

                while(iterator.hasNext()) {
                    SignatureElement element = iterator.next();
                    requests.completeTodo(element, null, null, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(SignaturePresenter.TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        }
                    });
                }
            }
        }

    }

    /**
     * Loads the page's vector content and gives it to the view. Pages without an original name, or
     * whose name ends in ".eml" or ".html", are skipped; the check is case-sensitive, so "a.HTML"
     * is still loaded.
     */
    @Override
    public void downloadVectorPath(final BinderPage page) {
        if (page != null) {
            String itemName = page.getOriginalResourceName();
            if (itemName != null && !itemName.endsWith(".eml") && !itemName.endsWith(".html")) {
                if (this.view != null) {
                    this.view.showProgress();
                }

                page.initVectorPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onCompleted(String entityId, String vectorPath) {
                        Log.i(SignaturePresenter.TAG, "downloadVectorPath(), result={}", vectorPath);
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.hideProgress();
                            // The file is read after the path arrives, and only while a view is
                            // attached.
                            String content = SignaturePresenter.this.readVectorFile(vectorPath);
                            SignaturePresenter.this.view.showFileRenamed(page, content);
                        }

                    }

                    @Override
                    public void onError(String entityId, int errorCode, String errorMsg) {
                        Log.e(SignaturePresenter.TAG, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMsg);
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.hideProgress();
                        }

                    }

                    @Override
                    public void onProgress(String entityId, long bytes, long total) {

                    }
                });
            }
        }

    }

    /**
     * Rotates an editable page directly only when it has no elements and no position comments;
     * otherwise the view is asked to handle it with showFileAdded and nothing is rotated.
     */
    @Override
    public void rotatePageCommand(BinderPage element) {
        if (element == null) {
            Log.w(TAG, "<page> cannot be null!");
        } else if (!PageHelper.isEditable(element)) {
            Log.w(TAG, "The page cannot be rotated!");
        } else {
            if (element.getElementsCount() > 0 || element.getPositionCommentsCount() > 0) {
                if (this.view != null) {
                    this.view.showFileAdded(element);
                }

                return;
            }

            this.rotatePage(element);
        }

    }

    /**
     * A page type is rotatable when it is in PAGE_TYPES: type 20 gives true and type 70 gives
     * false. A null page gives false.
     */
    @Override
    public boolean isRotatablePageType(BinderPage page) {
        if (page == null) {
            return false;
        } else {
            int pageType = page.getPageType();
            for (Integer type : PAGE_TYPES) {
                if (pageType == type.intValue()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Releases every interactor, resets the pin list and clears the signing state. bindBinder must
     * run again before methods that use binderApi or pageManager.
     */
    @Override
    public void cleanup() {
        if (this.pageManager != null) {
            this.pageManager.cleanup();
            this.pageManager = null;
        }

        if (this.binderApi != null) {
            this.binderApi.cleanup();
            this.binderApi = null;
        }

        if (this.binderSession != null) {
            this.binderSession.cleanup();
            this.binderSession = null;
        }

        if (this.searchTask != null) {
            this.searchTask.cleanup();
            this.searchTask = null;
        }

        if (this.pinManager != null) {
            this.pinManager.reset();
        }

        if (this.signatureSession != null) {
            this.signatureSession.release();
            this.signatureSession = null;
        }

        this.signatureElement = null;
        this.signatureFile = null;
        this.pendingCallback = null;
        this.binderLoaded = false;
        this.emailPublicViewSignee = null;
        this.emailPublicPages = null;
        this.pageElements.set(null);
        // Pairs with the register call in bindBinder, so events stop reaching this instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Makes a share link for pages and names the file after the first page. Its file name, or its
     * sequence when the name is empty, gets ".mp4" for page type 70 or ".html" for page type 20.
     * Unless this is a signature file, everything from the first dot on is replaced by ".pdf":
     * "report.final.docx" becomes "report.pdf", and a nameless page with sequence 3 becomes
     * "3.pdf".
     */
    @Override
    public void addFiles(final String conversation, List<BinderPage> files, boolean isSignatureFile) {
        if (files != null) {
            if (!files.isEmpty()) {
                BinderPage elem = files.get(0);
                final BinderFile file = elem.getFile();
                String fileName = null;
                if (file != null) {
                    fileName = file.getName();
                }

                if (TextUtils.isEmpty(fileName)) {
                    fileName = String.valueOf(elem.getSequence());
                }

                if (elem.getPageType() == 70) {
                    fileName = fileName + ".mp4";
                }

                if (elem.getPageType() == 20) {
                    fileName = fileName + ".html";
                }

                if (!isSignatureFile) {
                    if (fileName.contains(".")) {
                        fileName = fileName.substring(0, fileName.indexOf("."));
                    }

                    fileName = fileName + ".pdf";
                }

                if (this.view != null) {
                    this.view.showProgress();
                }

                BinderFileInteractor fileManager = new BinderFileManager();
                fileManager.signDocument(this.binderApi.getCurrentBinder(), null, null);
                final String fileName1 = fileName;
                // Only pages are sent; the link is built like shareFile's, from the base URL,
                // binder object id and conversation plus the download URL's "&t=" tail.
                fileManager.moveFiles2(null, files, new EventListener2() {
                    @Override
                    public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.d(SignaturePresenter.TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                        String url = AppContext.getServerConfig().getBaseUrl() + "/board/" + SignaturePresenter.this.binder.getObjectId() + conversation;
                        String shareUrl = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.hideProgress();
                            SignaturePresenter.this.view.showNotice(shareUrl, fileName1, file);
                        }

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        Log.e(SignaturePresenter.TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.hideProgress();
                            SignaturePresenter.this.view.showMessage(errorCode, errorMessage);
                        }

                    }
                });
            }
        }
    }

    /**
     * Must be called before attachView and the other methods. It creates the page, binder and file
     * interactors for the binder, binds binderSession with this presenter as listener, keys the
     * pin list by the binder object id and joins the event bus.
     */
    @Override
    public void bindBinder(Binder2 binder) {
        this.binder = binder;
        this.pageManager = new PageViewInteractor();
        this.pageManager.setContext(binder, this);
        this.binderApi = new BinderRepository();
        this.binderSession = new BinderFileManager();
        this.binderSession.signDocument(this.binder, null, this);
        this.binderId = binder.getObjectId();
        this.pinManager = new PinList(LoggerProvider.getInstance(), this.binder.getObjectId());
        // EventBus rejects a second register of the same subscriber, so cleanup must run before
        // binding this instance again.
        EventBus.getDefault().register(this);
    }

    /**
     * Reads the delegate flag and tag map from the settings. On the first connection it marks the
     * binder loaded and, when a signature file is set, loads its pages unless already loaded,
     * shows it and runs startMySign; later connections only refresh the settings.
     */
    @Override
    public void onConnected() {
        if (this.binderApi != null) {
            this.binderApi.fetchSettings(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> data) {
                    if (data.containsKey("has_board_owner_delegate")) {
                        // The value is unboxed, so it must be a Boolean.
                        SignaturePresenter.this.hasBoardOwnerDelegate = (Boolean)data.get("has_board_owner_delegate");
                    }

                    if (data.containsKey("tags")) {
                        // The tag map is taken as is; its values are compared with "1" later, so
                        // they are expected to be strings.
                        SignaturePresenter.this.binderTags = (Map)data.get("tags");
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }

        if (!this.binderLoaded) {
            this.binderLoaded = true;
            if (this.signatureFile != null) {
                if (!this.filesLoaded) {
                    this.reloadPages(this.signatureFile);
                }

                if (this.view != null) {
                    this.view.showSignedFile(this.signatureFile);
                }

                this.startMySign();
            }
        }

    }

    /**
     * Both branches end in FileCopyCallback, which gives the view a unique file name for the
     * target. A local target is synced through BinderQueryCallback before the name is computed.
     */
    @Override
    public void openBinder(final String binderId, final BinderFolder folder, final BinderFile file) {
        Binder2 targetBinder = new Binder2(binderId);
        if (targetBinder.isLocal()) {
            LocalBoardUtils.syncLocalBoard(binderId, new app.binder.ui.BinderQueryCallback(this, binderId, folder, file));
        } else {
            copyFileToBinder(binderId, folder, file.getName(), new FileCopyCallback(this, file, binderId, folder));
        }

    }

    /**
     * Fetches URLs for a page: a GIF page sends its file, and any other page sends the page
     * itself. On success the view gets the URLs and the page is kept for an email share of link
     * type 1; failure shows a warning.
     */
    @Override
    public void fetchPageDetails(final BinderPage page) {
        if (this.view != null) {
            this.view.showProgress();
        }

        List<BinderFile> files;
        List<BinderPage> pages;
        if (page.isGif()) {
            files = Arrays.asList(page.getFile());
            pages = null;
        } else {
            pages = Arrays.asList(page);
            files = null;
        }

        BinderFileInteractor fileManager = new BinderFileManager();
        fileManager.signDocument(this.binder, null, null);
        fileManager.moveFiles2(files, pages, new EventListener2() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (SignaturePresenter.this.view != null) {
                    SignaturePresenter.this.view.hideProgress();
                    SignaturePresenter.this.view.showFileMoved(page, viewUrl, pictureUrl, downloadUrl);
                }

                // The page is kept even when no view is attached.
                SignaturePresenter.this.emailPublicPages = Arrays.asList(page);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (SignaturePresenter.this.view != null) {
                    SignaturePresenter.this.view.hideProgress();
                    SignaturePresenter.this.view.showWarning2(errorCode, errorMessage);
                }

            }
        });
    }

    /**
     * True only when there is at least one signee and every signee has a hint count above zero.
     * Counts [2, 1] give true, [2, 0] give false, and an empty or missing list gives false.
     */
    @Override
    public boolean allElementsSigned() {
        if (this.signatureFile != null) {
            List<SignatureRequest> signeeList = this.signatureFile.getSignees();
            if (signeeList != null && signeeList.size() > 0) {
                for (SignatureRequest signee : signeeList) {
                    if (signee.getHintCount() <= 0) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Locking asks the controller through loadUserInfo and then lets the view rename the page to
     * newName; unlocking goes through loadBinders and is only logged.
     */
    @Override
    public void lockPageEditor(final BinderPage page, final String newName, boolean lock) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
        } else {
            BinderRequests requests = new PageController();
            requests.bindListener(page, null);
            if (lock) {
                requests.loadUserInfo(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(SignaturePresenter.TAG, "requestPageEditor(), completed!");
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.showRename(page, newName);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(SignaturePresenter.TAG, "requestPageEditor(), errorCode={}, message={}", errorCode, errorMessage);
                        if (SignaturePresenter.this.view != null) {
                            SignaturePresenter.this.view.showServerError(errorCode, errorMessage);
                        }
                    }
                });
            } else {
                requests.loadBinders(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(SignaturePresenter.TAG, "removePageEditor(), completed!");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(SignaturePresenter.TAG, "removePageEditor(), errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

        }
    }

    @Override
    public void renameFile(BinderFile file, String newName) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
        } else {
            // Keep the extension unless it is only digits
            if (!TextHelper.isEmpty(file.getFileExtension()) && !Pattern.compile("\\d+").matcher(file.getFileExtension()).matches()) {
                // matches() needs the whole extension to be digits. So "pdf" is appended ("draft"
                // becomes "draft.pdf") and so is "mp3", while "001" is not.
                newName = newName + "." + file.getFileExtension();
            }

            // A new file manager bound to the binder sends the rename; success asks the view to
            // show loading, and failure is only logged.
            BinderFileInteractor fileManager = new BinderFileManager();
            fileManager.signDocument(this.binder, null, null);
            fileManager.renameFile2(file, newName, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(SignaturePresenter.TAG, "renameFile(), success!");
                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.showLoading();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "renameFile(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Copy and move to another binder are allowed unless the tag is present and not "1": no tags
     * gives true, "0" gives false.
     */
    @Override
    public boolean canCopyMoveToOtherBinder() {
        return this.binderTags != null && this.binderTags.containsKey("Allow_CopyMove_AnotherBinder") ? this.binderTags.get("Allow_CopyMove_AnotherBinder").equals("1") : true;
    }

    /**
     * Asks for the element's feed item and sets the view's refreshing state to whether it is
     * bookmarked; a null feed item counts as not bookmarked.
     */
    @Override
    public void checkBookmark(EntityBase element) {
        Log.i(TAG, "checkBookmarkFlag: page={}", element);
        if (this.binderApi != null && element != null) {
            this.binderApi.fetchTagInfo(element, new Callback<FeedItem>() {
                @Override
                public void onCompleted(FeedItem feedItem) {
                    Log.i(SignaturePresenter.TAG, "checkBookmarkFlag: completed");
                    if (SignaturePresenter.this.view != null) {
                        SignaturePresenter.this.view.setRefreshing(feedItem != null && feedItem.isBookmarked());
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(SignaturePresenter.TAG, "checkBookmarkFlag: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }

    }

    /**
     * Loads the page's elements through a new controller and stores the list in pageElements when
     * the load completes.
     */
    @Override
    public List<BinderElement> subscribeElements(BinderPage page) {
        BinderRequests requests = new PageController();
        requests.bindListener(page, null);
        requests.loadMembers(new Callback<List<BinderElement>>() {
            @Override
            public void onCompleted(List<BinderElement> response) {
                SignaturePresenter.this.pageElements.set(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(SignaturePresenter.TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        return this.pageElements.get();
    }

    /**
     * Reacts only in sign modes 2 and 3 when the current file is among the deleted ones. A delete
     * started by deleteFile is skipped, because deletingSignatureFile still equals the current
     * file then.
     */
    @Override
    public void onSignaturesDeleted(List<SignatureFile> signatureFiles) {
        if (this.signatureFile != null && (AppConfig.getInstance().getSignMode() == 2 || AppConfig.getInstance().getSignMode() == 3) && signatureFiles != null && signatureFiles.contains(this.signatureFile) && !this.signatureFile.equals(this.deletingSignatureFile)) {
            if (this.view != null) {
                this.view.showSignatureAdded(this.signatureFile);
            }
        }

    }

    /**
     * Creates or deletes a pin for the id and email and turns the view's button on or off to match
     * once the server confirms; nothing happens before bindBinder has made the pin list.
     */
    @Override
    public void notifyUser(final String id, String email, final boolean request) {
        if (pinManager != null) {
            if (request) {
                pinManager.createPin2(id, email, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (SignaturePresenter.this.view != null)
                            SignaturePresenter.this.view.setButtonEnabled(true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + errorMessage);
                    }
                });
            } else {
                pinManager.deletePin2(id, email, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (SignaturePresenter.this.view != null)
                            SignaturePresenter.this.view.setButtonEnabled(false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Points pageApi at the page and sends the position, title, text, expiry and emails. The
     * member picker is shown right away with binderMembers, without waiting for the server.
     */
    @Override
    public void addAnnotation(BinderPage page, int x, int y, String title, String txt, long expireDt, List<String> emails) {
        prepareElementSubscription(page);
        pageApi.fetchPages(x, y, title, txt, expireDt, emails, new Callback<CommentPosition>() {
            @Override
            public void onCompleted(CommentPosition response) {
                Log.i(TAG, "onCompleted() called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });

        if (this.view != null) {
            this.view.showMembers(emails, this.binderMembers);
        }
    }

    /**
     * Counts the current user's signed fields; getMySignee must not be null while a file is set.
     */
    @Override
    public int countSignedElements() {
        int result = 0;
        if (this.signatureFile != null) {
            List<SignatureElement> elements = this.signatureFile.getMySignee().getElements();
            for (SignatureElement element : elements) {
                if (element.isSigned()) {
                    ++result;
                }
            }
        }

        return result;
    }

    /**
     * Picks the next field to focus. With no file or no collected fields it gives null, and a null
     * preferredId gives the first field.
     */
    @Override
    public SignatureElement findSignerElement(String preferredId) {
        if (this.signatureFile != null && signatureElements.size() != 0) {
            if (preferredId == null) {
                return signatureElements.get(0);
            } else {
                SignatureElement candidate = null;

                // Walk back from the end to the preferred element, keeping the nearest unsigned one after it
                ListIterator<SignatureElement> iter = signatureElements.listIterator(signatureElements.size());
                while (iter.hasPrevious()) {
                    SignatureElement element = iter.previous();
                    if (element.getId().equals(preferredId)) {
                        break;
                    }

                    if (!element.isSigned()) {
                        candidate = element;
                    }
                }

                if (candidate != null) {
                    return candidate;
                } else {
                    // Reached when nothing after the preferred field is unsigned, for example when
                    // preferredId is D. The first unsigned field whose id does not end with
                    // preferredId is returned (B in that example), or the first field when every
                    // one is signed.
                    for (SignatureElement element : signatureElements) {
                        if (!element.isSigned() && !element.getId().endsWith(preferredId)) {
                            return element;
                        }
                    }

                    return signatureElements.get(0);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Handles signature updates from the server. In mode 2 it detects a submission from another
     * client, clears the list when the current user's state no longer matches the collected
     * fields, and otherwise turns on edit mode once every hinted field is signed. In mode 3 it
     * applies the colors again and shows the error state.
     */
    @Override
    public void onSignaturesUpdated(List<SignatureFile> connectedSignatures) {
        if (AppConfig.getInstance().getSignMode() == 2) {
            if (this.signatureFile != null && connectedSignatures.contains(this.signatureFile) && this.view != null) {
                // A status other than 20 or 40 while nothing is submitting here means the file
                // changed elsewhere. submitting is set so later updates skip this branch, and the
                // view shows the state without the final flag.
                if (!this.submitting && this.signatureFile.getSignStatus() != 20 && this.signatureFile.getSignStatus() != 40) {
                    Log.w(TAG, "onSignatureFilesUpdated: Signed on another client.");
                    this.submitting = true;
                    this.view.showSignatureState(this.signatureFile, false);
                    return;
                }

                SignatureRequest sigRequest = this.signatureFile.getMySignee();
                // When someone else is next and the current user's request is not yet submitted,
                // the list is cleared. When the current user is next, or no one is, a hint count
                // that differs from the number of collected fields clears it instead.
                if (this.signatureFile.getNextPendingSignee() != null && !this.signatureFile.getNextPendingSignee().getActor().isMyself()) {
                    if (this.signatureFile.getMySignee() != null && sigRequest != null && !sigRequest.isSubmitted()) {
                        this.view.clearList();
                        return;
                    }
                } else if (sigRequest != null && sigRequest.getHintCount() != signatureElements.size()) {
                    this.view.clearList();
                    return;
                }

                if (sigRequest != null) {
                    int totalHintCount = sigRequest.getHintCount();
                    int signedHintCount = 0;

                    // Signed state comes from AppConfig by field id. With a hint count of 3, three
                    // fields marked signed turn edit mode on and two leave it off.
                    for (SignatureElement element : sigRequest.getElements()) {
                        if (AppConfig.getInstance().isElementSigned(element.getId())) {
                            signedHintCount++;
                        }
                    }

                    this.view.setEditMode(totalHintCount <= signedHintCount);
                }
            }
        } else if (AppConfig.getInstance().getSignMode() == 3) {
            if (this.signatureFile != null && connectedSignatures.contains(this.signatureFile) && this.view != null) {
                this.applyColors(this.signatureFile, this.signerColors, this.signerTextColors);
                this.view.showError2();
            }
        }

    }

    /**
     * Channel binders and a missing binderApi do nothing. A comment position without an id opens
     * with an empty FeedItem without asking the server; anything else opens only when a feed item
     * comes back, and errors are ignored.
     */
    @Override
    public void showFileDetail(EntityBase file, Bundle object, boolean showComments) {
        if (!BinderUtil2.isChannelEntity(this.binder)) {
            if (this.binderApi != null) {
                if (file instanceof CommentPosition && TextUtils.isEmpty(file.getId())) {
                    if (this.view != null) {
                        this.view.openPage(new FeedItem(), object, showComments);
                    }
                } else {
                    this.binderApi.fetchTagInfo(file, new Callback<FeedItem>() {
                        @Override
                        public void onCompleted(FeedItem feedItem) {
                            if (SignaturePresenter.this.view != null && feedItem != null) {
                                SignaturePresenter.this.view.openPage(feedItem, object, showComments);
                            }

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                        }
                    });
                }

            }
        }
    }

    /**
     * Dispatches event-bus payloads by type: 112 sends public links by email, 124 and 126 copy or
     * move a file, 141 and 227 show a file, 169 removes a page, 1100 lists the files picked for a
     * clip, and 168 and 221 switch the view's state.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        switch(payload.getType()) {
            case 112:
                // The extras must be present, and link types 1, 2 and 3 choose what is sent.
                int callType = payload.getExtras().getInt("email_public_link_type");
                // The tag must be a list of ContactInfo; a null tag leaves the email list empty,
                // and the send still runs.
                List contactList = (List)payload.getTag();
                List<String> emailList = new ArrayList<>();
                if (contactList != null) {
                    for (ContactInfo item : (List<ContactInfo>)contactList) {
                        emailList.add(item.getEmail());
                    }
                }

                if (callType == 2) {
                    // The return leaves the handler when no converted PDF was kept; after an
                    // attempt the resource is cleared in both outcomes, so each request sends at
                    // most once.
                    if (this.emailPublicViewSignee == null) {
                        return;
                    }

                    BinderApi2 proxy = new BinderRepository();
                    proxy.addEventListener(null);
                    proxy.updateMembers(this.emailPublicViewSignee, emailList, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(SignaturePresenter.TAG, "emailPublicViewUrl onCompleted");
                            SignaturePresenter.this.emailPublicViewSignee = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(SignaturePresenter.TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                            SignaturePresenter.this.emailPublicViewSignee = null;
                        }
                    });
                } else if (callType == 1) {
                    // Without a kept page the handler returns; after an attempt the page is
                    // cleared in both outcomes.
                    if (this.emailPublicPages == null) {
                        return;
                    }

                    BinderFileInteractor pagesManager = new BinderFileManager();
                    pagesManager.signDocument(this.binder, null, null);
                    pagesManager.shareFiles(null, null, this.emailPublicPages, emailList, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(SignaturePresenter.TAG, "emailPublicViewUrl onCompleted");
                            SignaturePresenter.this.emailPublicPages = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(SignaturePresenter.TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                            SignaturePresenter.this.emailPublicPages = null;
                        }
                    });
                }

                // Link type 3 is checked separately and shares signedFiles, which stays set
                // afterwards so it can be sent again.
                if (callType == 3) {
                    BinderFileInteractor filesManager = new BinderFileManager();
                    filesManager.signDocument(this.binder, null, null);
                    filesManager.shareFiles(null, this.signedFiles, null, emailList, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(SignaturePresenter.TAG, "emailPublicViewUrl onCompleted");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(SignaturePresenter.TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                        }
                    });
                }
                break;
            case 124:
                this.copyFilesFromEvent(payload);
                break;
            case 126:
                this.moveFilesFromEvent(payload);
                break;
            case 141:
                this.onFileFromEvent(payload);
                break;
            case 168:
                if (this.view != null) {
                    this.view.showNoPermission();
                }
                break;
            case 169:
                // The tag must be a BinderPage.
                BinderPage page = (BinderPage)payload.getTag();
                if (this.view != null) {
                    this.view.showFileRemoved(page);
                }
                break;
            case 221:
                if (this.view != null) {
                    this.view.showEmptyState();
                }
                break;
            case 227:
                EntityBase file = (EntityBase)payload.getTag();
                if (this.view != null) {
                    this.view.showFile(file);
                }
                break;
            case 1100:
                // The tag must be a list of FileItem whose entities are BinderFile; 1100 is the
                // action_id openUploadPicker puts in its bundle. An empty list is only logged.
                List files = (List)payload.getTag();
                int count = files.size();
                if (count == 0) {
                    Log.w(TAG, "Unexpected file number({}) selected for clip!", count);
                } else if (this.view != null) {
                    List<BinderFile> fileList = new ArrayList<>();
                    for (FileItem fileItem : (List<FileItem>)files) {
                        fileList.add((BinderFile)fileItem.getEntity());
                    }

                    this.view.showBinderList(fileList);
                } else {
                    Log.w(TAG, "file selected for clip, but no view exists!");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Access type 300 returns the owner set, 200 the editor set, and any other value the viewer
     * set. A set is null until fetchBinderPrivileges completes, and without a binder the result is
     * null.
     */
    @Override
    public BoardPrivileges getPrivileges() {
        if (this.binder != null) {
            if (this.binder.getAccessType() == 300) {
                return this.ownerPrivileges;
            } else {
                return this.binder.getAccessType() == 200 ? this.editorPrivileges : this.viewerPrivileges;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean isElementSignedBy(final String elementId) {
        if (this.signatureFile != null) {
            // In sign mode 1 the answer is whether any signee has fields at all; the element id is
            // not used.
            if (AppConfig.getInstance().getSignMode() == 1) {
                for (SignatureRequest signatureRequest : this.signatureFile.getSignees()) {
                    if (signatureRequest.getElements().size() > 0) {
                        return true;
                    }
                }

                return false;
            }

            if (AppConfig.getInstance().getSignMode() == 4) {
                this.allSigned = false;
                this.allSignedByOthers = true;
                for (BinderPage page : this.signatureFile.getPages()) {
                    BinderRequests requests = new PageController();
                    requests.bindListener(page, null);
                    requests.loadMembers(new Callback<List<BinderElement>>() {
                        @Override
                        public void onCompleted(List<BinderElement> response) {
                            for (BinderElement element : response) {
                                if (!ElementTypes.isSignatureType(element.getSvgTagType())) {
                                    continue;
                                }

                                allSigned = true;
                                SignatureElement signatureElement = element.toSignature();
                                if (!signatureElement.getId().equals(elementId) && !signatureElement.isSigned()) {
                                    allSignedByOthers = false;
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        }
                    });
                }

                if (!this.allSigned) {
                    return false;
                }

                return this.allSignedByOthers;
            }

            // Outside modes 1 and 4, every field of the current user other than elementId must be
            // signed or optional. Fields A signed, B unsigned and optional, and C unsigned give
            // true for elementId C and false for elementId null. Without a signee for the current
            // user the result is true.
            SignatureRequest signatureRequest = this.signatureFile.getMySignee();
            if (signatureRequest != null) {
                List<SignatureElement> elements = signatureRequest.getElements();
                for (SignatureElement element : elements) {
                    if (!element.getId().equals(elementId) && !element.isSigned() && !element.isOptional()) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Fetches the element's feed item, shows its comment count when present and starts a feed
     * search with it. Channel binders and errors do nothing.
     */
    @Override
    public void showPageDetail(EntityBase file) {
        if (!BinderUtil2.isChannelEntity(this.binder)) {
            if (this.binderApi != null) {
                this.binderApi.fetchTagInfo(file, new Callback<FeedItem>() {
                    @Override
                    public void onCompleted(FeedItem response) {
                        if (view != null && response != null) {
                            view.setProgress(response.getEntityCommentCount());
                        }
                        startSearch(response);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
            }
        }
    }

    /**
     * Needs bindBinder first. It registers this presenter as binder and folder listener, which
     * later leads to onBinderLoadSuccess. Anonymous boards also fetch signed files here, since
     * they may sign before the binder loads.
     */
    @Override
    public void attachView(BinderFileView view) {
        this.view = view;
        binderApi.registerListener(this, this);
        binderApi.fetchBinderInfo(this.binderId, null);
        if (binder.isAnonymousBoard() && binderSession != null) {
            binderSession.fetchSignedFiles(null);
        }
    }

    /**
     * Refreshes privileges, signed files, members, the suspended flag and the bot list after each
     * binder load. When the data came from the server it also runs the same page reload and
     * startMySign sequence as onConnected, without checking whether that already ran.
     */
    @Override
    public void onBinderLoadSuccess(boolean fromServer) {
        Log.i(TAG, "onBinderLoadSuccess: upToDate={}", fromServer);
        fetchBinderPrivileges();
        if (this.binderSession != null) {
            this.binderSession.fetchSignedFiles(null);
        }

        if (this.binderApi != null) {
            refreshMembers();
            binderApi.fetchFolders(new Callback<List<KeyValue>>() {
                @Override
                public void onCompleted(List<KeyValue> response) {
                    updateSocialSuspended(response);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
            binderApi.fetchMembers(new Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> response) {
                    if (view != null) {
                        view.showUsers(response);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }

        if (fromServer) {
            this.binderLoaded = true;
            if (this.signatureFile != null) {
                if (!this.filesLoaded) {
                    this.reloadPages(this.signatureFile);
                }

                if (this.view != null) {
                    this.view.showSignedFile(this.signatureFile);
                }

                this.startMySign();
            }
        }

    }

    /**
     * Closes the view and reloads the member list.
     */
    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> boardUsers) {
        if (this.view != null) {
            this.view.finishView();
        }

        this.refreshMembers();
    }

    /**
     * Takes a file, or the file of a page; other types are ignored. It finds a name not used by
     * any signed file, based on the file's base name, and has binderApi create the signature file
     * with the annotation hint. Nothing starts without an attached view.
     */
    @Override
    public void createSignatureFile(EntityBase request) {
        final BinderFile file;
        if (request instanceof BinderFile) {
            file = (BinderFile)request;
        } else {
            if (!(request instanceof BinderPage)) {
                return;
            }

            file = ((BinderPage)request).getFile();
        }

        if (view == null) {
            return;
        }

        view.showProgress();
        final BinderFile tempFile = file;
        findNewSignatureName(FileNameUtils.getBaseName(file.getName()), new Callback<String>() {
            @Override
            public void onCompleted(String name) {
                binderApi.fetchSignatureFile(tempFile, signInWithAnnotation, name, new Callback<SignatureFile>() {
                    @Override
                    public void onCompleted(SignatureFile response) {
                        Log.i(TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
                        // The new file becomes signatureFile even when the view has been detached
                        // meanwhile.
                        signatureFile = response;
                        if (SignaturePresenter.this.view != null) {
                            view.hideProgress();
                            view.showSignature(signatureFile, tempFile.getName());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        if (view != null) {
                            view.hideProgress();
                            view.refreshView();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.refreshView();
                }

            }
        });
    }

    /**
     * Submits only when every required field of the current user is signed, as
     * isElementSignedBy(null) checks; otherwise the view is refreshed. submitting stays true until
     * the server answers, and errors 60100 and 409 show the empty state and clear the list.
     */
    @Override
    public void onSignConfirm(final BinderFile file) {
        Log.i(TAG, "onSignConfirm() called with: file = {}", file);
        if (!this.isElementSignedBy(null)) {
            Log.e(TAG, "onSignConfirm: not all elements signed");
            if (this.view != null) {
                this.view.refreshView();
            }

        } else {
            this.submitting = true;
            this.binderApi.deleteItem(file, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(SignaturePresenter.TAG, "submitSignatureFile - onCompleted() called with: response = {}", response);
                    submitting = false;
                    if (SignaturePresenter.this.view != null) {
                        view.showSelectionMode2();
                        view.showSignatureState(signatureFile, false);
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(SignaturePresenter.TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    submitting = false;
                    if (SignaturePresenter.this.view != null) {
                        if (errorCode == 60100) {
                            view.showEmpty();
                        } else if (errorCode == 409) {
                            view.clearList();
                        } else {
                            view.refreshView();
                        }
                    }

                }
            });
        }
    }

    /**
     * Gives the page a collected field came from, or null for a field that startMySign did not
     * collect.
     */
    @Override
    public BinderPage findPageForElement(SignatureElement element) {
        return this.elementPageMap.containsKey(element) ? this.elementPageMap.get(element) : null;
    }

    /**
     * Reloads board members. Admins get the pending users appended to the same list before it is
     * stored and shown, and errors at either step keep the previous binderMembers.
     */
    public void refreshMembers() {
        if (this.binderApi != null) {
            this.binderApi.fetchEntities(false, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(final List<BoardUser> a) {
                    if (ProfileInteractorImpl.getInstance().getBinderInfo().isAdmin()) {
                        binderApi.fetchPendingBinders(new Callback<List<BoardUser>>() {
                            @Override
                            public void onCompleted(List<BoardUser> b) {
                                a.addAll(b);
                                binderMembers = a;
                                if (view != null) {
                                    view.showItems(a);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                            }
                        });
                    } else {
                        binderMembers = a;
                        if (view != null) {
                            view.showItems(a);
                        }
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Signature files are deleted through binderApi with deletingSignatureFile set until success,
     * so onSignaturesDeleted ignores the echo; a failed delete leaves it set. Other files are
     * deleted through a new file manager and the result is only logged.
     */
    @Override
    public void deleteFile(BinderFile file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
        } else {
            if (file instanceof SignatureFile) {
                this.deletingSignatureFile = (SignatureFile)file;
                this.binderApi.deleteRecord(file, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        deletingSignatureFile = null;
                        if (view != null) {
                            view.showProgress2();
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    }
                });
            } else {
                BinderFileInteractor fileManager = new BinderFileManager();
                fileManager.signDocument(this.binder, null, null);
                fileManager.deleteFiles2(Arrays.asList(file), new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.e(TAG, "deleteFile(), success!");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

        }
    }

    /**
     * Opens the upload picker: action_id 1100 comes back as the event type that onSubscribeEvent
     * lists, and the page types allowed are PAGE_TYPES, the same list isRotatablePageType checks.
     */
    @Override
    public void openUploadPicker() {
        if (this.view != null) {
            Bundle bundle = new Bundle();
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(this.binder.getUserBoard());
            bundle.putInt("action_id", 1100);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            bundle.putString("binder_id", this.binder.getUserBoard().getBoardId());
            bundle.putBoolean("uploading_select", true);
            bundle.putIntegerArrayList("page_type_white_list", new ArrayList<>(Arrays.asList(PAGE_TYPES)));
            this.view.restoreState(bundle);
        }

    }

    /**
     * Sends the fixed value 90 through the page controller's deleteBinder request; the outcome is
     * only logged.
     */
    @Override
    public void rotatePage(BinderPage element) {
        if (element == null) {
            Log.w(TAG, "<page> cannot be null!");
        } else {
            BinderRequests requests = new PageController();
            requests.bindListener(element, null);
            requests.deleteBinder(90L, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "rotate() success!");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "rotate(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }

    }

    /**
     * Colors signees by their position in the list, wrapping around the palettes: with five
     * signees and three colors the indices are 0, 1, 2, 0, 1. Each signee also gets the actor's
     * initials, its anonymous flag and an AppConfig entry for each of its fields.
     */
    @Override
    public void applyColors(SignatureFile signatureFile, String[] colors, String[] textColors) {
        if (signatureFile != null) {
            List<SignatureRequest> signatureList = signatureFile.getSignees();
            if (signatureList != null && signatureList.size() > 0) {
                for(int i = 0; i < signatureList.size(); ++i) {
                    int colorIndex = i % colors.length;
                    int textIndex = i % textColors.length;
                    SignatureRequest signatureRequest = signatureList.get(i);
                    if (signatureRequest != null) {
                        signatureRequest.setColor(Color.parseColor(colors[colorIndex]));
                        signatureRequest.setElementCount(Color.parseColor(textColors[textIndex]));
                        signatureRequest.setLocalDeclineReason(UserNameUtil.getInitials(signatureRequest.getActor()));
                        signatureRequest.setFlagged(signatureList.get(i).isAnonymous());
                    }

                    List<SignatureElement> signatureElements = signatureList.get(i).getElements();
                    if (signatureElements != null && signatureElements.size() > 0) {
                        for (SignatureElement ele : signatureElements) {
                            if (signatureRequest != null) {
                                AppConfig.getInstance().setElementSignee(ele.getId(), signatureRequest);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Adds the renamed signature page through binderApi; the view shows the result for the same
     * file whether the call succeeds or fails.
     */
    final void finalizeSignatureRename(String tempUrl, String file, long size, final BinderFile signatureFile) {
        this.binderApi.addPageAt(tempUrl, file, size, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.showSignatureResult2(signatureFile);
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showSignatureResult2(signatureFile);
                }

            }
        });
    }

    @Override
    public SignatureFile getSignatureFile() {
        return this.signatureFile;
    }

    /**
     * These listener callbacks have empty bodies, so the events they report do not change this
     * presenter.
     */
    @Override
    public void onRefreshed() {
    }

    @Override
    public void onFolderChanged(BinderFolder folder) {
    }

    /**
     * Passes the flag to pageManager's local-mode request; the result is only logged, and
     * pageManager must exist, between bindBinder and cleanup.
     */
    @Override
    public void setLoading(boolean show) {
        this.pageManager.setLocalMode2(show, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(SignaturePresenter.TAG, "setLocalMode(), completed!");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(SignaturePresenter.TAG, "setLocalMode(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Added, updated and removed key/value entries all go through updateSocialSuspended, so the
     * suspended flag follows every change to them.
     */
    @Override
    public void onFoldersAdded2(List<KeyValue> tags) {
        updateSocialSuspended(tags);
    }

    @Override
    public void onSyncStarted() {
    }

    /**
     * Binder load failures are only logged.
     */
    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadFailed==" + errorMessage);
    }

    @Override
    public void onFilesAdded(List<PageEntity> files) {
    }

    @Override
    public void onFilesCreated(List<BinderFile> files) {
    }

    @Override
    public void onFilesRemoved(List<PageEntity> pages) {
    }

    @Override
    public void onFileMoved(List<PageEntity> pages) {
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadError==" + errorMessage);
    }

    @Override
    public void onFilesDeleted(List<BinderFile> files) {
    }

    @Override
    public void onEntityChanged(BoardUser entity, long timestamp) {
    }

    @Override
    public void onRequestError(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderUpToDateFailed==" + errorMessage);
    }

    @Override
    public void onFoldersUpdated2(List<KeyValue> tags) {
        updateSocialSuspended(tags);
    }

    @Override
    public void onSignaturesLoaded(List<SignatureFile> signatureFiles) {
    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord info) {
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onProgress(int percentage) {
    }

    /**
     * Returns whether the binder grants write access.
     */
    @Override
    public boolean isEmpty() {
        return BinderUtil2.hasWriteAccess(this.binder);
    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> responses) {
        this.refreshMembers();
    }

    @Override
    public void onCleared2() {
    }

    @Override
    public boolean hasOwnerDelegate() {
        return this.hasBoardOwnerDelegate;
    }

    @Override
    public boolean checkPassword(String fileName, String expectedPwd, String inputPwd) {
        return false;
    }

    /**
     * The id comes from AppConfig, not from the binderId stored in bindBinder.
     */
    @Override
    public String getCurrentBinderId() {
        return AppConfig.getInstance().getCurrentBinderId();
    }

    /**
     * Reports the user board's organization-public flag.
     */
    @Override
    public boolean isVisible() {
        return this.binder.getUserBoard().isOrgPublicBoard();
    }

    @Override
    public void onSyncCompleted() {
    }

    /**
     * Asks the profile to download the signature image; the result is only logged. startMySign
     * calls this when the profile's binder name is empty.
     */
    public void requestSignatureImage() {
        ProfileInteractorImpl.getInstance().downloadSignature(new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String entityId, String name) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", entityId, name);
            }

            @Override
            public void onProgress(String entityId, long bytes, long total) {

            }

            @Override
            public void onError(String entityId, int errorCode, String errorMsg) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", entityId, errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onFoldersRemoved2(List<KeyValue> tags) {
        updateSocialSuspended(tags);
    }

    @Override
    public void onFilesUpdated(List<BinderFile> files) {
    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> responses) {
        this.refreshMembers();
    }

    /** Copies the file into a local target binder once that binder has been synced. */
    static class BinderQueryCallback implements Callback<Void> {
        private final SignaturePresenter presenter;
        private final String targetId;
        private final BinderFolder targetFolder;
        private final BinderFile file;

        BinderQueryCallback(SignaturePresenter presenter, String binderId, BinderFolder folder, BinderFile file) {
            this.presenter = presenter;
            this.targetId = binderId;
            this.targetFolder = folder;
            this.file = file;
        }

        @Override
        public void onCompleted(Void response) {
            // Runs only after the sync call succeeds, then follows the same naming path as a
            // remote target.
            presenter.copyFileToBinder(targetId, targetFolder, file.getName(), new FileCopyCallback(presenter, file, targetId, targetFolder));
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // A failed sync hides progress and shows the error as a warning; no name is computed.
            if (presenter.view != null) {
                presenter.view.hideProgress();
                presenter.view.showWarning(errorCode, errorMessage);
            }
        }
    }

    /** Hands the unique target name for a copied file to the view. */
    static class FileCopyCallback implements Callback<String> {
        private final SignaturePresenter presenter;
        private final BinderFile file;
        private final String targetId;
        private final BinderFolder targetFolder;

        FileCopyCallback(SignaturePresenter presenter, BinderFile file, String binderId, BinderFolder folder) {
            this.presenter = presenter;
            this.file = file;
            this.targetId = binderId;
            this.targetFolder = folder;
        }

        @Override
        public void onCompleted(String response) {
            if (presenter.view != null) {
                // A null name, which copyFileToBinder sends when listing the target fails, falls
                // back to the file's own name.
                String name = response != null ? response : this.file.getName();
                presenter.view.updateFileName(this.targetId, this.targetFolder, this.file, name);
            }

        }

        /**
         * copyFileToBinder only ever calls onCompleted, so errors from that path never arrive
         * here.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
        }
    }
}
