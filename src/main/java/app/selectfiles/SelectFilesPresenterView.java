/*
 * Presenter contract the picker fragment drives: set it up for a binder, switch the current
 * folder, and hand over the confirmed selection together with the fragment's arguments; attaching
 * the view comes from the inherited Presenter type.
 */
package app.selectfiles;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.Presenter;

import app.fileinfo.FileItem;

import java.util.List;

public interface SelectFilesPresenterView extends Presenter<SelectFilesListView, Binder2> {
    public void initialize(Binder2 binder, boolean enableLegacyFolders, boolean showSignFolders);

    public void setCurrentFolder(BinderFolder folder);

    public void publishSelection(List<FileItem> selectedFiles, Bundle data);
}
