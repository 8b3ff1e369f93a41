/*
 * Callbacks the presenter uses to redraw the signee list or report deletion.
 */
package app.signature.decline;

import com.belrazo.binder.ui.base.BaseView;

public interface SignStatusView extends BaseView {

    void refreshSignees();

	void showFileDeleted();
}
