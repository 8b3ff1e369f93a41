package app.fileinfo;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.Presenter;

import app.callback.Callback;

import java.util.List;

public interface FileListView extends Presenter<BinderView, Binder2> {

    boolean isSyncing();

    boolean isEditable();

    boolean canCopyMoveToOtherBinder();

    boolean hasBoardOwnerDelegate();

    void setPinned(String title, String message, boolean showProgress);

    void clearSelection();

    void createFolder(String msg);

    void shareFile(BinderFile binderFile);

    /**
     * The created TaskEntity is handed back through the callback, not returned.
     */
    void createTodo(String query_name, List<String> sos, Callback<TaskEntity> callback);

    void handleDownloadLink(String title, ResourceEntity resourceEntity, BinderFile binderFile);

    void attachToTodo(TaskEntity task, List<EntityBase> entries);

    void setFilesToMove(List<BinderFile> binderFiles);

    void setFilesToCopy(List<BinderFile> binderFiles);

    void shareFiles(List<BinderFile> binderFiles);

    void cancelUpload(BinderFile binderFile);

    void openFolder(BinderFolder binderFolder);

    void renameFolder(BinderFolder binderFolder, String newTitle);

    void renameFile(BinderFile binderFile, String newTitle);

    void deleteFolder(BinderFolder binderFolder);

    void shareFolder(BinderFolder binderFolder);

    boolean canShare();

    void deleteFiles(List<BinderFile> binderFiles);

    void navigateUp();

    /**
     * The isGlobal flag travels with the search text and pages, so one method serves both scopes.
     */
    void handleDownloadFiles(String searchText, List<PageEntity> pageEntities, boolean isGlobal);

    void declineSignature(SignatureFile signatureFile, String binderId);
}
