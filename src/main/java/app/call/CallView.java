/*
 * View contract the call presenter drives: close the screen, or react to each call state change.
 */
package app.call;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.sdk2.meet.model.CallState;

/**
 * Callback interface for incoming call
 */
public interface CallView extends BaseView {

	public void dismiss();

	public void onCallStateChanged(CallState status);

}
