/*
 * Hosts the contacts fragment under a toolbar that has a search action and an invite plus item.
 * While the activity is alive, it listens on the local broadcast manager for the internal-invite
 * success action and shows a snackbar on its root view. The search view forwards each query change
 * to the ContactsFragment. Expanding search hides both menu items, and collapsing it rebuilds the
 * menu. The plus item appears only when internal or client invites are allowed, and it opens a
 * dropdown anchored to its own view.
 */
package com.belrazo.mepsdk.contact;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.AppContext;
import app.util.SnackbarUtil;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import contacts.ContactsFragment;

public class ContactsActivity extends BaseActivity2 {
    private Fragment currentFragment;
    private Toolbar toolbar;

    /**
     * Registered in onCreate and unregistered in onDestroy; it checks mRootView so the snackbar
     * always has a view to attach to.
     */
    private BroadcastReceiver inviteSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_invite_internal_user_success".equals(intent.getAction()) && mRootView != null) {
                SnackbarUtil.showSnackbar(mRootView, AppContext.getResString(R.string.Invite_successfully_sent), 0);
            }
        }
    };

    public static Intent createIntent(Context fromContext) {
        Intent intent = new Intent(fromContext, ContactsActivity.class);
        if (fromContext instanceof Application) {
            // starting an activity from a non-activity context requires a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_contacts);
        // mRootView is assigned here so the invite receiver has an anchor for its snackbar.
        mRootView = findViewById(R.id.contact_root_view);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        IntentFilter filter = new IntentFilter("action_invite_internal_user_success");
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteSuccessReceiver, filter);

        // After recreation the fragment manager restores the fragment, so a new ContactsFragment
        // is added only on first creation; the instanceof checks below cover whatever fragment was
        // restored.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment == null) {
            currentFragment = new ContactsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, currentFragment);
            transaction.commit();
        }

        // getSupportActionBar is non-null here because setSupportActionBar ran above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts_tab, menu);

        boolean canInviteInternal = MepClientInternal.canInviteInternal();
        boolean canInviteClient = MepClientInternal.canInviteClient();
        // Hidden when neither invite type is allowed, for example when internal is false and
        // client is false.
        menu.findItem(R.id.menu_contacts_plus).setVisible(canInviteInternal || canInviteClient);
        setupSearchView(menu);
        return true;
    }

    /**
     * Returning false lets SearchView do its default close handling, which clears the query and
     * collapses.
     */
    private static boolean onSearchClosed() {
        return false;
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_contacts_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.Search_));

        // Removes the background of the search field's plate when the view has one.
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setOnCloseListener(() -> onSearchClosed());

        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed with no action, because filtering already happens on every
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).onSearchTextChanged(search);
                }
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Uses the menu captured from onCreateOptionsMenu to hide the plus and search
                // items while search is open.
                menu.findItem(R.id.menu_contacts_plus).setVisible(false);
                menu.findItem(R.id.menu_contacts_search).setVisible(false);
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).showSearchView(true);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Rebuilding the menu runs onCreateOptionsMenu again, which restores the plus
                // item's visibility from the invite permissions and sets up a new search view.
                invalidateOptionsMenu();
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).showSearchView(false);
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteSuccessReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.menu_contacts_plus) {
            // The menu item's id is used to find its action view as the dropdown anchor.
            View anchorView = findViewById(id);
            MepClientInternal.showTimelineDropdown(this, anchorView, false);
        }
        // The plus item still falls through to the default handling after showing the dropdown.
        return super.onOptionsItemSelected(item);
    }
}
