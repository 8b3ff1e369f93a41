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

/**
 * Presenter contract for the file list, typed with BinderView as its view and Binder2 as its
 * model.
 */
public interface FileListView extends Presenter<BinderView, Binder2> {

    /**
     * These state queries let callers check for a refresh, load, search or further page before
     * starting another.
     */
    boolean isRefreshing();

    boolean isLoading();

    boolean isSearching();

    boolean hasMore();

    void showDialog(String title, String message, boolean showProgress);

    void hideLoading();

    void showError(String msg);

    void showEntity(BinderFile binderFile);

    /**
     * Members come back through the callback, not as a return value.
     */
    void fetchMembers(String query_name, List<String> sos, Callback<TaskEntity> callback);

    void showShareInfo(String title, ResourceEntity resourceEntity, BinderFile binderFile);

    void showFolderContents(TaskEntity task, List<EntityBase> entries);

    void updateFolders(List<BinderFile> binderFiles);

    void addFolders(List<BinderFile> binderFiles);

    void removeFolders(List<BinderFile> binderFiles);

    void openFolder(BinderFile binderFile);

    void openItem(BinderFolder binderFolder);

    void renameItem(BinderFolder binderFolder, String newTitle);

    void renameFolder2(BinderFile binderFile, String newTitle);

    void showItemDetails(BinderFolder binderFolder);

    void showItemMenu(BinderFolder binderFolder);

    boolean isSelecting();

    void showSelected(List<BinderFile> binderFiles);

    void clearSelection();

    void showFilesFound(String searchText, List<PageEntity> pageEntities, boolean isGlobal);

    /**
     * The binder id is passed alongside the signature file rather than taken from it.
     */
    void showSignatureFile(SignatureFile signatureFile, String binderId);
}
