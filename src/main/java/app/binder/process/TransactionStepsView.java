package app.binder.process;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.base.BaseView;

import java.util.Collection;

public interface TransactionStepsView extends BaseView {

    void showDeclined(boolean yours);

    void showCanceled(boolean yours);

    void showSteps(Collection<BinderTransaction.Step> steps);

    void showProgressComplete(int required, boolean yours);

    void close();

    void showInProgress(int approve, int required);

    void showPending(int required, boolean yours);

    /**
     * stepNumber starts at 1. TransactionStepsPresenterImpl always sends required no larger than
     * total.
     */
    void showStepInfo(int stepNumber, String stepTitle, int required, int total);
}
