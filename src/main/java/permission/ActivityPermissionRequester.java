/*
 * Adapts PermissionRequester to an AppCompatActivity host. System requests and rationale checks go
 * through ActivityCompat, and the denial explanation appears as a RationaleDialogFragment in the
 * activity's support fragment manager.
 */
package permission;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

class ActivityPermissionRequester extends PermissionRequester<AppCompatActivity> {

    @Override
    void showRationale(@NonNull String rationale) {
        RationaleDialogFragment.newInstance(rationale).show(getFragmentManager(), "RetionalDialogFragment");
    }

    public ActivityPermissionRequester(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void requestSystemPermissions(int requestCode, @NonNull String... permissions) {
        // Android delivers the outcome to the activity's onRequestPermissionsResult. The activity
        // has to forward it to this requester's onRequestPermissionsResult before the stored
        // callback can run.
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    FragmentActivity getActivity() {
        return getHost();
    }

    @Override
    public boolean shouldShowRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    public FragmentManager getFragmentManager() {
        return getHost().getSupportFragmentManager();
    }
}
