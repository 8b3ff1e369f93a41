/*
 * View contract adding onClose, which the presenter calls when pending work finishes.
 */
package todo2;

import com.belrazo.binder.ui.base.BaseView;

public interface AddTodoView extends BaseView {
    void onClose();
}
