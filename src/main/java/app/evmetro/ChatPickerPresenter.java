/*
 * Presenter contract for ChatPickerView that adds a call to report an error.
 */
package app.evmetro;

import com.belrazo.binder.ui.base.Presenter;

public interface ChatPickerPresenter extends Presenter<ChatPickerView, Void> {

    void showError(int errorCode, String title, String message);

}
