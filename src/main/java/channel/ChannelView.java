/*
 * Callbacks ChannelPresenter uses to show welcome text, errors, member lookups, data changes and
 * opened channels.
 */
package channel;

import app.binder.model.GroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

public interface ChannelView extends BaseView {
    void showWelcomeMessage(String msg);
    void onDataChanged();
    void showError(int errorCode,String msg);
    void showMemberCheckResult(GroupMember bizMember);
    void openChannel(UserBinder binder);
}
