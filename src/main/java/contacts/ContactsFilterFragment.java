/*
 * Screen for picking one contacts filter (all, internal, teams or clients, with an "available
 * clients only" option for clients) and handing it back to the host activity. The starting filter
 * comes from fragment arguments, and each tap on an option row changes filterType and
 * availableClientsOnly and then calls refreshUi. refreshUi redraws the checkmarks and the Clear
 * All item, and enables Apply only while the current choice differs from the arguments. With
 * presence enabled, choosing clients opens a single-choice dialog whose OK button reads the
 * checked row. Apply returns RESULT_OK with the choice, and the toolbar navigation returns
 * RESULT_CANCELED.
 */
package contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;

import core.AppContext;

public class ContactsFilterFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = ContactsFilterFragment.class.getSimpleName();

    /**
     * Codes passed in and out under the "contact_filter_type" key; FILTER_ALL is the default
     * whenever that key or the arguments are absent.
     */
    private static final int FILTER_CLIENTS = 2;
    private static final int FILTER_TEAMS = 4;
    private static final int FILTER_INTERNAL = 5;
    private static final int FILTER_ALL = 7;

    /**
     * Matters only with FILTER_CLIENTS; choosing internal or teams resets it to false.
     */
    boolean availableClientsOnly = false;

    private int filterType = FILTER_ALL;

    private MenuItem clearMenuItem;
    private ImageView clientsCheck;
    private Button applyButton;
    private AlertDialog filterDialog;
    private ImageView internalCheck;
    private TextView subClientsText;
    private ImageView teamsCheck;
    /**
     * Taken from the "is_User_Presence_Enabled" argument, defaulting to true. It decides whether
     * tapping clients opens the all/available dialog and whether the clients subtitle is hidden.
     */
    private boolean presenceEnabled = true;

    public ContactsFilterFragment() {}

    /**
     * Colors the Clear All title with colorPrimary when enabled and colorOnDisabled otherwise,
     * using 0 if the attribute does not resolve. Does nothing until onViewCreated has found the
     * menu item.
     */
    private void updateMenu(boolean isEnable) {
        if (clearMenuItem != null) {
            SpannableString title = new SpannableString(AppContext.getString(R.string.Clear_All));
            if (isEnable) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                        MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0));
                title.setSpan(colorSpan, 0, title.length(), 0);
            } else {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                        MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0));
                title.setSpan(colorSpan, 0, title.length(), 0);
            }
            clearMenuItem.setTitle(title);
            clearMenuItem.setEnabled(isEnable);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_contacts_filter, container, false);
        return mRootView;
    }

    /**
     * Needs the views looked up in onViewCreated. All checkmarks are hidden first, then the one
     * matching filterType is shown. FILTER_ALL shows none and disables Clear All, and a code
     * matching none of the four leaves the menu as it was.
     */
    protected void refreshUi() {
        internalCheck.setVisibility(View.GONE);
        teamsCheck.setVisibility(View.GONE);
        clientsCheck.setVisibility(View.GONE);
        if (!presenceEnabled) {
            subClientsText.setVisibility(View.GONE);
        }
        subClientsText.setText(R.string.All_clients);
        if (filterType == FILTER_ALL) {
            updateMenu(false);
        } else if (filterType == FILTER_INTERNAL) {
            internalCheck.setVisibility(View.VISIBLE);
            updateMenu(true);
        } else if (filterType == FILTER_TEAMS) {
            teamsCheck.setVisibility(View.VISIBLE);
            updateMenu(true);
        } else if (filterType == FILTER_CLIENTS) {
            clientsCheck.setVisibility(View.VISIBLE);
            if (availableClientsOnly) {
                subClientsText.setText(R.string.Available_clients);
            } else {
                subClientsText.setText(R.string.All_clients);
            }
            updateMenu(true);
        }
        // Apply follows isFilterChanged, so going back to the filter the screen opened with
        // disables it again.
        if (applyButton != null) {
            applyButton.setEnabled(isFilterChanged());
        }
    }

    private void onNavigationClick(View v) { // Cancel
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finish();
    }

    /**
     * Only closes the dialog; filterType and availableClientsOnly are left as they were.
     */
    private static void onFilterCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * readDialogSelection sets availableClientsOnly as a side effect and always returns
     * FILTER_CLIENTS, so pressing OK always switches to the clients filter.
     */
    private void onFilterConfirmed(DialogInterface dialog, int which) {
        int selection = readDialogSelection();
        filterType = selection;
        refreshUi();
    }

    private boolean handleMenuItem(MenuItem item) {
        // The text item is the Clear All entry. It resets the choice but keeps the screen open, so
        // Apply is still needed to return it.
        if (item.getItemId() == R.id.menu_item_text) {
            resetFilter();
            return true;
        }
        return false;
    }

    private void returnResult() {
        Bundle data = new Bundle();
        // Uses the same keys that onCreate reads from the arguments. The int is boxed and stored
        // through putSerializable.
        data.putSerializable("contact_filter_type", filterType);
        data.putBoolean("contact_filter_available_client", availableClientsOnly);

        Intent intent = new Intent();
        intent.putExtras(data);
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        getHostActivity().finish();
    }

    /**
     * Sets the same state as a screen opened without arguments. If the arguments held another
     * filter, Apply becomes enabled.
     */
    private void resetFilter() {
        filterType = FILTER_ALL;
        availableClientsOnly = false;

        refreshUi();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments without this key yield FILTER_ALL.
        filterType = readFilterTypeArg();
        availableClientsOnly = readAvailableClientArg();

        // Without arguments, presenceEnabled keeps its default of true.
        if (getArguments() != null) {
            presenceEnabled = getArguments().getBoolean("is_User_Presence_Enabled", true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        MaterialToolbar toolbar = v.findViewById(R.id.toolbar);
        clearMenuItem = toolbar.getMenu().findItem(R.id.menu_item_text);

        SpannableString title = new SpannableString(AppContext.getString(R.string.Clear_All));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0));
        title.setSpan(colorSpan, 0, title.length(), 0);
        clearMenuItem.setTitle(title);
        // The item starts disabled; refreshUi at the end of this method sets its real state from
        // filterType.
        updateMenu(false);

        toolbar.setOnMenuItemClickListener(this::handleMenuItem);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        applyButton = v.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);

        // The three option rows and the Apply button all go to onClick, which dispatches on the
        // view id.
        View internalLayout = v.findViewById(R.id.layout_internal);
        internalLayout.setOnClickListener(this);

        View teamsLayout = v.findViewById(R.id.layout_teams);
        teamsLayout.setOnClickListener(this);

        View clientsLayout = v.findViewById(R.id.layout_clients);
        clientsLayout.setOnClickListener(this);

        internalCheck = v.findViewById(R.id.iv_checkmark_internal);
        teamsCheck = v.findViewById(R.id.iv_checkmark_teams);
        clientsCheck = v.findViewById(R.id.iv_checkmark_clients);

        subClientsText = v.findViewById(R.id.tv_sub_clients);

        // Must run after every view above is assigned, because refreshUi uses them without null
        // checks except for applyButton.
        refreshUi();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_internal) {
            filterType = FILTER_INTERNAL;
            availableClientsOnly = false;
            refreshUi();
        }  else if (id == R.id.layout_teams) {
            filterType = FILTER_TEAMS;
            availableClientsOnly = false;
            refreshUi();
        }  else if (id == R.id.layout_clients) {
            // With presence on, nothing changes here; the dialog's OK button applies the clients
            // filter. With presence off, clients is applied straight away with the flag cleared.
            if (presenceEnabled) {
                showFilterDialog();
            } else {
                filterType = FILTER_CLIENTS;
                availableClientsOnly = false;
                refreshUi();
            }
        }  else if (id == R.id.btn_apply) {
            returnResult();
        }
    }

    private int readFilterTypeArg() {
        if (getArguments() != null) {
            return getArguments().getInt("contact_filter_type", FILTER_ALL);
        }
        return FILTER_ALL;
    }

    private boolean readAvailableClientArg() {
        if (getArguments() != null) {
            return getArguments().getBoolean("contact_filter_available_client", false);
        }
        return false;
    }

    /**
     * Pre-checks row 1 when the current choice is available clients, row 0 when it is all clients,
     * and no row (-1) for any other filter. The item listener is null, so a tap only moves the
     * check. The dialog is not cancelable, so only OK or Cancel close it.
     */
    private void showFilterDialog() {
        CharSequence[] items = new CharSequence[]{ getString(R.string.All_clients), getString(R.string.Available_clients) };
        int selected = -1;
        if (filterType == FILTER_CLIENTS) {
            if (availableClientsOnly) {
                selected = 1;
            } else {
                selected = 0;
            }
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(R.string.Filter_by)
                .setPositiveButton(R.string.OK, this::onFilterConfirmed)
                .setNegativeButton(R.string.Cancel, ContactsFilterFragment::onFilterCancelled)
                .setSingleChoiceItems(items, selected, null)
                .setCancelable(false);
        // Kept so readDialogSelection can query the dialog's list for the checked row.
        filterDialog = builder.show();
    }

    /**
     * Maps the checked position through the same two-item order used by showFilterDialog, then
     * sets the flag by comparing the item text with each string.
     */
    private int readDialogSelection() {
        if (filterDialog != null) {
            CharSequence[] items = {getString(R.string.All_clients), getString(R.string.Available_clients)};
            ListView lv = filterDialog.getListView();
            int checkedItemPosition = lv.getCheckedItemPosition();
            // INVALID_POSITION means no row is checked. Example: from FILTER_TEAMS (flag already
            // false), tapping clients and pressing OK without choosing gives FILTER_CLIENTS with
            // the flag left false.
            if (checkedItemPosition != ListView.INVALID_POSITION) {
                CharSequence selectedItem = items[checkedItemPosition];
                if (TextUtils.equals(selectedItem, getString(R.string.All_clients))) {
                    availableClientsOnly = false;
                } else if (TextUtils.equals(selectedItem, getString(R.string.Available_clients))) {
                    availableClientsOnly = true;
                }
            }
        }
        return FILTER_CLIENTS;
    }

    /**
     * Compares against the arguments, not the previous tap. Example: opened with clients and
     * available true, then choosing All clients keeps the same type but changes the flag, so this
     * returns true. For other types the flag is ignored.
     */
    private boolean isFilterChanged() {
        if (this.filterType != readFilterTypeArg()) {
            return true;
        }
        if (filterType == FILTER_CLIENTS) {
            if (availableClientsOnly != readAvailableClientArg()) {
                return true;
            }
        }
        return false;
    }
}
