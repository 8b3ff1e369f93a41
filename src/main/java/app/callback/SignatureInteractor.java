package app.callback;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;

import java.util.List;

public interface SignatureInteractor {
    void cleanup();

    void setContext(Binder2 binder, BinderFileInteractor.FileListener listener);

    void setLocalMode2(boolean localMode, Callback<Void> callback);

    void subscribeFolder(BinderFolder folder, Callback<List<EntityBase>> callback);

    void subscribePages(SignatureFile file, Callback<List<BinderPage>> callback);

    /**
     * Deprecated, and the title must not be null.
     */
    @Deprecated
    void createTodo2(@NonNull String title, List<String> subscribers, Callback<TaskEntity> callback);
}
