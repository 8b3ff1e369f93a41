/*
 * Shows the details of one team in a TeamProfileDetailFragment. createIntent copies the TeamGroup
 * into a UserTeamVO and wraps it with Parceler under "UserTeamVO"; those extras become the
 * fragment's arguments. The first fragment is added to the back stack, so back pops inner
 * fragments and finishes the activity once at most one entry remains.
 */
package com.belrazo.mepsdk.contact;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.binder.model.TeamGroup;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import contacts.TeamProfileDetailFragment;
import org.parceler.Parcels;

public class TeamProfileDetailsActivity extends BaseActivity2 {
    /**
     * Tag under which the first detail fragment is added.
     */
    private static final String fragmentTag = TeamProfileDetailFragment.class.getSimpleName();

    public static Intent createIntent(Context fromContext, @NonNull TeamGroup team) {
        Intent intent = new Intent(fromContext, TeamProfileDetailsActivity.class);
        if (fromContext instanceof Application) {
            // starting an activity from a non-activity context requires a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO userTeamVO = new UserTeamVO();
        // The extra holds a UserTeamVO built from the team, not the TeamGroup itself.
        userTeamVO.copyFrom(team);
        bundle.putParcelable("UserTeamVO", Parcels.wrap(userTeamVO));
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        final int backStackEntryCount = fm.getBackStackEntryCount();
        // With one entry, which is the first fragment, popping would leave an empty container, so
        // the activity finishes instead. With 3 entries, one is popped and 2 remain.
        if (backStackEntryCount <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_team_profile_detail);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        // Added only on first creation; after recreation the fragment manager restores the
        // fragment and its back stack.
        if (fragment == null) {
            fragment = new TeamProfileDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            // Adding to the back stack makes the initial entry count 1, which onBackPressed relies
            // on.
            tx.add(R.id.layout_fragment, fragment, fragmentTag).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
