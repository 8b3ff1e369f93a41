/*
 * Hosts a ContactSelectFragment as a child inside a dialog fragment and acts as a relay between
 * that child and a host-supplied ContactSelectionListener. Search text and progress requests go
 * down to the child. Contact and select-all events come up from the child through
 * ContactSelectCallbacks.Listener and are passed on to the host. The fragment also shows or hides
 * a create-project row. The child exists only after setupContent has run; until then, calls to
 * setSearchText and setProgressVisible do nothing.
 */
package app.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.base.BaseDialogFragment;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import contacts.invite.ContactSelectCallbacks;
import contacts.invite.ContactSelectFragment;

public class NewConversationFragment extends BaseDialogFragment implements ContactSelectCallbacks.Listener, View.OnClickListener, ContactSearchPanel {
    public static final String TAG = NewConversationFragment.class.getName();
    private AppCompatTextView createProjectView;
    private LinearLayout createProjectLayout;
    private Fragment childFragment;
    private ContactSelectCallbacks contactList;
    private ContactSearchPanel.ContactSelectionListener listener;
    /**
     * Remembers the value from setCreateProjectEnabled, so a later select-all change cannot show
     * the row while the option is turned off.
     */
    private boolean createProjectVisible = true;

    /**
     * The action view is collapsed before the null check, so it collapses even when the contact is
     * invalid.
     */
    @Override
    public void onContactAdded(ContactInfo contactInfo) {
        if (listener != null) {
            listener.collapseActionView();
        }
        if (contactInfo == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }
        if (listener != null) {
            listener.onContactSelected(contactInfo);
        }
    }

    @Override
    public void onSelectAllChanged(boolean isChecked) {
        if (createProjectLayout != null) {
            // The row is hidden if select-all is checked or the option is disabled. For example,
            // unchecked and enabled gives VISIBLE, while checked and enabled gives GONE.
            createProjectLayout.setVisibility(isChecked || !createProjectVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setSearchText(String text) {
        // childFragment is null until setupContent runs, so earlier calls are dropped.
        if (childFragment != null) {
            ((ContactSelectFragment) childFragment).setSearchText(text);
        }
    }

    @Override
    public void setCreateProjectEnabled(boolean enable) {
        createProjectVisible = enable;
        // createProjectLayout is null before onViewCreated; in that case only the flag is stored.
        if (createProjectLayout != null) {
            createProjectLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (childFragment != null) {
            ((ContactSelectFragment) childFragment).setProgressVisible(visible);
        }
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setContentView(R.layout.fragment_new_conversation);
        int layoutId = R.id.layout_fragment;
        // After the fragment is recreated, the child manager may already hold the child in the
        // container, so it is reused instead of adding a second one.
        if ((childFragment = getChildFragmentManager().findFragmentById(layoutId)) == null) {
            childFragment = ContactSelectFragment.newInstance(0, 3, true);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(layoutId, childFragment);
            transaction.commit();
        }
        // The listener is set on every setup because a restored child fragment does not carry the
        // reference back to this instance.
        contactList = (ContactSelectCallbacks) childFragment;
        contactList.setListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the create-project text are forwarded, and only when a host listener is
        // set.
        if (v.getId() == R.id.tv_create_project && listener != null) {
            listener.onCreateProjectClick(v);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createProjectLayout = view.findViewById(R.id.create_project_layout);
        createProjectView = view.findViewById(R.id.tv_create_project);
        createProjectView.setOnClickListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setListener(ContactSearchPanel.ContactSelectionListener listener) {
        this.listener = listener;
    }
}
