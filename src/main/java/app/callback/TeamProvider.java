/*
 * Contract for a team source: subscribe to or fetch teams through callbacks, look up a member by
 * id or phone, and hear team additions, updates and deletions through TeamListener.
 */
package app.callback;

import app.binder.model.TeamGroup;
import com.belrazo.binder.model.entity.UserBase;

import java.util.Collection;

public interface TeamProvider {
    void subscribeTeams(Callback<Collection<TeamGroup>> callback);

    void cleanup();

    void fetchTeams(Callback<Collection<TeamGroup>> callback);

    UserBase findMemberById(String number);

    UserBase findMemberByPhone(String phone);

    void setListener(TeamListener listener);

    interface TeamListener {
        void onTeamsDeleted(Collection<TeamGroup> ids);

        void onTeamsAdded(Collection<TeamGroup> ids);

        void onTeamsUpdated(Collection<TeamGroup> ids);
    }
}
