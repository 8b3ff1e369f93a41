/*
 * Requests Android runtime permissions on behalf of a host activity or fragment and reports
 * success through a callback keyed by request code. Permissions are passed either directly or as a
 * request code looked up in a static table. Held permissions run the callback at once; otherwise
 * the callback is parked and the subclass asks the system. The host forwards its result to
 * onRequestPermissionsResult, which removes the parked callback and either runs it when all were
 * granted or shows a subclass-specific dialog naming the group of each permission that can no
 * longer be prompted for.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.Map;

import core.AppContext;

public abstract class PermissionRequester<T> {
    private static final String TAG = "e";

    /**
     * Maps a request code to a permission list. It is filled once at class load and read by
     * requestPermissionsById. Several codes share the same permissions, so a code only selects
     * what to ask for.
     */
    private static final SparseArray<String[]> permissionsByRequestCode = new SparseArray<>();

    /**
     * Maps a permission to its group name. buildDeniedMessage consults it on Android 10 and later,
     * in place of the group the package manager reports, for the permissions listed in the static
     * block.
     */
    private static final Map<String, String> permissionGroups = new ArrayMap<>();

    private final T host;
    /**
     * Callbacks waiting for a system result, per instance and keyed by request code. A second
     * request with the same code before the first answer replaces the earlier callback, and a null
     * callback may be stored.
     */
    private final SparseArray<PermissionCallback> pendingCallbacks;

    /**
     * Must send the request through the host so that the system result reaches the host's
     * onRequestPermissionsResult.
     */
    abstract void requestSystemPermissions(int requestCode, @NonNull String[] permissions);

    abstract FragmentActivity getActivity();

    @NonNull
    T getHost() {
        return host;
    }

    abstract boolean shouldShowRationale(@NonNull String permission);

    abstract void showRationale(@NonNull String rationale);

    public interface PermissionCallback {
        /**
         * Called with the original request code only when every requested permission is held; a
         * denial never reaches it.
         */
        void onResult(int requestCode);
    }

    public PermissionRequester(@NonNull T host) {
        this.host = host;
        this.pendingCallbacks = new SparseArray<>();
    }

    /**
     * Builds the rationale text by resolving the permission's group label through the package
     * manager. For example, RECORD_AUDIO on Android 10 resolves to the MICROPHONE group and its
     * localized label. Without an activity, or when a lookup fails, the label stays null and null
     * is passed as the second format argument.
     */
    private String buildDeniedMessage(String permission){
        Activity activity = getActivity();
        String groupLabel = null;
        if (activity != null) {
            PackageManager pm = activity.getPackageManager();
            try {
                PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                String permissionGroupName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permissionGroups.containsKey(permission)) {
                    permissionGroupName = permissionGroups.get(permission);
                } else {
                    permissionGroupName = permissionInfo.group;
                }

                PermissionGroupInfo permissionGroup = pm.getPermissionGroupInfo(permissionGroupName, 0);
                groupLabel = permissionGroup.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException ex) {
                // A name the package manager does not know is logged, and the message is still
                // built without a group label.
                Log.w(TAG, ex.getMessage(), ex);
            }
        }

        return AppContext.getString(
                R.string.You_may_have_denied_x_to_access_to_your_y,
                AppContext.getAppName(),
                groupLabel);
    }

    /**
     * Before Android 6 there are no runtime permissions, so everything counts as granted.
     * Otherwise it returns false at the first permission not granted, and an empty array returns
     * true because the loop never runs.
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void requestPermissionsNow(@NonNull String[] perms, int requestCode, @Nullable PermissionCallback callback) {
        // Before Android 6 there is no runtime prompt, so a non-null callback is told of success
        // at once and nothing is stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && callback != null) {
            callback.onResult(requestCode);
            return;
        }

        // The callback is stored before the system request, because onRequestPermissionsResult
        // matches the answer back by request code.
        pendingCallbacks.put(requestCode, callback);
        requestSystemPermissions(requestCode, perms);
    }

    /**
     * An unknown request code does nothing, and the callback is never called. For example, 20140
     * asks for RECORD_AUDIO and CAMERA together.
     */
    public void requestPermissionsById(@NonNull Context context, int requestCode, @Nullable PermissionCallback callback) {
        String[] perms = permissionsByRequestCode.get(requestCode);
        if(perms != null) {
            requestPermissions(context, perms, requestCode, callback);
        }
    }

    public void requestPermissions(@NonNull Context context, @NonNull String[] perms, int requestCode, @Nullable PermissionCallback callback) {
        // When all permissions are already held, no prompt appears and the callback runs before
        // this method returns.
        if (PermissionRequester.hasPermissions(context, perms)) {
            if (callback != null) {
                callback.onResult(requestCode);
            }
        } else {
            requestPermissionsNow(perms, requestCode, callback);
        }
    }

    public void openAppSettings() {
        FragmentActivity activity = getActivity();
        if(activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The outcome returns to the activity's onActivityResult under request code 2012; this
        // class does not handle it.
        activity.startActivityForResult(intent, 2012);
    }

    /**
     * The host calls this from its own onRequestPermissionsResult with the same arguments. Results
     * for codes this instance did not request are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int i = pendingCallbacks.indexOfKey(requestCode);
        if (i < 0) {
            return;
        }

        // An empty result leaves the callback stored, so a later result for the same code can
        // still deliver it.
        if (grantResults != null && grantResults.length == 0) { // User interaction was interrupted
            return;
        }

        // This is the same index as i above. The entry is removed before the results are checked,
        // so a denied request leaves nothing pending.
        int index = pendingCallbacks.indexOfKey(requestCode);
        PermissionCallback callback = pendingCallbacks.valueAt(index);
        pendingCallbacks.removeAt(index);

        String permission = null;
        for (i=0;i<grantResults.length;i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { // If the user denied any permission
                permission = permissions[i];
                break;
            }
        }
        if (!TextUtils.isEmpty(permission)) {
            // Walks all results backwards and shows one explanation for each permission that is
            // denied and can no longer be prompted for. Example: a request for RECORD_AUDIO and
            // CAMERA returns granted and denied, and the system now reports no rationale for
            // CAMERA. One dialog is shown for CAMERA and the callback is skipped. If CAMERA could
            // still be asked, nothing is shown at all.
            for (i = grantResults.length - 1; i >= 0; i--) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && isPermanentlyDenied(permissions[i])) {
                    showRationale(buildDeniedMessage(permissions[i]));
                }
            }
        } else if (callback != null) {
            callback.onResult(requestCode);
        }
    }

    /**
     * Each factory returns the subclass whose hooks match the host type, and that subclass holds
     * the host for its whole life.
     */
    public static PermissionRequester<AppCompatActivity> forActivity(AppCompatActivity activity) {
        return new ActivityPermissionRequester(activity);
    }

    public static PermissionRequester<Fragment> forFragment(Fragment fragment) {
        return new FragmentPermissionRequester(fragment);
    }

    @NonNull
    public static PermissionRequester<BaseActivity2> forBinder(BaseActivity2 activity) {
        return new BinderPermissionRequester(activity);
    }

    @NonNull
    public static PermissionRequester<BaseFragment> forSession(BaseFragment fragment) {
        return new SessionPermissionRequester(fragment);
    }

    @NonNull
    public static PermissionRequester<BaseListFragment> forContainer(BaseListFragment fragment) {
        return new ContainerPermissionRequester(fragment);
    }

    private boolean isPermanentlyDenied(@NonNull String permission) {
        // Only called after a denial, where the system reporting no rationale means it will not
        // prompt again.
        return !shouldShowRationale(permission);
    }

    static {
        permissionsByRequestCode.put(20130, new String[]{Manifest.permission.READ_CONTACTS});
        permissionsByRequestCode.put(20150, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(20160, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(20180, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        permissionsByRequestCode.put(20190, new String[]{Manifest.permission.RECORD_AUDIO});
        permissionsByRequestCode.put(20200, new String[]{Manifest.permission.READ_PHONE_STATE});
        permissionsByRequestCode.put(20210, new String[]{Manifest.permission.CAMERA});
        permissionsByRequestCode.put(20230, new String[]{Manifest.permission.CALL_PHONE});
        permissionsByRequestCode.put(20240, new String[]{Manifest.permission.READ_CALENDAR});
        permissionsByRequestCode.put(20250, new String[]{Manifest.permission.WRITE_CALENDAR});
        permissionsByRequestCode.put(20280, new String[]{Manifest.permission.GET_ACCOUNTS});
        permissionsByRequestCode.put(20151, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(20152, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(20140, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA});
        permissionsByRequestCode.put(20170, new String[]{Manifest.permission.CAMERA});
        permissionsByRequestCode.put(20171, new String[]{Manifest.permission.CAMERA});
        permissionsByRequestCode.put(20220, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(20260, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
        permissionsByRequestCode.put(20270, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA});
        permissionsByRequestCode.put(20290, new String[]{Manifest.permission.CAMERA});

        // Group overrides are added only on Android 6 and later. BLUETOOTH_CONNECT is added only
        // on Android 12 and later, where that permission and the NEARBY_DEVICES group exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
            permissionGroups.put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
            permissionGroups.put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
            permissionGroups.put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);
            permissionGroups.put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
            permissionGroups.put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
            permissionGroups.put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);
            permissionGroups.put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            permissionGroups.put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
            permissionGroups.put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            permissionGroups.put(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission_group.NEARBY_DEVICES);
        }
    }

    public void requestPermission(@NonNull Context context, int requestCode, @Nullable PermissionCallback callback) {
        // Same behaviour as requestPermissionsById, including doing nothing for an unknown code.
        requestPermissionsById(context, requestCode, callback);
    }

    public void requestPermissions2(@NonNull Context context, @NonNull String[] perms, int requestCode, @Nullable PermissionCallback callback) {
        // Same behaviour as requestPermissions.
        requestPermissions(context, perms, requestCode, callback);
    }
}
