/*
 * Shows one team's members in a list, with a toolbar that shows their count. onCreate builds the
 * presenter and gives it the team unwrapped from the arguments. onViewCreated sets up the toolbar,
 * adapter and scroll listener, and only then attaches the presenter, which starts loading. The
 * presenter calls back showUsers with the sorted members and showContacts after presence changes.
 * Whenever scrolling stops or a new list arrives, the fragment asks the presenter for the presence
 * of just the rows on screen.
 */
package contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import app.binder.model.GroupMember;
import app.binder.model.TeamGroup;

import java.util.List;

import org.parceler.Parcels;

public class TeamMembersFragment extends PresenterFragment<TeamMembersPresenter> implements ContactsView {
    public static final String TAG = TeamMembersFragment.class.getSimpleName();
    private TeamMembersAdapter adapter;
    private Toolbar toolbar;
    private RecyclerView recyclerView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.mep_fragment_team_member_list, viewGroup, false);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Without a "UserTeamVO" argument the team is null and is passed to the presenter as null.
        // getArguments() must be non-null here.
        TeamGroup usrTeam = getArguments().containsKey("UserTeamVO")
                ? ((UserTeamVO) Parcels.unwrap(getArguments().getParcelable("UserTeamVO"))).toUserTeam() : null;
        presenter = new TeamMembersPresenter();
        ((TeamMembersPresenter)presenter).setData(usrTeam);
    }

    //region   view

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            V1().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity appCompatActivity = (AppCompatActivity) V1();

        toolbar = view.findViewById(R.id.team_members_list_toolbar);

        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // Needed so the fragment receives the home item in onOptionsItemSelected. It is
                // only set when an action bar exists.
                this.setHasOptionsMenu(true);
            }
        }
        // A count of 0 is shown until showUsers replaces it with the loaded size.
        toolbar.setTitle(getString(R.string.members_x, 0));

        recyclerView = view.findViewById(R.id.recyclerView_team_members);
        LinearLayoutManager layoutManager = new LinearLayoutManager(V1());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TeamMembersAdapter(V1(), new TeamMembersAdapter.MemberActionListener() {
            @Override
            public void onMemberClick(GroupMember member) {
                if (member != null) {
                    startActivity(ProfileDetailsActivity.createIntent(V1(), member, true, true));
                }
            }

            @Override
            public void onViewAllClick() {
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Presence is queried only once scrolling settles, not for each range of rows
                // passed during a fling.
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    queryVisibleMembersPresence();
                }
            }
        });

        // Attached last because attaching starts the load, and its result reaches showUsers, which
        // needs toolbar, adapter and recyclerView to be set already.
        presenter.attachView(this);
    }

    //endregion

    //region  contact view method

    @Override
    public void showContacts(List<? extends UserBase> members) {
        // Redraws every row from the adapter's current list. Presence updates have already been
        // written into the member objects that list holds.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showUsers(List<GroupMember> users) {
        toolbar.setTitle(getString(R.string.members_x, users.size()));
        // Passing false keeps the view-all sentinel out, and the adapter keeps the very list the
        // presenter also stores.
        adapter.setMembers(users, false);
        adapter.notifyDataSetChanged();
        // Posted rather than called directly, so the visible range is read later on the UI thread,
        // after the new data has had a chance to be laid out.
        recyclerView.post(this::requeryVisibleMembersPresence);
    }

    //endregion

    //region  presence logical
    private void queryVisibleMembersPresence(){
        if((adapter != null) && (recyclerView != null)){
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int firstPos = -1;
            int lastPos = -1;
            if(layoutManager instanceof LinearLayoutManager){
                LinearLayoutManager listLayout = (LinearLayoutManager)layoutManager;
                firstPos = listLayout.findFirstVisibleItemPosition();
                lastPos = listLayout.findLastVisibleItemPosition();
            }

            List<GroupMember> members = adapter.getMembers();

            // When nothing is visible, or the layout manager is not linear, both ends stay -1.
            // firstPos becomes 0, but the check below still skips the query because lastPos + 1 is
            // 0.
            if(firstPos < 0){
                firstPos = 0;
            }

            // lastPos + 1 is the exclusive end for subList. For example, visible rows 3 to 9 in a
            // list of 20 give subList(3, 10), which is 7 members. An end past members.size() skips
            // the query.
            if( (lastPos + 1 > 0) && (lastPos + 1 <= members.size())) {
                Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos + 1);
                // Per the List contract, subList is a view backed by the adapter's list, not a
                // copy.
                List<GroupMember> visibleMembers = members.subList(firstPos, lastPos + 1);
                TeamMembersPresenter innerPresenter = (TeamMembersPresenter) presenter;
                if (innerPresenter != null) {
                    innerPresenter.queryPresenceStatus(visibleMembers);
                }
            }
        }
    }

    private void requeryVisibleMembersPresence(){
        queryVisibleMembersPresence();
    }

    //endregion
}
