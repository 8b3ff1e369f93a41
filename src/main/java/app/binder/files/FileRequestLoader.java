package app.binder.files;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.payload.ItemPayload;

/**
 * Watches one e-sign file while a screen works on it: it subscribes to the signatures of the
 * file's conversation and posts ItemPayload 223 (the item was deleted) with the file as tag when
 * the file goes away. release/cleanup/cancel stop watching.
 */
public class FileRequestLoader implements BinderFileInteractor.SignatureListener {

    private BinderFileManager fileManager;
    private EntityBase entity;

    public void load(EntityBase entity) {
        release();
        if (entity == null || entity.getObjectId() == null) {
            return;
        }
        this.entity = entity;
        fileManager = new BinderFileManager();
        fileManager.signDocument(new Binder2(entity.getObjectId()), null, this);
        fileManager.fetchSignedFiles(null);
    }

    public void loadFile(EntityBase entity) {
        load(entity);
    }

    public void setSignatureFile(EntityBase entity) {
        load(entity);
    }

    public void release() {
        if (fileManager != null) {
            fileManager.cleanup();
            fileManager = null;
        }
    }

    public void cleanup() {
        release();
    }

    public void cancel() {
        release();
    }

    @Override
    public void onSignaturesLoaded(List<SignatureFile> files) {
    }

    @Override
    public void onSignaturesUpdated(List<SignatureFile> files) {
    }

    @Override
    public void onSignaturesDeleted(List<SignatureFile> files) {
        if (entity != null && files != null && files.contains(entity)) {
            EventBus.getDefault().post(new ItemPayload(entity, 223));
        }
    }
}
