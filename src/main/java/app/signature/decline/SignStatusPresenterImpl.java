/*
 * Loads the binder, then watches its signature files and relays changes to the view. setData
 * stores the shown file and creates the repository, and setBinder supplies the binder. When the
 * view attaches, the list refreshes at once if there is no binder id; otherwise binder info is
 * fetched. On success or error, a BinderFileManager is created with this object as its signature
 * listener, signed files are fetched and the list is refreshed. Later deletions or updates of the
 * shown file reach the view through the listener methods, while reassignment is delegated to
 * SignatureFileManager.
 */
package app.signature.decline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.SignatureFileManager;

import util.StringUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

public class SignStatusPresenterImpl extends BasePresenter<SignStatusView, BinderFileVO> implements SignStatusPresenter, BinderFileInteractor.SignatureListener {

    /**
     * Copy of the file passed to setData, used only to recognise the shown file, by equals, in
     * listener callbacks.
     */
    private SignatureFile signatureFile;
    /**
     * Created anew on each load or error event from the repository; cleanup releases the current
     * one, if any.
     */
    private BinderFileInteractor signeeLoader;
    private BinderRepository binderSync;
    private Binder2 binder;
    private SignatureFileManager reassignManager = new SignatureFileManager();

    /**
     * Releases the loader and the repository, when they exist, before the base cleanup.
     */
    @Override
    public void cleanup() {
        if (this.signeeLoader != null) {
            this.signeeLoader.cleanup();
        }

        if (binderSync != null) {
            binderSync.cleanup();
        }
        super.cleanup();
    }

    @Override
    public void setData(BinderFileVO user) {
        this.signatureFile = user.toSignatureFile();
        binderSync = new BinderRepository();
    }


    @Override
    public void attachView(SignStatusView newView) {
        super.attachView(newView);
        // Without a binder id there is nothing to load, so the list is filled at once from the
        // fragment's file.
        if (binder == null || StringUtils.isEmpty(binder.getObjectId())) {
            if (this.view != null) {
                this.view.refreshSignees();
            }
            return;
        }

        binderSync.addEventListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onRequestError(int errorCode, String errorStr) {
                signeeLoader = new BinderFileManager();
                signeeLoader.signDocument(binder, null, SignStatusPresenterImpl.this);
                signeeLoader.fetchSignedFiles(null);
                if (view != null) {
                    view.refreshSignees();
                }
            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                signeeLoader = new BinderFileManager();
                signeeLoader.signDocument(binder, null, SignStatusPresenterImpl.this);
                signeeLoader.fetchSignedFiles(null);
                if (view != null) {
                    view.refreshSignees();
                }
            }
        });

        // The listener is added before this fetch so that it is in place when the result arrives.
        binderSync.fetchBinderInfo(binder.getObjectId(), null);
    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> signatureFiles) {
        // If the shown file (compared with equals) is among the deleted files, the view shows the
        // deleted alert, which closes the screen.
        if (signatureFiles.contains(signatureFile)) {
            if (view != null) view.showFileDeleted();
        }
    }

    @Override
    public void onSignaturesUpdated(List<SignatureFile> signatureFiles) {
        // If the shown file is among the updated files, the list is only refreshed.
        if (signatureFiles.contains(signatureFile)) {
            if (view != null) view.refreshSignees();
        }
    }

    /**
     * Initial loads cause no refresh here; the listener in attachView refreshes right after
     * starting the fetch.
     */
    @Override
    public void onSignaturesLoaded(List<SignatureFile> signatureFiles) {
    }

    @Nullable
    @Override
    public Binder2 getBinder() {
        return binder;
    }

    @Override
    public void reassignSignee(@NonNull String binderId, @NonNull String itemId, @NonNull SignatureRequest signee, @NonNull String originalSigneeId, @NonNull String targetSigneeId, @Nullable Callback<Void> callback) {
        // Passes straight to SignatureFileManager; the callback, possibly null, receives the
        // outcome.
        reassignManager.transferSigner(binderId, itemId, signee, originalSigneeId, targetSigneeId, callback);
    }

    @Override
    public void setBinder(Binder2 binder) {
        this.binder = binder;
    }
}
