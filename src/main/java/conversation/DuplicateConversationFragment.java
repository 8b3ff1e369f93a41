package conversation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.BoardUser;
import app.contacts.ContactsView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of the duplicate conversation screen: the new name (the "search text" the activity
 * reads) and the members of the conversation to copy, all picked at first. Every name change is
 * reported through the selection listener.
 */
public class DuplicateConversationFragment extends BaseFragment implements ContactsView, DuplicateConversationView {

    private final MemberListView presenter = new DefaultMemberListPresenter();
    private final List<BoardUser> members = new ArrayList<>();
    private ContactsView.VisibilityListener selectionListener;
    private EditText nameView;
    private ListView listView;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object vo = getArguments() != null ? Parcels.unwrap(getArguments().getParcelable("user_binder")) : null;
        if (vo instanceof UserBinderVO) {
            UserBinder binder = ((UserBinderVO) vo).toUserBinder();
            presenter.bindBinder(binder);
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DimenUtil.dpToPx(getContext(), 16);
        root.setPadding(pad, pad, pad, pad);
        nameView = new EditText(getContext());
        nameView.setId(R.id.et_input);
        nameView.setHint(R.string.Conversation_Name);
        nameView.setSingleLine(true);
        root.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        listView.setAdapter(adapter);
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (selectionListener != null) {
                    selectionListener.onVisibilityChanged(s.length() > 0);
                }
            }
        });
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

    // ---------------------------------------------------------------- ContactsView

    @Override
    public void setSearching(boolean searching) {
        if (nameView != null) {
            nameView.setEnabled(searching);
            listView.setEnabled(searching);
        }
    }

    /**
     * The picked members, as contacts.
     */
    @Override
    public List<ContactInfo> getContacts() {
        List<ContactInfo> contacts = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            if (listView != null && listView.isItemChecked(i)) {
                contacts.add(ContactInfo.fromUserObject(members.get(i)));
            }
        }
        return contacts;
    }

    @Override
    public String getSearchText() {
        return nameView != null ? nameView.getText().toString() : "";
    }

    @Override
    public void setSelectionListener(ContactsView.VisibilityListener listener) {
        this.selectionListener = listener;
    }

    // ---------------------------------------------------------------- DuplicateConversationView

    @Override
    public void showMembers(List<BoardUser> members, int totalSize) {
        this.members.clear();
        this.members.addAll(members);
        adapter.clear();
        for (BoardUser member : members) {
            adapter.add(member.getName());
        }
        adapter.notifyDataSetChanged();
        for (int i = 0; i < members.size(); i++) {
            listView.setItemChecked(i, true);
        }
    }

    @Override
    public void showSelectedContacts(List<? extends UserBase> contacts) {
        if (contacts == null) {
            return;
        }
        for (int i = 0; i < members.size(); i++) {
            listView.setItemChecked(i, contacts.contains(members.get(i)));
        }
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
