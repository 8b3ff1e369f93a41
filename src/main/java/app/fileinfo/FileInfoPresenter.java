/*
 * Presenter contract that binds FileInfoView to a BinderFile as its data.
 */
package app.fileinfo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.Presenter;

public interface FileInfoPresenter extends Presenter<FileInfoView, BinderFile>
{

}
