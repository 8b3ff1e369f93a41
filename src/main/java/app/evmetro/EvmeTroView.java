/*
 * View contract with one callback that receives a list of binders.
 */
package app.evmetro;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface EvmeTroView extends BaseView {

    void showConversations(List<UserBinder> binderList);

}
