/*
 * Opens a chat file in the page viewer. Ordinary files go to the page view of their chat's binder,
 * and signature files open the signing pager in view mode. Each method checks the file's kind
 * first, so calling the wrong one for a file only logs and opens nothing.
 */
package com.belrazo.sdk.chat.impl;

import android.content.Intent;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.util.Log;

import core.AppContext;

public class FileControllerImpl implements FileController {

    private static final String logTag = FileControllerImpl.class.getSimpleName();

    private final File file;

    public FileControllerImpl(File file) {
        this.file = file;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void startFileActivity() {
        Log.i(logTag, "startFileActivity() called with files = {}", file);
        // Signature files are opened only through startSignFileActivity(), so this returns without
        // navigating.
        if (file instanceof SignFile) {
            return;
        }
        // Without a chat there is no object id to build the target binder from, so navigation is
        // skipped after logging.
        if (file.getChat() == null) {
            Log.i(logTag, "startFileActivity(), no chat found for file = {}", file);
            return;
        }
        Binder2 binder2 = new Binder2();
        binder2.setObjectId(file.getChat().getId());
        // Only the object id is set on the Binder2, and the cast requires the file to be a
        // FileImpl.
        BinderNavigator.navigateToObjectAtPageView(AppContext.getContext(), binder2, ((FileImpl)file).getBinderFile());

    }

    @Override
    public void startSignFileActivity() {
        Log.i(logTag, "startSignFileActivity() called with files = {}", file);
        if (file instanceof SignFile) {
            // The cast requires any SignFile passed here to be a SignFileImpl.
            SignatureFile signatureFile = ((SignFileImpl)file).getSignatureFile();
            Binder2 binder2 = new Binder2();
            // Unlike startFileActivity(), this Binder2 gets both the object id and the binder id,
            // taken from the signature file.
            binder2.setObjectId(signatureFile.getObjectId());
            binder2.setId(signatureFile.getBinderId());
            Intent intent = PagerActivity.getSignIntent(AppContext.getContext(), binder2, signatureFile, PagerActivity.SignMode.VIEW, false, false, null);
            // Launched from the application context obtained through AppContext rather than from
            // an activity.
            AppContext.getContext().startActivity(intent);
        }
    }
}
