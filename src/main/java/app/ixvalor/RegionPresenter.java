/*
 * Region picker presenter contract; it takes no data.
 */
package app.ixvalor;

import com.belrazo.binder.ui.base.Presenter;

public interface RegionPresenter extends Presenter<RegionView, Void> {
}
