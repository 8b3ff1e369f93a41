/*
 * Shows the selectable presence statuses in a list and routes taps either to a
 * PresenceStatusPresenter or to an EditPresenceListener that the host supplies. A row tap sets the
 * user's own status through presenter.deselectMember, an edit tap goes to the host, and a delete
 * tap opens a confirmation dialog whose positive button sends the stored entry to
 * presenter.selectMember. The presenter fills the list through showEmpty and reports errors
 * through setCount, and showPresence toggles a hint that explains why customizing is off. The host
 * must call setListener before add, edit or back do anything. The presenter is built with the
 * fragment, attached in onViewCreated, detached in onDestroyView and cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;

import app.evmetro.ContactSelectPresenter;
import app.evmetro.ContactSelectView;

import core.AppContext;

/**
 * Lists the presence statuses the user can pick, edit or delete.
 */
public class EditPresenceFragment extends BaseFragment implements ContactSelectView {
    /**
     * Declared before adapter so that the adapter initializer below receives a non-null listener.
     * The presenter reference inside is read only when a callback fires, which is after
     * construction.
     */
    private final PresenceStatusAdapter.StatusActionListener presenceListener = new PresenceStatusAdapter.StatusActionListener() {
        @Override
        public void onEdit(PresenceMessage status) {
            if (listener != null) {
                listener.onEdit(status);
            }
        }

        @Override
        public void onDelete(PresenceMessage status) {
            confirmDelete(status);
        }

        @Override
        public void onSelect(PresenceMessage status) {
            // A row tap pushes this status to the store as the user's own status, through the
            // presenter.
            presenter.deselectMember(status);
        }
    };

    private EditPresenceListener listener;

    private TextView disableHint;

    /**
     * Must stay above presenter, because field initializers run in order; moving it below would
     * hand the presenter a null user.
     */
    private final CurrentUser currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
    private final ContactSelectPresenter presenter = new PresenceStatusPresenter(currentUser);
    private PresenceStatusAdapter adapter = new PresenceStatusAdapter(presenceListener);

    /**
     * Returns false for null or busy data. Otherwise only status 200 blocks customizing, and only
     * when isCustomized is false: status 200 with isCustomized true returns true, and status 200
     * with it false returns false.
     */
    private static boolean canCustomizeStatus(PresenceInteractor.PresenceData data) {
        if (data == null) {
            return false;
        }
        if (data.isBusy()) {
            return false;
        }
        return data.status != 200 || data.isCustomized;
    }

    private static WindowInsetsCompat applyWindowInsets(AppBarLayout appBar, ViewGroup root, View view,
                                                        WindowInsetsCompat windowInsets) {
        // With both types in the mask, getInsets takes the larger of the system bar and keyboard
        // insets on each side. So the root's bottom padding follows the keyboard while it is open
        // and the navigation bar otherwise.
        int insetsType = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime();
        Insets insets = windowInsets.getInsets(insetsType);
        appBar.setPadding(appBar.getPaddingLeft(), insets.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(),
            insets.bottom);
        // CONSUMED keeps child views from receiving the same insets and padding a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Builds a delete confirmation with a danger-coloured positive button. The status travels in
     * the dialog arguments under "entity", and the dialog is tagged "delete_presence_status".
     * onClickPositive relies on both keys, so they must change together. Nothing is shown when
     * there is no activity or the status is null.
     */
    private void confirmDelete(PresenceMessage status) {
        FragmentActivity activity = V1();
        if (activity == null) {
            return;
        }
        if (status != null) {
            CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(activity);
            dialogBuilder.setTitle(R.string.Delete_Status).setMessage(R.string.You_wont_be_able_to_recover)
                .setPositiveButton(R.string.Delete, this, AppContext.getColor(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel, this);
            Bundle params = new Bundle();
            params.putBundle("entity", status.toBundle());
            dialogBuilder.setArguments(params);
            super.showDialog(dialogBuilder.build(), "delete_presence_status");
        }
    }

    void setListener(EditPresenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data) {
        hideProgress();
        adapter.setPresence(data);
        // The hint shows whenever canCustomizeStatus is false, including for null data, where its
        // text is left as it was.
        disableHint.setVisibility(canCustomizeStatus(data) ? View.GONE : View.VISIBLE);
        // Busy data gets the general message, and a non-busy status 200 that is not customized
        // gets the meeting message. These are exactly the non-null cases in which the hint is
        // visible.
        if (data != null && data.isBusy()) {
            disableHint.setText(R.string.You_are_unable_to_customize_your_status);
        } else if (data != null && data.status == 200 && !data.isCustomized) {
            disableHint.setText(R.string.You_are_unable_to_customize_your_status_while_in_a_meeting);
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        Bundle params = dialog.getArguments();
        // A dialog without arguments ends here. The tag check below then keeps any other dialog,
        // such as the "error" one from setCount, from deleting anything.
        if (params == null) {
            return;
        }
        if ("delete_presence_status".equals(tag)) {
            // Rebuilds the status that confirmDelete saved; selectMember then removes the first
            // matching template and uploads the rest.
            PresenceMessage status = PresenceMessage.fromBundle(params.getBundle("entity"));
            presenter.selectMember(status);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the presenter's templates listener, which was registered when the fragment was
        // constructed. The listener stays active until this point, even while the view is
        // detached.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter outlives the view, so it drops its view reference here; its callbacks
        // check for null.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onBack();
            }
            // Home is consumed even when no listener is set, so it is never passed on to the
            // default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) V1();
        if (activity != null) {
            activity.setSupportActionBar(view.findViewById(R.id.edit_presence_toolbar));
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar exists, so home clicks
                // reach onOptionsItemSelected only then.
                setHasOptionsMenu(true);
            }
        }
        RecyclerView list = view.findViewById(R.id.edit_presence_status_list);
        list.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        view.findViewById(R.id.edit_presence_status_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdd();
                }
            }
        });
        // Must be found before presenter.attachView below, because showPresence writes to it
        // without a null check.
        disableHint = view.findViewById(R.id.edit_presence_status_disable_hint);
        // pad the app bar and the root for the system bars and the keyboard
        ViewGroup root = view.findViewById(R.id.layout_root);
        AppBarLayout appBar = view.findViewById(R.id.appbar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> applyWindowInsets(appBar, root, v, windowInsets));
        // Attached last because attachView calls showEmpty at once, and showEmpty fills the
        // adapter that is already set on the list.
        presenter.attachView(this);
    }

    @Override
    public void setCount(int code) {
        FragmentActivity activity = V1();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(activity);
        // Code 3000 gets the no-connection dialog and any other code gets the generic one. Both
        // are tagged "error" and have no entity set, so their OK never reaches the delete branch.
        if (code == 3000) {
            dialogBuilder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                .setPositiveButton(R.string.OK, this);
        } else {
            dialogBuilder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, this);
        }
        super.showDialog(dialogBuilder.build(), "error");
    }

    @Override
    public void showEmpty() {
        // Replaces the adapter items with the presets plus the templates whose isBadRequest() is
        // false. Called on attach and after each template change.
        adapter.setItems(presenter.getSelected());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_presence, container, false);
    }

    /**
     * Implemented by the host to handle back, add and edit; edit receives the tapped status.
     */
    interface EditPresenceListener {

        void onBack();

        void onAdd();

        void onEdit(PresenceMessage message);

    }
}
