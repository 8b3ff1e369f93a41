/*
 * Hosts a contact picker as a child fragment and mirrors its selection into an add-member chip
 * layout. On view creation it either reuses a picker already held by the child fragment manager or
 * builds one seeded with the current user. It then registers itself as the picker's listener and
 * wires the layout to the same picker, so both work from one selection source. Contacts chosen in
 * the picker arrive through onContactAdded and are forwarded to the layout, and the layout is
 * released in onDestroy.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ProfileInteractorImpl;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import contacts.invite.ContactSelectCallbacks;
import contacts.invite.ContactSelectFragment;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class AddMemberFragment extends BaseFragment implements ContactSelectCallbacks.Listener {
    public static final String FRAGMENT_CLASS_NAME = AddMemberFragment.class.getName();

    private MXAddMemberLayout addMemberLayout;
    private ContactSelectCallbacks contactListController;
    private Dismissible listener;
    private Fragment contactPickerFragment;

    @Override
    public void onSelectAllChanged(boolean isChecked) {

    }

    /**
     * A selected contact first collapses the search view. A null contact is logged and ignored, so
     * handleContactClick only ever receives non-null input.
     */
    @Override
    public void onContactAdded(ContactInfo contactInfo) {
        if (listener != null && contactInfo != null && contactInfo.isSelected()) {
            //hide search view after contact selected
            listener.collapseActionView();
        }
        if(contactInfo == null) {
            Log.w(FRAGMENT_CLASS_NAME,"onContactItemClick: invalid contact!");
            return;
        }
        addMemberLayout.handleContactClick(contactInfo);
    }

    @Override
    public void onDestroy() {
        // Guards against onDestroy running before onViewCreated has set the layout.
        if (addMemberLayout != null) {
            addMemberLayout.release();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_group_conversation, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // create the contact picker with the current user as initial member
        contactPickerFragment = getChildFragmentManager().findFragmentById(R.id.layout_fragment);
        if(contactPickerFragment == null) {
            Bundle arguments = new Bundle();
            CurrentUser binderInfo = ProfileInteractorImpl.getInstance().getBinderInfo();
            ArrayList<Parcelable> contacts = new ArrayList<>();
            UserObjectVO userVO = UserObjectVO.from(binderInfo);
            contacts.add(Parcels.wrap(userVO));
            // The list holds a single wrapped entry for the current user, which the picker
            // receives as its initial members.
            arguments.putParcelableArrayList("initial_members", new ArrayList<>(contacts));
            contactPickerFragment = ContactSelectFragment.newInstanceWithBundle(arguments, 1, 7);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment, contactPickerFragment);
            fragmentTransaction.commit();
        }
        // The picker must implement ContactSelectCallbacks. The listener is set on every view
        // creation so that a restored picker reports to this instance.
        contactListController = (ContactSelectCallbacks)this.contactPickerFragment;
        contactListController.setListener(this);
        addMemberLayout = (MXAddMemberLayout) view.findViewById(R.id.rv_added_members);
        addMemberLayout.setOnContactsListener(new MXAddMemberLayout.OnContactsListener() {
            @Override
            public void onContactsChanged() {
                if (listener != null) {
                    listener.dismiss();
                }
            }
        });
        addMemberLayout.setContactListController(contactListController);
        // Replays the picker's existing selection into the layout, so after recreation the chips
        // match what is already selected. An empty or null list leaves the layout untouched.
        if(contactListController != null) {
            List<ContactInfo> selectedContactInfos = contactListController.getSelectedContacts();
            if(selectedContactInfos != null && !selectedContactInfos.isEmpty()) {
                for (ContactInfo contactInfo : selectedContactInfos) {
                    addMemberLayout.handleContactClick(contactInfo);
                }
            }
        }
    }

}
