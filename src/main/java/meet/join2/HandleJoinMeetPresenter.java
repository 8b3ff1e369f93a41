/*
 * Contract for the join-meet presenter, bound to its view with a String as data: load a meet by
 * id, or fetch a server's group.
 */
package meet.join2;

import com.belrazo.binder.ui.base.Presenter;

public interface HandleJoinMeetPresenter extends Presenter<HandleJoinMeetView, String> {
    void loadByMeetId(String id);
    void fetchGroupObject(String server);
}
