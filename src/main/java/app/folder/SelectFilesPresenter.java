/*
 * Contract for the folder picker's presenter: it creates folders, switches the current folder and
 * submits the chosen destination using the fragment arguments.
 */
package app.folder;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

public interface SelectFilesPresenter extends Presenter<SelectFolderView, Binder2>  {

    void createFolder(final String name);

    void setCurrentFolder(final BinderFolder folder);

    void submitSelection(final UserBinder binder, final Bundle args);
}
