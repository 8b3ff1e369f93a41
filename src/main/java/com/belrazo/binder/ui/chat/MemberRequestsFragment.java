/*
 * Shows a binder's membership requests, both invites and removals, as a list. Each pending row has
 * approve and deny buttons, and the toolbar menu offers approve all and deny all. onCreate builds
 * the presenter and passes it the binder from the arguments. onViewCreated sets up the toolbar and
 * the list adapter, then attaches this fragment so the presenter loads the feeds. Data comes back
 * through the MemberRequestsView callbacks into the adapter, and button and menu actions go out as
 * presenter calls on pending feeds (status 10).
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.binder.model.BoardUser;
import app.util.BinderUtil2;
import app.util.FeedMessageHelper;
import app.util.UserNameUtil;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import util.StringUtils;
import org.parceler.Parcels;
import core.AppContext;

import java.util.ArrayList;
import java.util.List;

public class MemberRequestsFragment extends PresenterFragment<MemberRequestsPresenter>
        implements MemberRequestsView {

    private ListView listView;
    private RequestAdapter adapter;
    /**
     * Display name of the binder, formatted into the text of every row; it is never null once
     * onCreate has run.
     */
    private String binderName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter exists before the arguments are read, so getBinder below can run even when
        // no binder data was passed; in that case it returns null.
        presenter = new MemberRequestsPresenterImpl();

        UserBinderVO userBinderVO = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // setData is skipped when there are no arguments or the unwrapped value is null, which
            // leaves the presenter without a feed service, so nothing loads and no action has any
            // effect.
            userBinderVO = Parcels.unwrap(arguments.getParcelable("UserBinderVO"));
        }
        if (userBinderVO != null) {
            // set the data to the presenter.
            presenter.setData(userBinderVO);
        }

        // Falls back to an empty string so the formatted row messages never receive null for the
        // binder name.
        binderName = BinderUtil2.getDisplayName(presenter.getBinder());
        if(binderName == null){
            binderName = "";
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ids 0 and 1 are the values onOptionsItemSelected switches on; the menu only appears
        // if onViewCreated called setHasOptionsMenu.
        menu.add(0, 0, 0, R.string.FR_Approve_All);
        menu.add(0, 1, 0, R.string.FR_Deny_All);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                approveAllRequests();
                break;
            case 1:
                denyAllRequests();
                break;
        }
        // Both handled and unhandled items fall through to the superclass for the return value.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Collects every row whose status is 10 (pending) into one list for the presenter, which
     * approves each feed separately; with no adapter yet, an empty list is sent.
     */
    private void approveAllRequests() {
        List<BinderFeed> approveRequests = new ArrayList<>();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                BinderFeed item = adapter.getItem(i);
                if (item != null && item.getStatusCode() == 10) {
                    approveRequests.add(item);
                }
            }
        }
        if (presenter != null)
            presenter.approveAllRequests2(approveRequests);
    }

    /**
     * Uses the same selection as approveAllRequests, pending rows only, but sends them to the
     * presenter for denial.
     */
    private void denyAllRequests() {
        List<BinderFeed> denyRequests = new ArrayList<>();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                BinderFeed item = adapter.getItem(i);
                if (item != null && item.getStatusCode() == 10) {
                    denyRequests.add(item);
                }
            }
        }
        if (presenter != null)
            presenter.denyAllRequests2(denyRequests);
    }

    /**
     * Single-row actions triggered by the row buttons; ignored when there is no presenter.
     */
    private void approveRequest(BinderFeed feed) {
        if (presenter != null)
            presenter.approveRequest(feed);
    }

    private void denyRequest(BinderFeed feed) {
        if (presenter != null)
            presenter.denyRequest(feed);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout inflated in onCreateView must contain this toolbar and a ListView with id
        // android.R.id.list.
        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar_member_requests);
        FragmentActivity activity = getHostActivity();
        // Only an AppCompatActivity host gets the toolbar as its action bar, with an up arrow and
        // the approve/deny-all menu; other hosts get no options menu.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity parentActivity = (AppCompatActivity) activity;
            parentActivity.setSupportActionBar(mToolbar);
            ActionBar mActionBar = parentActivity.getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
            setHasOptionsMenu(true);
        }
        // The navigation icon acts as back; the host is read again at click time because it may be
        // gone by then.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null)
                    getHostActivity().onBackPressed();
            }
        });


        listView = (ListView) view.findViewById(android.R.id.list);
        // The adapter must exist before attachView, because the presenter delivers loaded feeds
        // through setListItems, which drops them while the adapter is null.
        adapter = new RequestAdapter(getContext());
        listView.setAdapter(adapter);

        presenter.attachView(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_member_requests,
                container, false);
        return mRootView;
    }

    @Override
    public void setListItems(List<BinderFeed> feeds) {
        // Adds only pending feeds, so approved and rejected entries from the load never appear;
        // for example, feeds with statuses 10, 20, 10 add two rows. Auto-notify is switched off
        // before adding.
        if (adapter != null && feeds != null) {
            adapter.setNotifyOnChange(false);
            for (BinderFeed feed : feeds) {
                if (feed.getStatusCode() == 10) {
                    adapter.add(feed);
                }
            }
        }
    }

    @Override
    public void close() {
        // Called by the presenter when an event reports a user with neither owner-delegate nor
        // special access; closes the host activity through DimenUtil.
        DimenUtil.closeActivity(getHostActivity());
    }

    @Override
    public void replaceItems(List<BinderFeed> feeds) {
        // Appends the newly added feeds as given, with no status filter, unlike setListItems.
        if (adapter != null) {
            adapter.addAll(feeds);
        }
    }

    @Override
    public void refreshList(List<BinderFeed> denyFeeds) {
        // Only redraws the list; the feeds argument is not read here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row adapter over BinderFeed: newView builds a row and its ViewHolder, and bindView fills
     * that row for a position.
     */
    private class RequestAdapter extends ArrayListAdapter<BinderFeed> {

        public RequestAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            // The tag is the ViewHolder set in newView, so every row view passed here must have
            // come from newView.
            ViewHolder holder = (ViewHolder) view.getTag();
            BinderFeed feed = super.getItem(position);
            holder.bind(feed);
        }

        @Override
        protected View newView(Context newContext, int position, ViewGroup container,
                               int viewType) {
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(newContext);
            // Inflated without a parent; the holder is kept in the row's tag so bindView can reuse
            // it.
            View itemView = inflater.inflate(R.layout.item_member_requests, null);
            holder.contentView = (TextView) itemView.findViewById(R.id.tv_content);
            holder.approveButton = (Button) itemView.findViewById(R.id.btn_approve);
            holder.denyButton = (Button) itemView.findViewById(R.id.btn_deny);

            itemView.setTag(holder);
            return itemView;
        }

        /**
         * Holds one row's views and also acts as the click listener for both buttons, telling them
         * apart by view id.
         */
        private class ViewHolder implements View.OnClickListener {

            TextView contentView;
            Button approveButton;
            Button denyButton;

            void bind(BinderFeed feed) {
                if (feed != null) {
                    String actorName = FeedMessageHelper.getActorName(feed);
                    // Member names are joined with ", "; for example, two names A and B give "A,
                    // B".
                    String memberNames = StringUtils.join(FeedMessageHelper.getMemberNames(feed), ", ");
                    String groupName = null;

                    BoardUser actor = feed.getActor2();
                    if (actor != null) {
                        groupName = UserNameUtil.getGroupName(actor);
                    }
                    // groupName becomes "" whenever StringUtils.isEmpty reports it empty; it is
                    // used only in the approved and rejected messages.
                    if (StringUtils.isEmpty(groupName)) {
                        groupName = "";
                    }
                    // type 1100: invite request, 1110: removal request;
                    // status 10: pending, 20: approved, 30: rejected
                    switch (feed.getType()) {
                        case 1100: {
                            switch (feed.getStatusCode()) {
                                case 10:
                                    contentView.setText(AppContext.getString(R.string.FR_invite_approve_request, actorName, memberNames, binderName));
                                    approveButton.setVisibility(View.VISIBLE);
                                    // The feed is stored on each button because rows are recycled;
                                    // onClick reads it back, so the action goes to the feed bound
                                    // now, not the one the row first showed.
                                    approveButton.setTag(feed);
                                    approveButton.setOnClickListener(this);

                                    denyButton.setVisibility(View.VISIBLE);
                                    denyButton.setTag(feed);
                                    denyButton.setOnClickListener(this);
                                    break;

                                case 20:
                                    contentView.setText(AppContext.getString(R.string.FR_invite_approved, actorName, memberNames, binderName, groupName));
                                    // Decided requests hide both buttons, so only pending rows can
                                    // be acted on one at a time.
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;

                                case 30:
                                    contentView.setText(AppContext.getString(R.string.FR_invite_rejected, actorName, memberNames, binderName, groupName));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                            }
                            break;
                        }

                        case 1110: {
                            switch (feed.getStatusCode()) {
                                case 10:
                                    // The removal branch mirrors the invite branch, with removal
                                    // wording and the same button handling.
                                    contentView.setText(AppContext.getString(R.string.FR_Msg_remove_approval, actorName, memberNames, binderName));
                                    approveButton.setVisibility(View.VISIBLE);
                                    approveButton.setTag(feed);
                                    approveButton.setOnClickListener(this);

                                    denyButton.setVisibility(View.VISIBLE);
                                    denyButton.setTag(feed);
                                    denyButton.setOnClickListener(this);
                                    break;

                                case 20:
                                    contentView.setText(AppContext.getString(R.string.FR_remove_approved, actorName, memberNames, binderName, groupName));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;

                                case 30:
                                    contentView.setText(AppContext.getString(R.string.FR_remove_rejected, actorName, memberNames, binderName, groupName));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Dispatches by button id to the fragment's single approve or deny, using the feed
                // that bind stored in the tag.
                if (id == R.id.btn_approve) {
                    MemberRequestsFragment.this.approveRequest((BinderFeed) v.getTag());
                } else if (id == R.id.btn_deny) {
                    MemberRequestsFragment.this.denyRequest((BinderFeed) v.getTag());
                }
            }
        }
    }
}
