package app.signature.decline;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.BinderObjectVO;

import app.binder.model.BoardUser;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;

import java.util.List;

/**
 * Watches the binder's signature files and alerts the view when the file being declined is
 * deleted.
 */
public class DeclineReasonPresenterImpl extends BasePresenter<DeclineReasonView, BinderObjectVO>
        implements DeclineReasonPresenter, BinderFileInteractor.SignatureListener, BinderApi2.BinderEventListener {

    private Binder2 binderObject;
    private BinderFileInteractor drawTool;
    private BinderApi2 saveTool;

    private SignatureFile signatureFile;

    /**
     * attachView uses drawTool without a null check, so this must run first.
     */
    @Override
    public void setData(BinderObjectVO data) {
        this.binderObject = data.toBinderObject();

        drawTool = createDrawTool();
        drawTool.signDocument(binderObject, null, this);

        saveTool = createSaveTool();
        saveTool.addEventListener(this);
        saveTool.fetchBinderInfo(binderObject.getObjectId(), null);
    }

    @Override
    public void attachView(DeclineReasonView mvpView) {
        super.attachView(mvpView);
        drawTool.fetchSignedFiles(null);
    }

    /**
     * Tools are nulled after cleanup, so a second cleanup does nothing.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (drawTool != null) {
            drawTool.cleanup();
            drawTool = null;
        }
        if (saveTool != null) {
            saveTool.cleanup();
            saveTool = null;
        }
    }

    /**
     * Package-private and not final, so a subclass in this package can return another
     * implementation.
     */
    BinderFileInteractor createDrawTool() {
        return new BinderFileManager();
    }

    BinderApi2 createSaveTool() {
        return new BinderRepository();
    }

    @Override
    public void onSignaturesLoaded(List<SignatureFile> files) {
    }

    @Override
    public void onSignaturesUpdated(List<SignatureFile> files) {
    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> files) {
        // Relies on SignatureFile equality. If setSignatureFile was never called, this looks for a
        // null entry.
        if (files.contains(signatureFile)) {
            view.showFileDeletedAlert();
        }
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onRefreshed() {
    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {
    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> entities) {
    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> entities) {
    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> entities) {
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
    }

    @Override
    public void onBinderLoadSuccess(boolean isOnline) {
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onSyncCompleted() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onEntityChanged(BoardUser entity, long timesamp) {
    }

    @Override
    public void onError2(int action, String errMsg) {
    }

    @Override
    public void onRequestError(int requestId, String errMsg) {
    }

    @Override
    public void setSignatureFile(SignatureFile sign) {
        this.signatureFile = sign;
    }
}
