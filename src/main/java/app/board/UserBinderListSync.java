/*
 * Keeps the UserBinder entries of the current account in step with change events from the
 * "sr_boards" subscription, building each entry from the event's "id" and the inherited binderId.
 * convertItems turns a batch of events into entries. splitChanges applies ADD, UPDATE and DELETE
 * operations to the inherited items and sorts each entry into added, updated or removed.
 */
package app.board;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import api.ResponseData;
import meeting.sdk.BinderSdk;

public class UserBinderListSync extends ListSubscription<UserBinder> {

    @Override
    protected Collection<UserBinder> convertItems(@NonNull Collection<ResponseData> events) {
        Collection<UserBinder> users = new ArrayList<>();
        for (ResponseData json : events) {
            String userId = json.getString("id");
            users.add(new UserBinder(binderId, userId));
        }
        return users;
    }

    @Override
    protected void splitChanges(@NonNull Collection<ResponseData> jsons,
                                @NonNull Collection<UserBinder> added,
                                @NonNull Collection<UserBinder> updated,
                                @NonNull Collection<UserBinder> removed) {

        for (ResponseData json : jsons) {
            String userId = json.getString("id");
            UserBinder u = new UserBinder(binderId, userId);
            String act = json.getString("operation");
            if ("ADD".equals(act) || "UPDATE".equals(act)) {
                // ADD and UPDATE are handled alike: an entry already in items, by UserBinder
                // equality, is reported as updated and the stored element is kept; otherwise it is
                // inserted and reported as added.
                if (items.contains(u)) {
                    updated.add(u);
                } else {
                    items.add(u);
                    added.add(u);
                }
            } else if ("DELETE".equals(act)) {
                // Every equal element is removed and reported, so duplicates all go; an id not in
                // items removes nothing. Other operation values are ignored.
                Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    UserBinder ub = it.next();
                    if (!u.equals(ub)) {
                        continue;
                    }
                    it.remove();
                    removed.add(ub);
                }
            }
        }
    }

    public UserBinderListSync(@NonNull BinderSdk service) {
        super(service, service.getServerUrl(), "sr_boards");
    }
}
