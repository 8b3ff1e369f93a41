/*
 * View contract built on PresenceView, with methods for refreshing statuses, showing a user,
 * closing and setting a count.
 */
package app.evmetro;

import com.belrazo.binder.model.entity.UserBase;

import app.core.PresenceView;

public interface ChatDetailsView extends PresenceView {

    void refreshStatuses();

    void showUser(UserBase user);

    void close();

    void setCount(int count);
}
