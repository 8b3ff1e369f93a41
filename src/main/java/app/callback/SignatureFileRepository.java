package app.callback;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoEntity;

import java.util.List;

/**
 * fetchSignatureReferences keeps reporting one file's reference changes as added, updated or
 * deleted lists.
 */
public interface SignatureFileRepository {
    interface SignatureReferenceCallback {
        void onEntitiesAdded(List<TodoEntity> references);
        void onEntitiesUpdated(List<TodoEntity> references);
        void onEntitiesDeleted(List<TodoEntity> references);
    }

    void fetchSignatures(Callback<List<TodoEntity>> callback);

    void fetchSignatureReferences(SignatureFile file, SignatureReferenceCallback callback);

    void cleanup();
}
