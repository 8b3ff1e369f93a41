/*
 * View side of the contact filter, receiving the chosen contacts to display.
 */
package app.globalsearch;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface ContactFilterView extends BaseView {

    void setSelectedContacts(List<ContactInfo> selectedContacts);
}
