/*
 * Mirrors server change records for the "action_items" property into the inherited items
 * collection. Each record's "id" plus the inherited binderId becomes an entry. convertItems serves
 * a full list, while splitChanges applies incremental ADD, UPDATE and DELETE records and sorts the
 * results into added, updated and deleted.
 */
package app.board;

import androidx.annotation.NonNull;

import api.ResponseData;
import com.belrazo.binder.model.entity.UserBinder;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ActionItemSync extends ListSubscription<UserBinder> {
    @Override
    protected Collection<UserBinder> convertItems(@NonNull final Collection<ResponseData> res) {
        final Collection<UserBinder> items = new ArrayList<>();
        for (ResponseData r : res) {
            final String id = r.getString("id");
            items.add(new UserBinder(binderId, id));
        }
        return items;
    }

    @Override
    protected void splitChanges(@NonNull final Collection<ResponseData> res,
                                @NonNull final Collection<UserBinder> added,
                                @NonNull final Collection<UserBinder> updated,
                                @NonNull final Collection<UserBinder> deleted) {

        for (ResponseData r : res) {
            final String id = r.getString("id");
            final UserBinder item = new UserBinder(binderId, id);
            final String oper = r.getString("operation");
            // An id already held is reported as updated without being stored again; a new id is
            // stored and reported as added.
            if ("ADD".equals(oper) || "UPDATE".equals(oper)) {
                if (items.contains(item)) {
                    updated.add(item);
                } else {
                    items.add(item);
                    added.add(item);
                }
            } else if ("DELETE".equals(oper)) {
                // Every equal stored entry is removed, and a DELETE for an unknown id changes
                // nothing.
                final Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    final UserBinder todo = it.next();
                    if (item.equals(todo)) {
                        it.remove();
                        deleted.add(todo);
                    }
                }
            }
        }
    }

    /**
     * Package-private, so only code in this package creates it.
     */
    ActionItemSync(@NonNull final BinderSdk client) {
        super(client, client.getServerUrl(), "action_items");
    }
}
