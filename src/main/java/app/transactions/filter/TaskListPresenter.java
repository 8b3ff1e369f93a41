/*
 * Presenter contract tied to TaskListView, with Boolean as its second type argument.
 */
package app.transactions.filter;

import com.belrazo.binder.ui.base.Presenter;

public interface TaskListPresenter extends Presenter<TaskListView, Boolean> {

}
