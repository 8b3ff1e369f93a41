/*
 * Callbacks through which the web note presenter reports failures.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.base.BaseView;

public interface WebNoteView extends BaseView {
    void onUpdateFailed();
    void showFileError(int i, String s);
}
