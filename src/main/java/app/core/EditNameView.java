/*
 * View contract that is told whether a name save succeeded or failed.
 */
package app.core;

import com.belrazo.binder.ui.base.BaseView;

public interface EditNameView extends BaseView {

    void onSaveResult(boolean success);

}
