/*
 * View contract for one user binder: loading indicators, the binder itself, errors and an empty
 * state.
 */
package app.login2;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

interface BinderView extends BaseView {

    void showLoading();

    void showBinder(UserBinder binder);

    void showError(int errorCode, String errorMsg);

    void showEmptyView();

    void hideLoading();
}
