/*
 * Keeps the contact filter view's selected contacts in step with app-wide events. attachView
 * stores the view and registers for EventBus delivery, and detachView clears the view and
 * unregisters. Each ItemPayload of type 207 or 208 then pushes its contact list into the view.
 */
package app.globalsearch;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.payload.ItemPayload;

public class ContactFilterPresenterImpl implements ContactFilterPresenter {
    private ContactFilterView contactsView;

    @Override
    public void setData(Void data) {

    }

    @Override
    public void cleanup() {

    }

    @Override
    public void attachView(ContactFilterView view) {
        contactsView = view;
        // Registration comes after the view is stored, so the first event delivered already finds
        // it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void detachView() {
        contactsView = null;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload itemPayload) {
        switch (itemPayload.getType()) {
            case 207:
            case 208: {
                final List<ContactInfo> selectedUsers = (List<ContactInfo>) itemPayload.getTag();
                // The view is null after detachView, so a late event is dropped instead of
                // reaching a detached view.
                if (contactsView != null) {
                    contactsView.setSelectedContacts(selectedUsers);
                }
                break;
            }
        }
    }

}
