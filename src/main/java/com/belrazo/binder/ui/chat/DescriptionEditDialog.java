/*
 * Shows an editable description in an alert dialog and reports the edited text back to a chat
 * presenter when Done is pressed. newInstance puts the starting text in the fragment arguments,
 * onCreateDialog reads it from there, and setListener must be called for the result to go
 * anywhere.
 */
package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

public class DescriptionEditDialog extends DialogFragment {

    /**
     * This stays null until setListener is called, and while it is null, Done only closes the
     * dialog.
     */
    private ChatPresenter listener;

    /**
     * Keeping the text in arguments lets the fragment rebuild the dialog with the same text after
     * it is recreated.
     */
    public static DescriptionEditDialog newInstance(String desc) {
        DescriptionEditDialog dialog = new DescriptionEditDialog();

        Bundle bundle = new Bundle();
        bundle.putString("description", desc);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity(), R.style.MXAlertDialog);
        builder.setTitle(R.string.Edit);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setMinLines(6);

        // A missing key becomes an empty string, so setText and the length check below never see
        // null.
        String desc = getArguments().getString("description", "");
        editText.setText(desc);

        // This puts the cursor after the last character, so typing continues the existing text.
        if (!TextUtils.isEmpty(desc)) {
            editText.setSelection(desc.length());
        }

        builder.setView(view);

        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNoteChanged(editText.getText().toString());
                }
                // The keyboard is hidden on both buttons, because closing the dialog does not
                // always dismiss it.
                DimenUtil.hideKeyboard(requireActivity(), editText);
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DimenUtil.hideKeyboard(requireActivity(), editText);
            }
        });
        return builder.create();
    }

    public void setListener(ChatPresenter listener) {
        this.listener = listener;
    }
}
