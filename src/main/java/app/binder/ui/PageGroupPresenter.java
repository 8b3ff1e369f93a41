/*
 * Presenter contract for the page group view, with a BinderFile as data.
 */
package app.binder.ui;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.Presenter;

public interface PageGroupPresenter extends Presenter<PageGroupView, BinderFile> {

}
