/*
 * View side of the picker: receives the current folder's subfolders and files to display.
 */
package app.selectfiles;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SelectFilesListView extends BaseView {
    void showFoldersAndFiles(List<BinderFolder> folders, List<BinderFile> files);
}
