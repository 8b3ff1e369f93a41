package app.esign.ui;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import app.binder.files.BinderObjectPresenter;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.SignatureFileManager;
import app.callback.ViewTokenInteractor;

import java.util.Collections;
import java.util.List;

/**
 * Presenter of SignatureDetailFragment: watches the shown signature file in its binder and carries
 * out the screen's actions on it (delete, decline, reassign a signee, remove an attachment). For a
 * workflow step that has not started, the file is read through the step's temporary binder view
 * token (loadSignInfo).
 */
public class SignatureViewPresenter extends BinderObjectPresenter<SignatureView, SignatureFile>
        implements BinderFileInteractor.SignatureListener {
    private static final String TAG = "SignatureViewPresenter";

    private final SignatureFileManager signatureManager = new SignatureFileManager();
    private BinderFileInteractor signatureWatcher;
    /**
     * Binder and file read through the temporary binder view token.
     */
    private Binder2 signInfo;
    private SignatureFile signedFile;

    public void setSignatureFile(SignatureFile signatureFile) {
        setBaseObject(signatureFile);
    }

    public Binder2 getSignInfo() {
        return signInfo;
    }

    public SignatureFile getSignedFile() {
        return signedFile;
    }

    public UserBase getCurrentUser() {
        return ProfileInteractorImpl.getInstance().getBinderInfo();
    }

    /**
     * Reads the temporary binder of the view token, then the signature file with the shown file's
     * sequence in it. An empty token does nothing.
     */
    public void loadSignInfo(String viewToken) {
        if (TextUtils.isEmpty(viewToken) || baseObject == null) {
            return;
        }
        final ViewTokenInteractor interactor = new ViewTokenInteractor();
        interactor.setViewToken(viewToken);
        interactor.readBinder(new Callback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder2) {
                signInfo = binder2;
                interactor.findSignatureFile(baseObject.getSequence(), new Callback<SignatureFile>() {
                    @Override
                    public void onCompleted(SignatureFile file) {
                        signedFile = file;
                        if (file != null && view != null) {
                            view.showSignatureFile(file);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "loadSignInfo: findSignatureFile errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "loadSignInfo: readBinder errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Once the binder is online, the signature files of the binder are watched; the shown one is
     * given to the view, or the view is told it is gone.
     */
    @Override
    public void onBinderLoadSuccess(boolean online) {
        super.onBinderLoadSuccess(online);
        if (binder == null || baseObject == null || isMockedBaseObject()) {
            return;
        }
        if (signatureWatcher != null) {
            signatureWatcher.cleanup();
        }
        signatureWatcher = new BinderFileManager();
        signatureWatcher.signDocument(new Binder2(binder.getObjectId()), null, this);
        signatureWatcher.fetchSignatureFiles(new Callback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> files) {
                onSignaturesLoaded(files);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "fetchSignatureFiles errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Nullable
    private SignatureFile findShownFile(List<SignatureFile> files) {
        if (files == null || baseObject == null) {
            return null;
        }
        for (SignatureFile file : files) {
            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                return file;
            }
        }
        return null;
    }

    @Override
    public void onSignaturesLoaded(List<SignatureFile> files) {
        SignatureFile file = findShownFile(files);
        if (view == null) {
            return;
        }
        if (file != null) {
            baseObject = file;
            view.showSignatureFileDetails(file);
        } else {
            view.onSignatureNotFound();
        }
    }

    @Override
    public void onSignaturesUpdated(List<SignatureFile> files) {
        SignatureFile file = findShownFile(files);
        if (file != null) {
            baseObject = file;
            if (view != null) {
                view.showSignatureFileDetails(file);
            }
        }
    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> files) {
        if (findShownFile(files) != null && view != null) {
            view.onSignatureNotFound();
        }
    }

    private BinderRepository newRepository() {
        return new BinderRepository(new Binder2(binder != null ? binder.getObjectId() : baseObject.getObjectId()));
    }

    public void deleteSignatureFile(SignatureFile file) {
        newRepository().deleteRecord(file, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.onClose();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignatureFile errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showGenericError();
                }
            }
        });
    }

    /**
     * Declines signing the shown file, with the reason typed in DeclineReasonFragment.
     */
    public void declineSign(String reason) {
        if (baseObject == null) {
            return;
        }
        newRepository().moveItem(baseObject, reason, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.refreshView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSign errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showGenericError();
                }
            }
        });
    }

    /**
     * Removes one attachment (reference) from the shown file.
     */
    public void deleteESignAttachment(TodoEntity reference) {
        if (baseObject == null || reference == null) {
            return;
        }
        signatureManager.deleteReferences(baseObject, Collections.singletonList(reference), null);
    }

    /**
     * Reassigns a signee from one user to another (the contact picked for it).
     */
    public void sign(@NonNull String binderId, @NonNull String itemId, @NonNull SignatureRequest signee,
                     @NonNull String fromUserId, @NonNull String toUserId, @Nullable Callback<Void> callback) {
        signatureManager.transferSigner(binderId, itemId, signee, fromUserId, toUserId, callback);
    }

    @Override
    public void cleanup() {
        if (signatureWatcher != null) {
            signatureWatcher.cleanup();
            signatureWatcher = null;
        }
        signatureManager.cleanup();
        super.cleanup();
    }
}
