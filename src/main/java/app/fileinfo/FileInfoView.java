/*
 * View contract the presenter calls to render one file's details.
 */
package app.fileinfo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;

public interface FileInfoView extends BaseView
{

  void showFileInfo(BinderFile file);
}
