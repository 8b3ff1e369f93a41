/*
 * A presenter for ActionItemView that takes no data. It receives the action items to show and
 * handles a tap on a binder together with its participant.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

import app.binder.model.UserRelation;

public interface ActionItemPresenter extends Presenter<ActionItemView, Void> {
    void setActionItems(List<ActionItem> actionItems);

    void onBinderTapped(UserBinder binder, UserRelation participant);
}
