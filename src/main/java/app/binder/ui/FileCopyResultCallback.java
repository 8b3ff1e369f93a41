/*
 * Final step of a file copy. On success it passes the source's object id, "file", its sequence and
 * the uploaded result to finalizeSignatureRename. On failure it tells the attached view.
 */
package app.binder.ui;

import com.belrazo.binder.model.entity.BinderFile;

import java.util.List;

import app.callback.Callback;

class FileCopyResultCallback implements Callback<List<BinderFile>> {
    final FileCopyCallback copyCallback;

    FileCopyResultCallback(FileCopyCallback copyCallback) {
        this.copyCallback = copyCallback;
    }

    @Override
    public void onError(int errorCode, String message) {
        if (copyCallback.presenter.view != null) {
            copyCallback.presenter.view.onQueryFailed(copyCallback.targetBinderId, copyCallback.targetFolder, copyCallback.file, errorCode == 3000);
        }
    }

    @Override
    public void onCompleted(List<BinderFile> files) {
        // Only index 0 is read, because the upload was given exactly one file.
        this.copyCallback.presenter.finalizeSignatureRename(copyCallback.file.getObjectId(), "file", copyCallback.file.getSequence(), files.get(0));
    }
}
