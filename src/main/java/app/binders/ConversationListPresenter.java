/*
 * A presenter for ConversationListView that takes no data and adds no methods.
 */
package app.binders;

import com.belrazo.binder.ui.base.Presenter;

public interface ConversationListPresenter extends Presenter<ConversationListView, Void> {
}
