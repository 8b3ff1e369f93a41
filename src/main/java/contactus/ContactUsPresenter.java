/*
 * Presenter contract for submitting a contact message to an organization.
 */
package contactus;

import com.belrazo.binder.ui.base.Presenter;

public interface ContactUsPresenter extends Presenter<ContactUsView, Void> {

    void sendContactUs(String orgUrl, String email, String name, String message);
}
