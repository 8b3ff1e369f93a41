/*
 * Presenter contract pairing the step-group screen with TransactionStepsView; its second type
 * argument is Void.
 */
package app.binder.process;

import com.belrazo.binder.ui.base.Presenter;

public interface TransactionStepsPresenter extends Presenter<TransactionStepsView, Void> {
}
