/*
 * Screen for one team's profile. onCreate reads the team from the fragment arguments and hands it
 * to a new TeamProfilePresenter. onViewCreated binds the views and attaches the presenter last, so
 * its first callbacks find every view ready. Presenter callbacks fill the header, a first page of
 * members and a capped list of shared conversations. Taps open the shared-conversations screen,
 * the full member list, a member's profile or a chat; the first two are added over this fragment
 * in layout_fragment with back stack entries.
 */
package contacts;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import resource.ResourceUtils;

import app.binder.model.GroupMember;
import app.binder.model.TeamGroup;

import app.evmetro.EvmeTroAdapter;
import app.evmetro.EvmeTroFragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.parceler.Parcels;

import java.util.List;

/**
 * Shows one team's cover, name, description, first page of members and up to five shared
 * conversations, fed by TeamProfilePresenter through the TeamProfileView callbacks.
 */
public class TeamProfileDetailFragment extends PresenterFragment<TeamProfilePresenter> implements TeamProfileView, View.OnClickListener {
    private MXCoverView coverView;
    private TextView nameView;
    private TextView memberCountView;
    private TextView descriptionView;
    private TextView memberTotalView;
    private RecyclerView membersRecyclerView;
    private RecyclerView conversationsRecyclerView;
    private TextView viewAllView;
    private TextView emptyView;
    private View viewAllGroup;
    private View descriptionLayout;
    private View emptyMembersLayout;
    private TeamMembersAdapter membersAdapter;
    private EvmeTroAdapter conversationsAdapter;
    /**
     * Last team passed to showTeam, which may be null; onClick packs it into the arguments of the
     * shared-conversations screen.
     */
    private TeamGroup team;

    @Override
    public void showTeam(TeamGroup team) {
        this.team = team;
        if (team == null) {
            return;
        }
        if (coverView != null) {
            CoverHelper.showTeamInfo(coverView, team);
        }
        if (nameView != null) {
            nameView.setText(team.getName());
        }
        // An empty or null description hides its whole row rather than showing a blank one.
        if(TextUtils.isEmpty(team.getDescription())) {
            if(descriptionLayout != null) {
                descriptionLayout.setVisibility(View.GONE);
            }
        } else {
            if(descriptionLayout != null) {
                descriptionLayout.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
                descriptionView.setText(team.getDescription());
            }
        }

        if(memberCountView != null) {
            // The same member count both picks the plural form and is printed.
            memberCountView.setText(getResources().getQuantityString(R.plurals.x_Members,team.getMemberCount(), team.getMemberCount()));
        }

    }

    @Override
    public void showBinders(List<UserBinder> binders) {
        if (binders != null && !binders.isEmpty()) {
            if(emptyView!=null) {
                emptyView.setVisibility(View.GONE);
            }
            if (binders.size() > 5) {
                // subList is a view on the presenter's sorted list, so the adapter gets its first
                // five entries in sorted order.
                conversationsAdapter.setSourceBinders(binders.subList(0, 5));
                if (viewAllView != null) {
                    this.viewAllView.setText(ResourceUtils.getString(R.string.View_All_x, binders.size()));
                }
                if (viewAllGroup != null) {
                    this.viewAllGroup.setVisibility(View.VISIBLE);
                }
            } else {
                conversationsAdapter.setSourceBinders(binders);
                if(viewAllGroup != null) {
                    this.viewAllGroup.setVisibility(View.GONE);
                }
            }
            conversationsAdapter.notifyDataSetChanged();
        } else {
            if(emptyView!=null) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
            if(viewAllGroup != null) {
                this.viewAllGroup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showMemberPage(List<GroupMember> members, boolean hasMore, int total) {
        if (members.isEmpty()) {
            emptyMembersLayout.setVisibility(View.VISIBLE);
            membersRecyclerView.setVisibility(View.GONE);
        } else {
            emptyMembersLayout.setVisibility(View.GONE);
            membersRecyclerView.setVisibility(View.VISIBLE);
            membersAdapter.setMembers(members, hasMore);
            membersAdapter.notifyDataSetChanged();
        }
        memberTotalView.setText(getString(R.string.Members_x, total));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_all) {
            Fragment sharedChatsFragment = new EvmeTroFragment();
            Bundle args = new Bundle();
            UserTeamVO userTeamVO = new UserTeamVO();
            // Copies the current team into a parcelable value object, stored under the same
            // "UserTeamVO" key that onCreate reads.
            userTeamVO.copyFrom(team);
            args.putParcelable("UserTeamVO", Parcels.wrap(userTeamVO));
            sharedChatsFragment.setArguments(args);
            // Using add rather than replace keeps this fragment under the new one, and the back
            // stack entry lets Back remove the new one again.
            getHostActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.layout_fragment,
                            sharedChatsFragment,
                            EvmeTroFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TeamGroup team = null;
        Bundle args = getArguments();
        if (args.containsKey("UserTeamVO")) {
            Parcelable parcelable = args.getParcelable("UserTeamVO");
            UserTeamVO vo = Parcels.unwrap(parcelable);
            team = vo.toUserTeam();
        }
        presenter = new TeamProfilePresenter();
        presenter.setData(team);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getHostActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is cast to AppCompatActivity, so it must be one for the toolbar to be installed
        // as the action bar.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = view.findViewById(R.id.team_profile_detail_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // The options menu is enabled only when an action bar exists. That is what routes
                // the up arrow to onOptionsItemSelected, which turns it into Back.
                setHasOptionsMenu(true);
            }
        }

        emptyMembersLayout = view.findViewById(R.id.layout_empty_members);
        descriptionLayout = view.findViewById(R.id.layout_description);
        coverView = view.findViewById(R.id.team_profile_detail_avatar);
        nameView = view.findViewById(R.id.team_profile_detail_name);
        memberCountView = view.findViewById(R.id.team_profile_detail_count);
        descriptionView = view.findViewById(R.id.team_profile_detail_des);
        memberTotalView = view.findViewById(R.id.tv_member_count);
        // Shows zero until the presenter's first member page arrives.
        memberTotalView.setText(getString(R.string.Members_x, 0));
        //init team members recyclerView
        membersRecyclerView = view.findViewById(R.id.recyclerView_team_members);
        membersRecyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        membersAdapter = new TeamMembersAdapter(getHostActivity(), new TeamMembersAdapter.MemberActionListener() {
            @Override
            public void onViewAllClick() {
                // Opens the full member list with this fragment's own arguments, so that screen
                // receives the same team.
                Fragment fragment = new TeamMembersFragment();
                fragment.setArguments(getArguments());
                getHostActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.layout_fragment, fragment, TeamMembersFragment.TAG)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onMemberClick(GroupMember member) {
                if (member != null) {
                    startActivity(ProfileDetailsActivity.createIntent(getHostActivity(), member,true, true));
                }
            }
        });
        membersRecyclerView.setAdapter(membersAdapter);
        conversationsRecyclerView = view.findViewById(R.id.share_conversation_list);
        conversationsRecyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        conversationsAdapter = new EvmeTroAdapter(new EvmeTroAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, UserBinder binder) {
                new OpenChat(getHostActivity(), null).open(binder);
            }
        });
        conversationsRecyclerView.setAdapter(conversationsAdapter);
        viewAllView = view.findViewById(R.id.view_all);
        viewAllView.setOnClickListener(this);
        emptyView = view.findViewById(R.id.empty_layout);
        viewAllGroup =view.findViewById(R.id.view_all_group);
        // Attached last because attachView immediately calls showTeam and starts fetches whose
        // results touch the views and adapters bound above.
        presenter.attachView(this);
    }

    @Override
    public void showMemberList(List<GroupMember> members) {
        membersAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container; view binding and presenter attachment
        // happen in onViewCreated.
        View view = inflater.inflate(R.layout.mep_fragment_team_profile_detail, container, false);
        return view;
    }
}
