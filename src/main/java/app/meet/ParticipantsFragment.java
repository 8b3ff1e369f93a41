/*
 * Shows a meeting's participants in a list and keeps their presence status current. onCreate
 * unpacks the binder from the arguments and builds the presenter, giving it the data and the
 * restart flag. onViewCreated wires the toolbar and the list and then attaches itself as the
 * presenter's view. The presenter answers through showParticipants, which fills the adapter,
 * updates the toolbar count and asks for presence of the rows on screen. Presence is asked for
 * again whenever scrolling stops, and removing a contact is passed on to the presenter.
 */
package app.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ContactListController;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;

import org.parceler.Parcels;

import java.util.List;

public class ParticipantsFragment extends PresenterFragment<ParticipantsPresenter> implements
        ParticipantsView, ContactListController.ContactListListener {
    public static final String TAG = ParticipantsFragment.class.getSimpleName();
    protected RecyclerView recyclerView;
    private UserBinder userBinder;
    private Toolbar toolbar;
    private ParticipantAdapter adapter;
    private int participantCount = 0;
    /**
     * Read from the arguments in onCreate and handed to the presenter, where it affects whether an
     * ended meeting is shown in restore mode.
     */
    private boolean restartFlag = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_meeting_participants);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getBaseActivity() != null) {
                    getBaseActivity().onBackPressed();
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_participants);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ParticipantAdapter(getBaseActivity());

        recyclerView.setAdapter(adapter);
        // Presence is fetched only for rows on screen, and only once scrolling settles, not on
        // every scroll step.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });

        // showParticipants ignores results while the adapter is null, so the adapter is set up
        // before attaching.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * The layout manager's last position is inclusive, so it is raised by one to serve as
     * subList's exclusive end: with rows 2 to 7 visible the sublist is (2, 8), six items. When no
     * row is visible, or the layout manager is not linear, the end stays at zero or below and no
     * query is made. A negative first position is clamped to 0.
     */
    private void queryVisiblePresence() {
        RecyclerView.LayoutManager layoutManager = null;
        int firstPos = -1;
        int lastPos = -1;
        if (adapter == null || recyclerView == null) {
            return;
        }
        layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            firstPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        List<MemberItem> visibleMembers = adapter.getParticipants();
        firstPos = firstPos < 0 ? 0 : firstPos;
        lastPos++;

        if (lastPos > 0 && lastPos <= visibleMembers.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
            List<MemberItem> subList = visibleMembers.subList(firstPos, lastPos);
            if (presenter != null) {
                presenter.queryPresence(subList);
            }
        }
    }

    private void refreshPresence() {
        queryVisiblePresence();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_participants, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restart flag is optional and stays false when absent, but the UserBinderVO parcel
        // below is required, as nothing checks for missing arguments or data.
        if (super.getArguments().containsKey("start_meet_is_restart_flag")) {
            restartFlag = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        final UserBinderVO data =
                Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        // The presenter gets its data here, before onViewCreated attaches the view, because
        // attachView uses the repository that setData creates.
        this.presenter = new ParticipantsPresenterImpl();
        this.userBinder = data.toUserBinder();
        this.presenter.setData(this.userBinder);
        presenter.setRestartFlag(restartFlag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInviteClick(View view) {
    }

    /**
     * Builds a BoardUser that carries only the object id and id of the contact's entity; contacts
     * whose item is not an EntityBase are ignored.
     */
    @Override
    public void onMemberRemoved(ContactInfo member) {
        if (member == null)
            return;
        Object m = member.getItem();
        if (m instanceof EntityBase) {
            BoardUser selectedMember = new BoardUser();
            selectedMember.setObjectId(((EntityBase) m).getObjectId());
            selectedMember.setId(((EntityBase) m).getId());
            if (presenter != null) {
                presenter.removeMember(selectedMember);
            }
        }
    }

    @Override
    public void onClose() {
        DimenUtil.hideKeyboard(getBaseActivity());
    }

    /**
     * The argument is not used: the whole list is redrawn, which also covers the presenter passing
     * null after a pushed presence change.
     */
    @Override
    public void onPresenceUpdated(List<MemberItem> updatedMembers) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showParticipants(List<MemberItem> members) {
        if (members == null || userBinder == null || adapter == null) {
            return;
        }
        participantCount = members.size();
        adapter.setParticipants(members);
        // Posting defers the presence query to a later run of the UI message queue, so the visible
        // positions can reflect the new list.
        recyclerView.post(()-> refreshPresence());
        updateTitle();
    }

    /**
     * Sets the title to the Participants string followed by the count in parentheses, so five
     * members give that string plus "(5)".
     */
    private void updateTitle() {
        if (toolbar != null) {
            String title = getString(R.string.Participants) + "(" + participantCount + ")";
            toolbar.setTitle(title);
        }
    }
}
