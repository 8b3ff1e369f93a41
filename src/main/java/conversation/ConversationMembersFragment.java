package conversation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The member list of a conversation's settings. "Add" hands the current members to the listener
 * (which opens the contact picker); while changing is allowed, a long press on a member hands it
 * to the listener for removal.
 */
public class ConversationMembersFragment extends BaseFragment implements DuplicateConversationView {

    public interface MembersListener {
        void onMembersAdded(List<BoardUser> members);

        void onMemberRemoved(@NonNull BoardUser member);
    }

    private final MemberListView presenter = new DefaultMemberListPresenter();
    private final List<BoardUser> members = new ArrayList<>();
    private MembersListener membersListener;
    private boolean changing;
    private ArrayAdapter<String> adapter;

    public static ConversationMembersFragment newInstance(UserBinder binder, List<BoardUser> members, boolean changing) {
        ConversationMembersFragment fragment = new ConversationMembersFragment();
        Bundle args = new Bundle();
        args.putParcelable(UserBinderVO.NAME, Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        args.putBoolean("changing", changing);
        fragment.setArguments(args);
        if (members != null) {
            fragment.members.addAll(members);
        }
        return fragment;
    }

    public void setMembersListener(MembersListener listener) {
        this.membersListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            changing = args.getBoolean("changing", false);
            UserBinderVO vo = Parcels.unwrap(args.getParcelable(UserBinderVO.NAME));
            if (vo != null) {
                presenter.bindBinder(vo.toUserBinder());
            }
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Button add = new Button(getContext());
        add.setText(R.string.Invite);
        add.setOnClickListener(v -> {
            if (membersListener != null) {
                membersListener.onMembersAdded(new ArrayList<>(members));
            }
        });
        root.addView(add);
        ListView listView = new ListView(getContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (!changing || membersListener == null || position >= members.size()) {
                return false;
            }
            membersListener.onMemberRemoved(members.get(position));
            return true;
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showMembers(new ArrayList<>(members), members.size());
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public void showMembers(List<BoardUser> members, int totalSize) {
        this.members.clear();
        this.members.addAll(members);
        if (adapter != null) {
            adapter.clear();
            for (BoardUser member : members) {
                adapter.add(member.getName());
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showSelectedContacts(List<? extends UserBase> contacts) {
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void showRetryDialog(int errorCode, DialogInterface.OnClickListener retryListener) {
        new ColoredAlertDialogBuilder(requireContext())
                .setTitle(R.string.Something_went_wrong)
                .setPositiveButton(R.string.Retry, retryListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
