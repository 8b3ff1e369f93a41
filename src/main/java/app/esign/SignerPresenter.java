/*
 * Drives a signer-selection screen for a signature file in one of two modes, chosen by
 * setSignAllowed before attachView. Without self-signing it fetches the given binder and only
 * toggles progress. With self-signing, attachView runs loadContent, then loadUserBinder, then
 * fetchBinderInfo on the user's own binder. onBinderLoadSuccess then calls createSignature, which
 * copies the original file there, resets it, restores earlier choices and shows the signers. When
 * the view returns a chosen signer list, showSigners compares it with the file's requests and
 * updates signees, and saveSigners orders them before the file is shown. setData must run first
 * because it creates the repository that attachView uses.
 */
package app.esign;

import android.text.TextUtils;

import app.binder.model.BoardUser;
import app.binder.model.PageElement;
import app.binder.model.SigneeElements;
import app.binder.model.SignatureElement;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.BinderService2;
import app.callback.Callback;
import app.callback.SignatureFileManager;
import app.callback.TeamManager;
import app.payload.ItemPayload;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.common.impl.InteractorFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignerPresenter extends BasePresenter<SignerView, Binder2> implements SignatureView, BinderApi2.BinderEventListener {

    /**
     * Created in setData and nulled in cleanup. The delete, update and reorder calls check it for
     * null and then do nothing.
     */
    private BinderRepository documentInteractor;

    private BinderService2 fileInteractor;

    /**
     * Created lazily in createSignature and reused for its copy, reset and restore calls.
     */
    private SignatureFileManager signatureInteractor;

    /**
     * The working file the screen edits. It is set by showSignature, or to the copy made in
     * createSignature, and the delete, update, compare and save steps read it.
     */
    private SignatureFile signatureFile;

    /**
     * Earlier chosen signers, set through showBinders. createSignature maps them onto the copied
     * file by sequence.
     */
    private List<SignatureRequest> selectedSigners;

    /**
     * The user's own binder, known only after loadUserBinder succeeds. getBinderId,
     * createSignature and onSignatureSaved dereference it.
     */
    private UserBinder userBinder;

    /**
     * Mode flag from setSignAllowed. It is read at attach, on binder load, and when choosing ids
     * and end screens.
     */
    private boolean selfSign = false;

    private int index = 0;

    private Binder2 binderInfo;

    /**
     * The source file from showSignatureFile. createSignature copies it and matches sequences
     * against it.
     */
    private SignatureFile originalFile;

    /**
     * Must come before attachView. It also registers for EventBus events, which cleanup undoes.
     */
    @Override
    public void setData(Binder2 binderInfo) {
        this.binderInfo = binderInfo;
        documentInteractor = new BinderRepository();
        fileInteractor = new TeamManager();
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(SignerView view) {
        super.attachView(view);
        documentInteractor.addEventListener(this);
        // In self-sign mode the start is locating the user's binder. Otherwise the given binder is
        // fetched, and onBinderLoadSuccess continues.
        if(selfSign) {
            loadContent();
        } else {
            documentInteractor.fetchBinderInfo(binderInfo.getObjectId(), null);
        }
    }

    /**
     * After this, the nulled interactors make the delete, update and reorder calls return early.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        EventBus.getDefault().unregister(this);
        if (documentInteractor != null) {
            documentInteractor.cleanup();
            documentInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }
    }

    /**
     * Deletes the working file. On failure, error code 3000 becomes the flag passed to showError.
     */
    @Override
    public void showEmptyState() {
        if (documentInteractor == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        documentInteractor.deleteRecord(signatureFile, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showDeleteSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode == 3000);
                }
            }
        });
    }

    /**
     * EventBus delivers every ItemPayload here, but only type 213 is acted on, and only while a
     * view is attached.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload p) {
        if (p.getType() == 213 && view != null) {
            view.showSignatureDone();
        }
    }

    @Override
    public void setSignAllowed(boolean allow) {
        this.selfSign = allow;
    }

    @Override
    public void showBinders(List<SignatureRequest> binders) {
        this.selectedSigners = binders;
    }

    @Override
    public void showSignatureFile(SignatureFile signatureFile) {
        originalFile = signatureFile;
    }

    /**
     * Example: signers [A with token r1, B without a token] against requests [r1, r2] leave
     * unsigned [B], tmpSigners [A] and requests [r2]. r2's elements are then sent, and
     * updateSigners receives [B] and [r2].
     */
    @Override
    public void showSigners(List<UserBase> signers) {
        if (view != null) {
            view.showProgress();
        }
        // A session token marks a user who already has a request; its value is that request's id,
        // as set in refreshSignatureView. Users without one are new, move to unsigned and are
        // removed from tmpSigners.
        List<UserBase> tmpSigners = new ArrayList<>(signers);
        List<UserBase> unsigned = new ArrayList<>();
        for (Iterator<UserBase> iter = tmpSigners.iterator(); iter.hasNext(); ) {
            UserBase userBase = iter.next();
            if (!TextUtils.isEmpty(userBase.getSessionToken())) {
                // Signees already got added
                continue;
            }
            unsigned.add(userBase);
            iter.remove();
        }

        // Removes requests whose id matches a remaining user's token from the list getSignees
        // returned. What is left are the requests of users dropped from the selection.
        List<SignatureRequest> requests = signatureFile.getSignees();
        if (requests != null && requests.size() > 0) {
            for (Iterator<SignatureRequest> iter = requests.iterator(); iter.hasNext(); ) {
                SignatureRequest request = iter.next();
                for (UserBase userBase : tmpSigners) {
                    if (request.getId().equals(userBase.getSessionToken())) {
                        iter.remove();
                    }
                }
            }
        }
        // Shared by both update paths. Once signees change, saveSigners orders them using the full
        // selection as given.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                saveSigners(signers);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showNetworkError();
                }
            }
        };
        // If requests were dropped, their elements are sent first and signees are updated
        // afterwards. If none were dropped, only new users cause an update, and an unchanged
        // selection goes straight to saving.
        if (requests.size() > 0) {
            validateSigners(requests, new Callback<List<PageElement>>() {
                @Override
                public void onCompleted(List<PageElement> elements) {
                    if (unsigned.size() > 0 || requests.size() > 0) {
                        updateSigners(unsigned, requests, callback);
                    } else {
                        saveSigners(signers);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                        view.showNetworkError();
                    }
                }
            });
        } else {
            if (unsigned.size() > 0) {
                updateSigners(unsigned, null, callback);
            } else { // Select same signees, no need to update
                saveSigners(signers);
            }
        }
    }

    @Override
    public void reload() {
        loadContent();
    }

    /**
     * Saves the file with its current name and order number plus the given flag. The outcome only
     * reaches showSaveResult.
     */
    @Override
    public void setLoading(boolean visible) {
        if (documentInteractor == null) {
            return;
        }
        documentInteractor.updateSignatureFile(signatureFile, signatureFile.getName(), signatureFile.getOrderNumber(), visible, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.showSaveResult(true);
                }
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showSaveResult(false);
                }
            }
        });
    }

    /**
     * Sets the working file directly, without the copy made in self-sign mode.
     */
    @Override
    public void showSignature(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
    }

    /**
     * Deletes the user's own binder by id, so userBinder must come from the self-sign path. Error
     * code 3000 becomes showError's flag.
     */
    @Override
    public void onSignatureSaved() {
        if (view != null) {
            view.showProgress();
        }
        InteractorFactory.getInstance().makeUserBindersInteractor().deleteUserBinderById(userBinder.getId(), new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showDeleteSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode == 3000);
                }
            }
        });
    }

    /**
     * In self-sign mode, the fetch requested by loadUserBinder ends here and leads to copying the
     * file. Otherwise loadContent only shows and hides progress.
     */
    @Override
    public void onBinderLoadSuccess(boolean online) {
        if (selfSign) {
            createSignature();
        } else {
            loadContent();
        }
    }

    @Override
    public void onProgress(int type) {
    }

    /**
     * Like the added and removed events, this reruns loadContent. In self-sign mode that can
     * repeat the whole fetch-and-copy chain.
     */
    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> entities) {
        loadContent();
    }

    @Override
    public void onEntityChanged(BoardUser entity, long clientId) {
    }

    @Override
    public void onRequestError(int errorCode, String errorText) {
    }

    @Override
    public void onSyncCompleted() {
    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> entities) {
        loadContent();
    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> entities) {
        loadContent();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onRefreshed() {
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
    }

    @Override
    public void onFailure(int errorCode, String errorText) {
    }

    @Override
    public void onCleared() {
    }

    /// ================================== Internal methods =================================

    private void createSignature() {
        if (signatureInteractor == null) {
            signatureInteractor = new SignatureFileManager();
        }
        // The copy becomes the working file and is reset before signees are restored or shown.
        signatureInteractor.copySignatureFile(originalFile.getObjectId(), userBinder.getId(), originalFile.getId(), true, new Callback<SignatureFile>() {
            @Override
            public void onCompleted(SignatureFile file) {
                signatureFile = file;
                signatureInteractor.resetSignatureStatus(signatureFile, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // With no earlier choices, the copy's signees are shown as they are.
                        if (selectedSigners != null && selectedSigners.size() > 0) {
                            // Restore old selected signees
                            List<SignatureRequest> signees = signatureFile.getSignees();
                            List<SignatureRequest> oldSignees = originalFile.getSignees();
                            List<SigneeElements> existingSignees = new ArrayList<>();
                            // Pairs signees by index, so it relies on the copy keeping the
                            // original's signee order. If original signee 2 has a chosen signer's
                            // sequence, copy signee 2 is mapped to that signer's user id with its
                            // own order number. Chosen signers without an actor are skipped.
                            for (int i = 0; i < oldSignees.size(); i ++) {
                                for (SignatureRequest selectedSigner : selectedSigners) {
                                    SignatureRequest oldSignee = oldSignees.get(i);
                                    SignatureRequest signee = signees.get(i);
                                    if (oldSignee.getSequence() == selectedSigner.getSequence()) {
                                        SigneeElements elements = new SigneeElements();
                                        elements.setSigneeId(signee.getId());
                                        if (selectedSigner.getActor() != null) {
                                            elements.setUserId(selectedSigner.getActor().getUserId());
                                            elements.setOrderNumber(signee.getOrderNumber());
                                            existingSignees.add(elements);
                                        }
                                    }
                                }
                            }
                            // Errors here are ignored: in either case the view is refreshed with
                            // whatever the copy holds.
                            signatureInteractor.batchUpdateSigneeElements(signatureFile, null, existingSignees, null, new Callback<Void>() {
                                @Override
                                public void onCompleted(Void updated) {
                                    refreshSignatureView();
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    refreshSignatureView();
                                }
                            });
                        } else {
                            refreshSignatureView();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideProgress();
                            view.showError(errorCode == 3000);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode == 3000);
                }
            }
        });
    }

    /**
     * New users become elements carrying only a user id, and dropped requests become elements
     * carrying only a signee id. A null list gives an empty one, and both go into one
     * batchUpdateSigneeElements call.
     */
    private void updateSigners(List<UserBase> newSigners,  List<SignatureRequest> oldSigners, Callback<Void> callback) {
        List<SigneeElements> signees = new ArrayList<>();
        if (newSigners != null) {
            for (UserBase newSigner : newSigners) {
                SigneeElements signee = new SigneeElements();
                signee.setUserId(newSigner.getUserId());
                signees.add(signee);
            }
        }

        List<SigneeElements> existingSigners = new ArrayList<>();
        if (oldSigners != null) {
            for (Iterator<SignatureRequest> iter = oldSigners.iterator(); iter.hasNext(); ) {
                SignatureRequest oldSigner = iter.next();
                SigneeElements existingSigner = new SigneeElements();
                existingSigner.setSigneeId(oldSigner.getId());
                existingSigners.add(existingSigner);
            }
        }

        SignatureFileManager interactor = new SignatureFileManager();
        interactor.batchUpdateSigneeElements(signatureFile, signees, null,
                existingSigners, callback);
    }

    /**
     * Step of the self-sign chain. Fetching the found binder's info leads to onBinderLoadSuccess.
     */
    private void loadUserBinder() {
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchMyUserBinder(new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                userBinder = binder;
                documentInteractor.fetchBinderInfo(userBinder.getId(), null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode == 3000);
                }
            }
        });
    }

    /**
     * Builds one page-id and element-id pair for every element of every given request and sends
     * them in a single batch. The callback gets that call's result.
     */
    private void validateSigners(List<SignatureRequest> requests, Callback<List<PageElement>> callback) {
        List<SignatureElement> elements = new ArrayList<>();
        for (SignatureRequest request : requests) {
            elements.addAll(request.getElements());
        }
        List<PageElement> pageElements = new ArrayList<>();

        for (SignatureElement element : elements) {
            PageElement pageElement = new PageElement();
            pageElement.setPageId(element.getCurrentSignaturePage());
            pageElement.setElementId(element.getId());
            pageElements.add(pageElement);
        }

        SignatureFileManager manager = new SignatureFileManager();
        manager.batchUpdatePageElements(signatureFile, null, null, pageElements, callback);
    }

    /**
     * Tags each actor with its request id as session token, the marker showSigners uses to tell
     * existing signees from new users. A request without an actor adds a null entry. Nothing
     * happens when there is no working file.
     */
    private void refreshSignatureView() {
        if (signatureFile != null) {
            List<SignatureRequest> signatureRequests = signatureFile.getSignees();
            List<UserBase> users = new ArrayList<>();
            for (SignatureRequest signatureRequest : signatureRequests) {
                UserBase userBase = signatureRequest.getActor();
                if (userBase != null) {
                    userBase.setSessionToken(signatureRequest.getId());
                }
                users.add(userBase);
            }
            if (view != null) {
                view.showSigners(users);
                view.setSignatureCompleted(signatureFile.isSignedByOrder()); // sign by order
                view.hideProgress();
            }
        }
    }

    /**
     * When the file is signed by order, the users' list order becomes the request order before the
     * file is shown. Otherwise it goes straight to the final step.
     */
    private void saveSigners(List<UserBase> users) {
        if (signatureFile.isSignedByOrder()) {
            List<SignatureRequest> signees = new ArrayList<>();
            List<SignatureRequest> oldSignees = signatureFile.getSignees();
            for(UserBase user : users) {
                // A user with a token becomes a stub holding only the binder id and that request
                // id. A user without one takes the first old request whose actor has the same user
                // id and receives its id as token. That request leaves the scan list, so a second
                // user with the same id takes the next match.
                if (!TextUtils.isEmpty(user.getSessionToken())) {
                    SignatureRequest entity = new SignatureRequest();
                    entity.setObjectId(getBinderId());
                    entity.setId(user.getSessionToken());
                    signees.add(entity);
                } else {
                    for (Iterator<SignatureRequest> iter = oldSignees.iterator(); iter.hasNext(); ) {
                        SignatureRequest signee = iter.next();
                        if (signee.getActor() != null && signee.getActor().getUserId().equals(user.getUserId())) {
                            if (signees.contains(signee)) {
                                continue;
                            }
                            user.setSessionToken(signee.getId());
                            signees.add(signee);
                            iter.remove();
                            break;
                        }
                    }
                }
            }
            if (documentInteractor != null) {
                documentInteractor.reorderSignees(signees, signatureFile, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.hideProgress();
                            // Outside self-sign mode, when the only signee is the current user,
                            // the self-sign prompt is shown instead of the file.
                            if (selfSign || signatureFile.getSignees().size() != 1 || !signatureFile.getSignees().get(0).getActor().isMyself()) {
                                view.showSignatureFile(getBinderId(), signatureFile);
                                refreshSignatureView();
                            } else {
                                view.showSelfSignPrompt();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideProgress();
                            view.showNetworkError();
                        }
                    }
                });
            }
        } else {
            if (view != null) {
                view.hideProgress();
                if (selfSign || signatureFile.getSignees().size() != 1 || !signatureFile.getSignees().get(0).getActor().isMyself()) {
                    view.showSignatureFile(getBinderId(), signatureFile);
                    refreshSignatureView();
                } else {
                    view.showSelfSignPrompt();
                }
            }
        }
    }

    /**
     * Outside self-sign mode, this only shows progress and hides it at once.
     */
    private void loadContent() {
        if (view != null) {
            view.showProgress();
        }
        if (selfSign) {
            loadUserBinder();
        } else if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * In self-sign mode this needs userBinder, so it works only after loadUserBinder has
     * succeeded.
     */
    public String getBinderId() {
        return selfSign ? userBinder.getId() : binderInfo.getObjectId();
    }
}
