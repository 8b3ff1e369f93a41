/*
 * Presenter contract for the contact filter screen, taking no setup data.
 */
package app.globalsearch;

import com.belrazo.binder.ui.base.Presenter;

public interface ContactFilterPresenter extends Presenter<ContactFilterView, Void> {
}
