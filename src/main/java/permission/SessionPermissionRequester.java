/*
 * Adapts PermissionRequester to a BaseFragment host and requests through the fragment, so results
 * return to it. The denial explanation is a CommonDialog with a Settings button wired to the
 * fragment and a Dismiss button.
 */
package permission;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;

class SessionPermissionRequester extends PermissionRequester<BaseFragment> {

    @Override
    void showRationale(@NonNull String rationale) {
        FragmentActivity activity = getHost().getActivity();
        // Detached fragments have no activity to build the dialog with, so the explanation is
        // skipped without notice.
        if(activity == null) return;
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setMessage(rationale)
                .setPositiveButton(R.string.Settings, getHost())
                .setNegativeButton(R.string.Dismiss);
        getHost().showDialog(builder.build(), "permission_rationale_dialog");
    }

    SessionPermissionRequester(@NonNull BaseFragment host) {
        super(host);
    }

    @Override
    void requestSystemPermissions(int requestCode, @NonNull String[] permissions) {
        // The fragment receives the result and must pass it to onRequestPermissionsResult here for
        // any stored callback to run.
        getHost().requestPermissions(permissions, requestCode);
    }

    @Override
    FragmentActivity getActivity() {
        return getHost().getActivity();
    }

    @Override
    boolean shouldShowRationale(@NonNull String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }
}
