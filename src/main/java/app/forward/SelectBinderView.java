/*
 * Callbacks the presenter drives: it delivers the binder list to display and reports how creating
 * a binder ended.
 */
package app.forward;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.Collection;

public interface SelectBinderView extends BaseView {
    void showBinders(Collection<UserBinder> binders);

    void onBinderCreated(UserBinder binder);

    void onCreateBinderError(int errorCode, String errorMsg);
}
