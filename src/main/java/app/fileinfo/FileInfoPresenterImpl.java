/*
 * Holds the file passed to setData and pushes it to the view as soon as attachView runs, so
 * setData must be called first; detachView only drops the view reference.
 */
package app.fileinfo;

import com.belrazo.binder.model.entity.BinderFile;

public class FileInfoPresenterImpl implements FileInfoPresenter
{
  private BinderFile fileEntity;

  private FileInfoView view;

  @Override
  public void attachView(FileInfoView mvpView)
  {
    this.view = mvpView;
    mvpView.showFileInfo(fileEntity);
  }

  @Override
  public void detachView()
  {
    view = null;
  }

  @Override
  public void cleanup()
  {
    //Do nothing
  }

  @Override
  public void setData(BinderFile data)
  {
    this.fileEntity = data;
  }

}
