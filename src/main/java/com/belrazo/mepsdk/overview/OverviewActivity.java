/*
 * Shows one of two overview screens in a single fragment container. The integer "type" extra set
 * by the static factories chooses it: 0 for files and 1 for actions. onCreate installs the toolbar
 * as the action bar with an up button, then adds the chosen fragment unless the container already
 * holds one of that class. It also points the app bar's lift-on-scroll at that fragment's list
 * view. Toolbar navigation finishes the activity directly, while the home menu item goes through
 * onBackPressed.
 */
package com.belrazo.mepsdk.overview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;

import app.actions.ActionsOverviewFragment;

import app.search.OverviewFilesFragment;

public class OverviewActivity extends BaseActivity2 {

    private MaterialToolbar toolbar;

    private static Intent createIntent(@NonNull Context context, int type) {
        Intent intent = new Intent(context, OverviewActivity.class);
        // Starting from the Application context requires FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);

        Intent intent = getIntent();
        // Without an intent there is no type to choose a screen by, so the activity closes at
        // once.
        if (intent == null) {
            finish();
            return;
        }

        // Initialize our toolbar view
        toolbar = super.findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Show home button and title
        ActionBar actionBar = getSupportActionBar();
        // Non-null because setSupportActionBar was called just above.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);
        // Defaults to -1, and any value other than 0 or 1 matches no case, leaving the container
        // empty.
        int type = intent.getIntExtra("type", -1);
        FragmentManager fm = getSupportFragmentManager();
        Fragment target = fm.findFragmentById(R.id.content_fragment);
        switch (type) {
            case 0: {
                // A restored fragment means the activity was recreated. Adding again would stack a
                // second copy, and this early break also skips setting the lift target.
                if (target instanceof OverviewFilesFragment) {
                    break;
                }
                // The app bar lifts based on the scroll of this list view, which must exist inside
                // the fragment's layout.
                appBarLayout.setLiftOnScrollTargetViewId(R.id.overview_files_list);
                OverviewFilesFragment fragment = new OverviewFilesFragment();
                fm.beginTransaction().add(R.id.content_fragment, fragment).commit();
                break;
            }
            case 1: {
                if (target instanceof ActionsOverviewFragment) {
                    break;
                }
                appBarLayout.setLiftOnScrollTargetViewId(R.id.recyclerview_actions);
                Bundle arguments = new Bundle();
                // Tells the actions fragment it was opened from this overview screen.
                arguments.putBoolean("arg_is_from_overview", true);
                ActionsOverviewFragment fragment = new ActionsOverviewFragment();
                fragment.setArguments(arguments);
                fm.beginTransaction().add(R.id.content_fragment, fragment).commit();
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (android.R.id.home == id) {
            // Handles the action bar up button the same way as the system back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static Intent createActionsIntent(@NonNull Context context) {
        return createIntent(context, 1);
    }

    public static Intent createFilesIntent(@NonNull Context context) {
        return createIntent(context, 0);
    }

    private void onNavigationClick(View v) {
        finish();
    }

}
