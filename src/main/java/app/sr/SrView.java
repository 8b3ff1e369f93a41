/*
 * View contract for receiving a list of UserBinder items together with a count and an offset.
 */
package app.sr;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SrView extends BaseView {
    public void showUserBinders(List<UserBinder> items, int count, int offset);
}
