/*
 * Callbacks the presenter uses to fill the page grid and to report a finished save.
 */
package app.rearrange;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface RearrangeView extends BaseView {
    void setListItems(List<BinderPage> items);
    void onSaveCompleted();
}
