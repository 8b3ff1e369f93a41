/*
 * Adapts PermissionRequester to a BaseListFragment host. Requests go through the fragment, so the
 * system returns results to it. The denial explanation is a CommonDialog whose Settings button is
 * wired to the fragment.
 */
package permission;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;

class ContainerPermissionRequester extends PermissionRequester<BaseListFragment> {

    @Override
    void showRationale(@NonNull String rationale) {
        FragmentActivity activity = getHost().getActivity();
        // A fragment not attached to an activity has no context to build the dialog with, so the
        // explanation is dropped without notice.
        if (activity == null) return;
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setMessage(rationale)
                .setPositiveButton(R.string.Settings, getHost())
                .setNegativeButton(R.string.Dismiss);
        // Uses one fixed tag, unlike the BaseActivity2 variant, which appends a hash code.
        getHost().showDialog(builder.build(), "permission_rationale_dialog");
    }

    ContainerPermissionRequester(@NonNull BaseListFragment fragment) {
        super(fragment);
    }

    @Override
    void requestSystemPermissions(int requestCode, @NonNull String[] permissions) {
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
