/*
 * Receives project binder lists from the presenter: an initial list to show, then batches that
 * were added, removed or updated.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface UserBinderListView extends BaseView {

    void onBindersAdded(List<UserBinder> addedBinders);

    void onBindersRemoved(List<UserBinder> removedBinders);

    void showBinders(List<UserBinder> binders);

    void onBindersUpdated(List<UserBinder> updatedBinders);
}
