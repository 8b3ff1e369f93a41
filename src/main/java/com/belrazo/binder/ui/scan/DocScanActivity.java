/*
 * Hosts the document scan screens and ends the scan flow in response to events from the shared
 * DocScanViewModel. Leaving while scanned pages exist, whether by back press or a cancel event,
 * first asks for confirmation. A created file is returned to the caller in the EXTRA_FILE_NAME
 * extra of a RESULT_OK result.
 */
package com.belrazo.binder.ui.scan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.ViewModelProviders;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;

@RequiresApi(21)
public class DocScanActivity extends BaseActivity2 {
    public static final String EXTRA_FILE_NAME = "file_name";
    private static final String TAG = "DocScanActivity";

    private DocScanViewModel mViewModel;
    private final DocScanViewModel.Listener mListener = new DocScanViewModel.Listener() {
        @Override
        public void onCanceled() {
            if (mViewModel.getPages().isEmpty()) {
                finish();
            } else {
                showCloseDialog();
            }
        }

        @Override
        public void onFileCreated(String fileName) {
            // With an empty name no result is set, so the caller gets the activity's default
            // cancelled result.
            if (!TextUtils.isEmpty(fileName)) {
                Intent data = new Intent();
                data.putExtra(EXTRA_FILE_NAME, fileName);
                setResult(RESULT_OK, data);
            }
            finish();
        }
    };

    private void showCloseDialog() {
        final CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.Leave_scanning);
        builder.setMessage(R.string.This_will_delete_all_scanned_pages);
        builder.setPositiveButton(R.string.Stay);
        // Only Leave gets this activity as its listener; Stay just closes the dialog. The Leave
        // choice comes back through onClickNegative.
        builder.setNegativeButton(R.string.Leave, this);

        super.showDialog(builder.create(), TAG);
    }

    @Override
    public void onBackPressed() {
        if (mViewModel.getPages().isEmpty()) {
            finish();
        } else {
            showCloseDialog();
        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        super.onClickNegative(dialog);

        // The tag check ensures only the leave dialog shown by showCloseDialog finishes the
        // activity, not other dialogs that report through the same callback.
        if (TAG.equals(dialog.getTag())) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doc_scan);

        mViewModel = ViewModelProviders.of(this).get(DocScanViewModel.class);
        // The view model outlives the activity, so the listener is set here and cleared in
        // onDestroy to stop it calling into a destroyed activity.
        mViewModel.setListener(mListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mViewModel.setListener(null);
    }
}
