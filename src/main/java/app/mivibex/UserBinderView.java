/*
 * View contract, built on BaseView, for showing a user binder and a binder's details.
 */
package app.mivibex;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;

import com.belrazo.binder.ui.base.BaseView;

public interface UserBinderView extends BaseView {

    void showUserBinder(UserBinder userBinder);
    void showBinderInfo(Binder2 binder);
}
