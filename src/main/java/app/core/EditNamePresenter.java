/*
 * Presenter contract for editing a user's name; saveName submits first and last name.
 */
package app.core;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.Presenter;

public interface EditNamePresenter extends Presenter<EditNameView, UserBase> {

    void saveName(String fn, String ln);

}
