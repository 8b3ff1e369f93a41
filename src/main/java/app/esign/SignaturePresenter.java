/*
 * Presenter behind a signature dialog. setData caches the file, its creator's full name and next
 * pending signee, and registers a loader whose load success refreshes them; attachView starts that
 * load, so setData must run first. saveSignature shows progress, optionally deletes a tag,
 * resolves a file path (stored config path, the session's name value, or a download) and hands it
 * to uploadSignature, which creates an item on the file's first page and hides progress on either
 * outcome. startSigning registers this presenter for signature updates and deletions, which
 * retitle or dismiss the view.
 */
package app.esign;

import util.StringUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.util.Log;

import config.AppConfig;

import app.callback.BinderApi2;
import app.callback.BinderController;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.PageController;
import app.callback.ProfileInteractorImpl;

import app.util.UrlUtils;
import app.util.UserNameUtil;

import java.util.List;

public class SignaturePresenter extends BasePresenter<SignatureDialogView, SignatureFile> implements SignatureContract, BinderFileInteractor.SignatureListener {

    // TAG
    public static final String TAG = "w0";

    /**
     * Holds the ProfileInteractorImpl singleton from getBinderSession and is set in setData, so
     * every method using it requires setData first.
     */
    BinderController repository;
    private BinderRepository signatureLoader;

    /**
     * Creator's full name, shown to the view by onSignaturesUpdated.
     */
    private String signatureTitle;
    private SignatureFile signatureFile;
    private BinderFileManager signingTask;
    /**
     * Next pending signee captured by setData or a load success; onSignaturesDeleted compares the
     * current one against it and uploadSignature passes it to createTodo.
     */
    private SignatureRequest binder;

    private Binder2 binderObject;

    @Override
    public void setBinderObject(Binder2 binderObject) {
        this.binderObject = binderObject;
    }

    @Override
    public void setData(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
        this.signatureTitle = UserNameUtil.getFullName(signatureFile.getCreator());
        this.binder = signatureFile.getNextPendingSignee();
        repository = getBinderSession();
        signatureLoader = new BinderRepository();

        // On load success the title and signee are re-read from signatureFile, and the view is
        // warned with the profile version or, when that is empty, the name fallback from
        // getBinderInfo.
        signatureLoader.addEventListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onRequestError(int errorCode, String errorMessage) {
            }

            @Override
            public void onBinderLoadSuccess(boolean isOnline) {
                signatureTitle = UserNameUtil.getFullName(SignaturePresenter.this.signatureFile.getCreator());
                binder = SignaturePresenter.this.signatureFile.getNextPendingSignee();
                String signatureName = ProfileInteractorImpl.getInstance().getVersion();
                if (view != null) {
                    view.showWarning(StringUtils.isEmpty(signatureName)?UserNameUtil.getNameOrDefault(ProfileInteractorImpl.getInstance().getBinderInfo()):signatureName);
                }
            }
        });
    }

    @Override
    public void attachView(SignatureDialogView signatureView) {
        this.view = signatureView;
        // Needs setData first: signatureLoader and signatureFile are null until then, and the load
        // result arrives through the listener registered there.
        signatureLoader.fetchBinderInfo(signatureFile.getObjectId(), null);
    }

    @Override
    public void renameSignature(String newName) {
        // A new name equal to the current version, or to the name fallback, skips the update and
        // just resets the view to its empty state. The update's success and failure end the same
        // way.
        if(UrlUtils.equalsNullSafe(newName, ProfileInteractorImpl.getInstance().getVersion())) {
            if (view != null) {
                view.showEmptyState();
            }
            return;
        }
        if(UrlUtils.equalsNullSafe(newName, UserNameUtil.getNameOrDefault(ProfileInteractorImpl.getInstance().getBinderInfo()))) {
            if (view != null) {
                view.showEmptyState();
            }
            return;
        }

        ProfileInteractorImpl.getInstance().setNote(newName, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.showEmptyState();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showEmptyState();
                }
            }
        });
    }

    /**
     * Records the title in AppConfig, then picks a source path: saveFlag uses the stored signature
     * file path; otherwise the session's binder name, or, if that is empty, a download whose
     * second completion string is used. Download failure hides progress and shows the signer list.
     */
    private void applySignature(String title, int color, boolean saveFlag) {
        AppConfig.getInstance().setSignatureTitle(title);
        if(saveFlag) {
            uploadSignature(AppConfig.getInstance().getSignatureFilePath(), title, color);
            return;
        }

        String tag = repository.getBinderName();

        if(StringUtils.isEmpty(tag)) {
            repository.downloadSignature(new EntityBase.PropertyListener() {
                @Override
                public void onCompleted(String s, String s1) {
                    uploadSignature(s1, title, color);
                }

                @Override
                public void onProgress(String s, long l, long l1) {}

                @Override
                public void onError(String s, int e, String s1) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSignerList();
                    }
                }
            });
            return;
        }

        uploadSignature(tag, title, color);
    }

    @Override
    public void startSigning(Binder2 binder) {
        // Passes this presenter as the listener, so the update and deletion callbacks below
        // receive results; the fetch is issued after registration.
        signingTask = new BinderFileManager();
        signingTask.signDocument(binder, null, this);
        signingTask.fetchSignedFiles(null);
    }

    @Override
    public void onSignaturesLoaded(List<SignatureFile> sigFiles) {

    }

    @Override
    public void onSignaturesUpdated(List<SignatureFile> sigFiles) {
        // Only a list containing this dialog's file, matched by equals, retitles the view with the
        // cached creator name.
        if (sigFiles != null) {
            for (SignatureFile sigFile : sigFiles) {
                if (signatureFile.equals(sigFile)) {
                    if (view != null) {
                        view.showTitle(signatureTitle);
                    }
                }
            }
        }
    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> sigFiles) {
        if (sigFiles != null) {
            for (SignatureFile sigFile : sigFiles) {
                if (signatureFile.equals(sigFile)) {
                    EntityBase nextBinder = signatureFile.getNextPendingSignee();
                    // Dismisses when the file still has a pending signee whose id differs from the
                    // cached one, or when none was cached; a null next signee leaves the dialog
                    // open.
                    if (nextBinder != null && (binder == null || !nextBinder.getId().equals(binder.getId()))) {
                        if (view != null) {
                            view.dismissDialog();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void saveSignature(String title, int color, boolean saveFlag) {
        if (view != null) {
            view.showProgress();
        }
        if(saveFlag) {
            applySignature(title, color, saveFlag);
        } else {
            repository.deleteTag(title, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    applySignature(title, color, saveFlag);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSignerList();
                    }
                }
            });
        }
    }

    /**
     * Releases the signing task and loader and nulls both; setData builds a new loader.
     */
    @Override
    public void cleanup() {

        if (signingTask != null) {
            signingTask.cleanup();
            signingTask = null;
        }
        if (signatureLoader != null) {
            signatureLoader.cleanup();
            signatureLoader = null;
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Returns the ProfileInteractorImpl singleton, which setData stores as repository.
     */
    BinderController getBinderSession() {
        return ProfileInteractorImpl.getInstance();
    }

    @Override
    public void getSignaturePath() {
        // A non-blank cached name is shown at once; otherwise it is downloaded and the second
        // string of the completion is shown.
        String path = repository.getBinderName();
        if(!UrlUtils.isBlank(path)) {
            if (view != null) {
                view.showMessage(path);
            }
            return ;
        }


        repository.downloadSignature(new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String s, String s1) {
                if (view != null) {
                    view.showMessage(s1);
                }
            }

            @Override
            public void onProgress(String s, long l, long l1) {

            }

            @Override
            public void onError(String s, int e, String s1) {

            }
        });
    }

    @Override
    public String getDefaultSignatureName() {
        // Version if non-blank, else the name fallback from getBinderInfo; the same choice as the
        // load-success warning but with a blank check.
        String signatureName = ProfileInteractorImpl.getInstance().getVersion();
        return UrlUtils.isBlank(signatureName)?UserNameUtil.getNameOrDefault(ProfileInteractorImpl.getInstance().getBinderInfo()):signatureName;
    }

    @Override
    public String getBinderId() {
        // Returns the session's creator id, not an id taken from signatureFile.
        return repository.getCreatorId();
    }

    /**
     * 上传签名图片
     */
    public void uploadSignature(String filePath, String subject, int color) {

        // The page controller is bound to the file's first page before the item is created.
        BinderRequests binderPager = new PageController();
        binderPager.bindListener(signatureFile.getFirstPage(), null);

        // Default used if the substring step throws; for a null path it stays "null.png", since
        // concatenation accepts null while substring does not.
        String name = filePath + ".png";

        try{
            // Keeps the text after the last slash, so "/a/b/sig" gives "sig.png"; with no slash
            // lastIndexOf returns -1, so the whole path is kept.
            name = filePath.substring(filePath.lastIndexOf("/") + 1);
            name = name + ".png";
        }catch(Exception e){
            Log.e(TAG, "getName error");
        }

        // Completion hides progress and reports success through onDeleteConfirmed; failure hides
        // progress and returns to the signer list.
        binderPager.createTodo(binder, filePath, name, subject, color,
            new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.onDeleteConfirmed();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSignerList();
                    }
                }
            });
    }
}
