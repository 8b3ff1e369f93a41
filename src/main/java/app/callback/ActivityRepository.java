/*
 * Declares an asynchronous store of activity feeds whose results come back through Callback. It
 * includes a nested listener that receives batches of created, updated and deleted feeds for the
 * entity it was registered on. fetchActivities returns feeds grouped in a map keyed by a long, for
 * a start and end time.
 */
package app.callback;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.HashMap;
import java.util.List;

public interface ActivityRepository {
    void cleanup();

    <T extends EntityBase> void registerListener(T entity,
                                                 ActivityListener listener);

    void retrieveFlows(Callback<List<BinderFeed>> callback, boolean enable);

    void removeActivity(String activityId, Callback<Void> callback);

    void deleteActivity(long date, Callback<Void> callback);

    void fetchActivities(Callback<HashMap<Long, List<BinderFeed>>> callback, long startTime, long endTime);

    interface ActivityListener {
        void onActivitiesCreated(List<BinderFeed> feeds);

        void onActivitiesUpdated(List<BinderFeed> feeds);

        void onActivitiesDeleted(List<BinderFeed> feeds);
    }
}
