/*
 * Base list fragment with the same permission forwarding, retained child manager and paused-dialog
 * queue as BaseFragment, but with no login check, content view or keyboard handling. Dialogs are
 * shown on the fragment manager that holds this fragment rather than on the child manager.
 * Requests made while paused are held in showingDialogs and queuedDialogTags until onResume.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;
import permission.PermissionRequester;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseListFragment extends ListFragment implements BaseView, CommonDialog.DialogClickListener, CommonDialog.DialogViewProvider {

    private static final String TAG = BaseListFragment.class.getSimpleName();
    /**
     * Weak keys, kept reachable by queuedDialogTags until onResume; a repeated tag replaces the
     * earlier entry.
     */
    private WeakHashMap<String, DialogFragment> showingDialogs = new WeakHashMap<>();
    /**
     * A set, so a repeated tag is stored once, matching the map's single entry per tag.
     */
    private final HashSet<String> queuedDialogTags = new HashSet<>();
    /**
     * Set after super.onPause and cleared after super.onResume; showDialog reads it to decide
     * between queueing and showing.
     */
    private boolean paused;
    /**
     * Passed to UiUtils.recycleView in onDestroyView and never cleared.
     */
    public View rootView;

    /**
     * Permission helper object
     */
    protected final PermissionRequester<BaseListFragment> permissionHelper = PermissionRequester.forContainer(this);

    private FragmentManager retainedChildFragmentManager;

    /**
     * Unlike BaseFragment, onDestroyView leaves this cache set, so a retained fragment's next
     * onAttach writes the same manager back.
     */
    protected FragmentManager getRetainedChildFragmentManager() {
        if (retainedChildFragmentManager == null) {
            retainedChildFragmentManager = getChildFragmentManager();
        }
        return retainedChildFragmentManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // As in BaseFragment, reflection writes the cached manager into Fragment's private
        // mChildFragmentManager field, and failures only print a stack trace.
        if (getRetainInstance()) {
            if (retainedChildFragmentManager != null) {
                try {
                    Field childFm = Fragment.class.getDeclaredField("mChildFragmentManager");
                    childFm.setAccessible(true);
                    childFm.set(this, retainedChildFragmentManager);
                } catch(NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                retainedChildFragmentManager = getChildFragmentManager();
            }
        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {

    }

    @Override
    public void onClickNeutral(CommonDialog dialog) {

    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Exact tag match; a null tag fails equals.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            permissionHelper.openAppSettings();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root view stored by subclasses is recycled here.
        UiUtils.recycleView(rootView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Replayed on getFragmentManager(), the manager holding this fragment, so the dialogs
        // become its siblings rather than its children; showDialog uses the same manager when not
        // paused.
        for (Map.Entry<String, DialogFragment> e : showingDialogs.entrySet()) {
            String tag = e.getKey();
            DialogFragment dialogFragment = e.getValue();
            dialogFragment.show(super.getFragmentManager(), tag);
        }
        // For example, two paused calls with tag "a" leave "a" in the set once and the second
        // dialog in the map, and the loop above showed that dialog once.
        showingDialogs.clear();
        queuedDialogTags.clear();
    }

    @Override
    public void showError(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
    }

    // ********************* DialogViewProvider Methods Begin ******************************

    @Override
    public View getView(CommonDialog dialog) {
        return null;
    }

    // ********************* DialogViewProvider Methods End ********************************

    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(this.getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHudManager.dismiss2();
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, paused);
        // While paused the dialog is queued for onResume; otherwise it is shown now, with the
        // commit made asynchronously.
        if (paused) {
            queuedDialogTags.add(tag);
            showingDialogs.put(tag, dialogFragment);
        } else {
            dialogFragment.show(super.getFragmentManager(), tag);
        }
    }

    /**
     * The activity hosting this fragment (null while detached). The other names below are the
     * same accessor under the names callers use.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public FragmentActivity V1() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    public FragmentActivity getAttachedActivity() {
        return getActivity();
    }

    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    public FragmentActivity currentActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }
}
