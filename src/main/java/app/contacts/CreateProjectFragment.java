/*
 * Builds the member list for a new project, always starting with the current user, and shows it
 * through a ContactListAdapter that shares the same list. Member changes arrive two ways: removals
 * come back from the adapter through onContactRemoved, and additions come from InviteActivity
 * through an activity-result launcher into onContactsPicked. Each change is mirrored into an
 * activity-scoped MembersCountViewModel and followed by a fresh user count, which decides whether
 * the picker may open.
 */
package app.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.TeamGroup;
import app.callback.ProfileInteractorImpl;
import app.deeplink.MembersCountViewModel;
import app.util.AppViewModelFactory;
import app.util.UserCapUtil;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseDialogFragment;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import core.AppContext;

public class CreateProjectFragment extends BaseDialogFragment implements ContactsView, ContactListAdapter.ContactListener {
    public static final String FRAGMENT_CLASS_NAME = CreateProjectFragment.class.getName();

    private List<ContactInfo> contacts;
    private RecyclerView recyclerView;
    private ContactListAdapter contactAdapter;
    private VisibilityListener callback;

    private MembersCountViewModel viewModel;

    private ActivityResultLauncher<Intent> contactPickerLauncher;

    public CreateProjectFragment() {
        // Registering in the constructor meets the activity-result rule that launchers be
        // registered before the fragment is created.
        contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactsPicked);
    }

    /**
     * Only an OK result that carries data and a contacts extra changes anything. New contacts go
     * to the adapter, which sorts them in, and to the view model, before the count is fetched
     * again.
     */
    private void onContactsPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            ArrayList<ContactInfo> newContacts = data.getParcelableArrayListExtra("contacts");
            if (newContacts != null) {
                contactAdapter.addContacts(newContacts);
                viewModel.addMembers(newContacts);
                viewModel.fetchAllUsers2(null);
            }
        }
    }

    public static Fragment newInstance(List<ContactInfo> contacts) {
        Fragment fragment = new CreateProjectFragment();
        Bundle args = new Bundle();
        // The cast requires the caller's list to be an ArrayList.
        args.putParcelableArrayList("arg_list", (ArrayList<? extends Parcelable>) contacts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onContactRemoved(ContactInfo contactInfo) {
        // contacts removed
        viewModel.removeMember(contactInfo);
        viewModel.fetchAllUsers2(null);
    }

    @Override
    public void onAddMembersClicked(List<ContactInfo> contacts) {
        // If the cap check for the current total returns true, the picker is not opened.
        int totalUsers = viewModel.getTotalUsers();
        if (UserCapUtil.showBoardUsersLimit(getContext(), totalUsers)) {
            return;
        }
        Intent intent = InviteActivity.createTypedIntent(getContext(), contacts, 1);
        // Each contact is wrapped as a user or team value object for the picker's initial members,
        // and entries of any other type are left out.
        ArrayList<Parcelable> list = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            Object item = contact.getItem();
            if (item instanceof UserBase) {
                UserObjectVO userObjectVO = UserObjectVO.from((UserBase) item);
                list.add(Parcels.wrap(userObjectVO));
            } else if (item instanceof TeamGroup) {
                UserTeamVO teamObjectVO = UserTeamVO.from((TeamGroup) item);
                list.add(Parcels.wrap(teamObjectVO));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", list);
        contactPickerLauncher.launch(intent);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_create_project);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // The adapter used here is built in onCreate.
        recyclerView.setAdapter(contactAdapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> argList = getArguments().getParcelableArrayList("arg_list");
            if (argList != null) {
                // Copying the bundle's list keeps the current user, inserted below, out of the
                // arguments.
                this.contacts = new ArrayList<>(argList);
            }
        }
        if (contacts == null) {
            contacts = new ArrayList<>();
        }

        // add current user, always as the first one
        ContactInfo contactInfo = new ContactInfo(ProfileInteractorImpl.getInstance().getBinderInfo());
        // Inserting at index 0 makes the current user the first entry even before the adapter
        // sorts.
        contacts.add(0, contactInfo);

        this.contactAdapter = new ContactListAdapter(getHostActivity(), contacts);
        contactAdapter.setFocusOnTopic(true);
        // The adapter captures the callback at this point, so setSelectionListener must run before
        // onCreate for topic changes to reach it.
        contactAdapter.setCallback(callback);
        contactAdapter.setListener(this);

        // set member list to view model
        viewModel = ViewModelProviders.of(getHostActivity(), AppViewModelFactory.getInstance2(AppContext.getInstance()
                        .getApplication()))
                .get(MembersCountViewModel.class);
        viewModel.setInitialMemberList2(contacts, null);
        viewModel.fetchAllUsers2(null);
    }

    @Override
    public void setSearching(boolean isSearching) {
        // Input on the topic, add-members and remove controls is enabled only while searching is
        // true.
        contactAdapter.setInputEnabled(isSearching);
    }

    @Override
    public List<ContactInfo> getContacts() {
        return contactAdapter.getContacts();
    }

    @Override
    public String getSearchText() {
        // The search text reported here is the adapter's topic.
        return contactAdapter.getTopic();
    }

    @Override
    public void setSelectionListener(VisibilityListener callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
