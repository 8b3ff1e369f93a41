package app.globalsearch;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

import app.event.EventDispatcher;
import app.event.EventHandler;
import app.payload.ItemPayload;

/**
 * Relays contact-picker selections from the event bus to the filter view while a view is attached.
 */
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
        // Registration is tied to the view's lifetime; detachView must run to unregister this
        // presenter.
        EventDispatcher.getInstance().register(this);
    }

    @Override
    public void detachView() {
        contactsView = null;
        EventDispatcher.getInstance().unregister(this);
    }

    @EventHandler
    public void onSubscribeEvent(ItemPayload itemPayload) {
        switch (itemPayload.getType()) {
            case 207:
            // Both payload types carry the selected List<ContactInfo> in the tag.
            case 208: {
                final List<ContactInfo> selectedUsers = (List<ContactInfo>) itemPayload.getTag();
                // Guards against a payload handled while no view is attached.
                if (contactsView != null) {
                    contactsView.setSelectedContacts(selectedUsers);
                }
                break;
            }
        }
    }

}
