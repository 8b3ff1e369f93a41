/*
 * Adapts PermissionRequester to a plain Fragment host. Requests and rationale checks go through
 * the fragment, so the result comes back to its onRequestPermissionsResult. The denial explanation
 * is shown as a RationaleDialogFragment.
 */
package permission;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

class FragmentPermissionRequester extends PermissionRequester<Fragment> {

    @Override
    void showRationale(@NonNull String rationale) {
        RationaleDialogFragment.newInstance(rationale).show(getFragmentManager(), "RetionalDialogFragment");
    }

    public FragmentPermissionRequester(@NonNull Fragment fragment) {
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

    public FragmentManager getFragmentManager() {
        // The child fragment manager ties the rationale dialog to this fragment's lifetime rather
        // than to the whole activity's.
        return getHost().getChildFragmentManager();
    }
}
