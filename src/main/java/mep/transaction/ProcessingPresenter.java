/*
 * Presenter contract for a processing-progress screen: refresh the counts and retry pending work.
 */
package mep.transaction;

import com.belrazo.binder.ui.base.Presenter;

public interface ProcessingPresenter extends Presenter<ProcessingView, Void> {

    void refreshProgress();

    void retryProcessing();
}
