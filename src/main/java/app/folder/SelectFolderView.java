/*
 * Callbacks through which SelectFolderPresenter drives the folder picker screen: the current
 * folder, its subfolders and files, creation results and folder changes.
 */
package app.folder;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SelectFolderView extends BaseView {
    void onFolderCreated(BinderFolder folder);
    void showCurrentFolder(BinderFolder folder);
    void showFolderContents(List<BinderFolder> subFolders, List<BinderFile> subFiles);
    void showSubFolders(List<BinderFolder> subFolders);
    void onCurrentFolderChanged(BinderFolder prefolder, BinderFolder currentFolder);
}
