/*
 * Screen callbacks the presenter uses for share results, not-ready errors, error reports and
 * opening a downloaded file, added on top of FlowView.
 */
package binder.filedetail;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;

import app.binder.files.FlowView;

/**
 * Defines the file details operations.
 */
public interface FileDetailView extends FlowView {
    void showFileShare(BinderFile entity, String id, String url, String password);

    void showResourceNotReady(int errorCode, String message);

    void showPageShare(PageEntity entity, String id, String url, String password);

    void showPagesNotReady(int errorCode, String message);

    void onShowError(int errorCode, String message);

    void openFileUri(String uri, String name, BinderFile file);

}
