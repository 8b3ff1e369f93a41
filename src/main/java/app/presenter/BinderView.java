/*
 * Marker view contract for binder screens, adding nothing to BaseView.
 */
package app.presenter;

import com.belrazo.binder.ui.base.BaseView;

public interface BinderView extends BaseView {

}
