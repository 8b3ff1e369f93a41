/*
 * Hosts the web note editor fragment tagged "fragment_tag_primary" and guards leaving it. Back
 * saves the editor's HTML, and if the content changed it asks before discarding; otherwise it
 * calls cancelEdit. Orientation is locked from the Back press until this flow ends.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import core.AppContext;

/**
 * <p>A web note editor;</p>
 */
public class WebNoteActivity extends MXStackActivity {
    private static final String TAG = WebNoteActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        // Stays locked while the discard dialog is showing, and one of the dialog handlers below
        // unlocks it.
        UiUtils.lockOrientation(true, this);
        WEditorFragment fragment = (WEditorFragment) findFragmentByTag("fragment_tag_primary");
        if (fragment != null) {
            // Runs before contentChanged is read.
            fragment.saveHtmlSync();
            if (fragment.contentChanged) {
                Log.d(TAG, "The editor is dirty.");
                CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);
                builder.setMessage(AppContext.getString(R.string.discard_changes_confirm));
                builder.setPositiveButton(R.string.YES, this);
                builder.setNegativeButton(R.string.Cancel, this);
                super.showDialog(builder.create(), "discard_changes_confirm");
                return;
            }

            fragment.cancelEdit();
        }

        UiUtils.lockOrientation(false, this);
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        // Cancel only unlocks orientation. The editor stays open with its changes, and cancelEdit
        // is not called.
        String tag = dialog.getTag();
        if ("discard_changes_confirm".equals(tag)) {
            UiUtils.lockOrientation(false, this);
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        String tag = dialog.getTag();
        if ("discard_changes_confirm".equals(tag)) {
            UiUtils.lockOrientation(false, this);
            WEditorFragment fragment = (WEditorFragment) findFragmentByTag("fragment_tag_primary");
            if (fragment != null) {
                fragment.cancelEdit();
            }
        }
    }

    @Override
    protected boolean isForceFullscreen() {
        return true;
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }
}
