/*
 * Presenter contract for the web note screen. updateEditorType acts on a page with an edit type,
 * and insertFile adds a file to a binder folder, reporting through WebNoteView.
 */
package com.belrazo.binder.ui.webnote;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

public interface WebNotePresenter extends Presenter<WebNoteView, UserBinder> {
    void updateEditorType(BinderPage page, int editType);
    void insertFile(final BinderFolder binderFolder, @NonNull final String msgId, String title, int width, int height, String mime, int type);
}
