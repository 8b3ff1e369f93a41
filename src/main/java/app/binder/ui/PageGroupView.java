/*
 * View that receives the list of binder pages to show.
 */
package app.binder.ui;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface PageGroupView extends BaseView {
    void setListItems(List<BinderPage> list);
}
