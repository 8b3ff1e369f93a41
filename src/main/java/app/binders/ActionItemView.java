/*
 * A view contract for action items: show a list or the empty state, toggle a loading indicator,
 * and open a transaction's detail.
 */
package app.binders;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

import app.binder.model.BoardUser;

public interface ActionItemView extends BaseView {
    void showEmptyState();

    void showActionItems(List<ActionItem> actionItems);

    void showLoading();

    void hideLoading();

    void showTransactionDetail(BoardUser transaction);
}
