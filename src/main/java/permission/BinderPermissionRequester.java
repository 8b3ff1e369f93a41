/*
 * Adapts PermissionRequester to a BaseActivity2 host and requests through ActivityCompat. The
 * denial explanation is built with CommonDialog, with a Settings button wired to the host and a
 * Dismiss button.
 */
package permission;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;

class BinderPermissionRequester extends PermissionRequester<BaseActivity2> {

    @Override
    void showRationale(@NonNull String rationale) {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHost());
        builder.setMessage(rationale)
                .setPositiveButton(R.string.Settings, getHost())
                .setNegativeButton(R.string.Dismiss);
        // The tag joins a fixed prefix with the builder's hash code, so each rationale dialog
        // normally gets its own tag. When several permissions are refused for good in one result,
        // each of their dialogs is shown under a separate name.
        getHost().showDialog(
                builder.build(),
                String.format("%s_%s", "permission_rationale_dialog", builder.hashCode()),
                true);
    }

    BinderPermissionRequester(@NonNull BaseActivity2 host) {
        super(host);
    }

    @Override
    void requestSystemPermissions(int requestCode, @NonNull String[] permissions) {
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    FragmentActivity getActivity() {
        return getHost();
    }

    @Override
    boolean shouldShowRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }
}
