/*
 * View contract for binder selection: its presenter hands it a collection of user binders to
 * display.
 */
package app.binder.select;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.Collection;

public interface BinderSelectView extends BaseView {
    void showBinders(Collection<UserBinder> binders);
}
