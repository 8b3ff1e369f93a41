/*
 * View callbacks for group chat creation, receiving either the resulting binder or an error code
 * and message.
 */
package app.landing;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

public interface CreateChatView extends BaseView {

    void onChatCreated(UserBinder newBinder);

    void onChatCreateFailed(int errCode, String errorMsg);
}
