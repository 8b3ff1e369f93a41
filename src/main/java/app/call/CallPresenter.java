/*
 * Presenter contract for the ringing-call screen; it adds call rejection to the base presenter.
 */
package app.call;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.sdk2.meet.model.Call;

/**
 * Presenter for {@link CallView}
 */
public interface CallPresenter extends Presenter<CallView, Call> {
	public void rejectCall();
}
