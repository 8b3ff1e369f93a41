/*
 * First step of copying a file into a target binder and folder. Once a name string arrives, it
 * uploads the file under that name through a BinderFileManager and leaves the rest to
 * FileCopyResultCallback. The upload's suppress-feed flag comes from configuration.
 */
package app.binder.ui;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.mepsdk.R;

import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.Callback;
import app.config2.ConfigManager;

import java.util.Collections;

class FileCopyCallback implements Callback<String> {
    final SignaturePresenter presenter;
    final BinderFile file;
    final String targetBinderId;
    final BinderFolder targetFolder;

    FileCopyCallback(SignaturePresenter presenter, BinderFile item, String id, BinderFolder folder) {
        this.presenter = presenter;
        this.file = item;
        this.targetBinderId = id;
        this.targetFolder = folder;
    }

    @Override
    public void onCompleted(String name) {
        boolean g = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
        BinderFileInteractor interactor = new BinderFileManager();
        interactor.signDocument(presenter.binder, null, null);
        // Example: a null or "" name with a file named "Report.pdf" makes the upload use
        // "Report.pdf".
        if (TextUtils.isEmpty(name)) {
            name = file.getName();
        }
        // The single-element lists keep the one file paired with its one name, and the config flag
        // is passed along with false.
        interactor.uploadFiles(Collections.singletonList(file), targetBinderId, targetFolder, Collections.singletonList(name), g, false, new FileCopyResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        if (presenter.view != null) {
            presenter.view.onQueryFailed(targetBinderId, targetFolder, file, errorCode == 3000);
        }
    }
}
