/*
 * Callbacks the chat presenter uses to display a resolved user transaction or a summary feed item.
 */
package app.binder.process;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.FeedItem;

public interface TransactionChatView extends BaseView {
    void showUserTransaction(UserBinderTransaction userTransaction);

    void showSummary(FeedItem summaryFeedItem);
}
