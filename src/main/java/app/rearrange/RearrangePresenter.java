/*
 * Mediates between the rearrange screen and the file service. setFile keeps the file and its
 * parent folder and prepares the service, and attachView pushes the file's pages into the view.
 * The clash check and the save both target that parent folder. Save results reach the view only
 * while one is attached.
 */
package app.rearrange;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.base.Presenter;

import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public class RearrangePresenter implements Presenter<RearrangeView, BinderFile> {
    private RearrangeView view;
    private BinderFile file;
    private BinderFolder folder;
    private BinderFileInteractor fileService;

    /**
     * Must run before attachView, which reads this file's pages. The service is given a Binder2
     * carrying the file's board id.
     */
    public void setFile(BinderFile file) {
        this.file = file;
        if (file != null) {
            folder = file.getParentFolder();
        }
        fileService = new BinderFileManager();
        Binder2 binder = new Binder2();
        if (file != null) {
            binder.setObjectId(file.getBoardId());
        }
        fileService.signDocument(binder, null, null);
    }

    public void attachView(RearrangeView view) {
        this.view = view;
        if (view != null) {
            view.setListItems(file.getPages());
        }
    }

    public void checkFileExists(String newFileName, Callback<Boolean> callback) {
        fileService.checkFileExists2(newFileName, folder, callback);
    }

    public void saveRearrangedFile(List<BinderPage> newPages, String newFileName) {
        // The pages are copied into a new list typed as PageEntity for the service call.
        fileService.saveFilesTo(new ArrayList<PageEntity>(newPages), newFileName, folder, new Callback<Void>() {
            @Override
            public void onCompleted(Void rst) {
                // A result arriving after detachView is dropped.
                if (view != null) {
                    view.onSaveCompleted();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {

    }
}
