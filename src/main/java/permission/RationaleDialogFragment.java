/*
 * Shows a permission-denial explanation with a Settings button and a Dismiss button. newInstance
 * stores the text in the arguments bundle, which survives fragment recreation. onCreateDialog
 * reads the text back when the dialog is built.
 */
package permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.mepsdk.R;

public class RationaleDialogFragment extends DialogFragment {

    public static RationaleDialogFragment newInstance(String rationale) {
        RationaleDialogFragment fragment = new RationaleDialogFragment();
        Bundle args = new Bundle();
        // This key has to match the one read back in onCreateDialog.
        args.putString("rational", rationale);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle args = getArguments();
        if (activity != null && args != null) {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
            builder.setMessage(args.getString("rational"))
                    .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Looked up again at click time rather than captured, so if the
                            // fragment has been detached the click does nothing.
                            Activity activity = getActivity();
                            if(activity == null) return;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            // Uses plain startActivity, unlike openAppSettings in
                            // PermissionRequester, so no result comes back.
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.Dismiss, null);
            return builder.create();
        }
        // Without an activity or arguments, the default DialogFragment dialog is returned, with no
        // message or buttons.
        return super.onCreateDialog(savedInstanceState);
    }
}
