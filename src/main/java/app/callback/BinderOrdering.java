/*
 * Builds the to-do list for a team sync. It asks the binder interactor for binders with state flag
 * true and orders them by most recent activity. It then collects each binder's uncompleted to-dos
 * from getAssignToMeTodos, newest first within each binder. The result is one flat list handed to
 * the caller's callback, and errors are forwarded unchanged. stopSync swaps the interactor for a
 * new instance that later fetches use.
 */
package app.callback;

import com.belrazo.binder.model.entity.TaskEntity;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BinderOrdering implements TeamSyncListener {
  private UserBinderInteractor binderService = new UserBinderInteractorImpl();
  /**
   * Sorts in descending order of getSortTimestamp, so the most recently active binder comes first:
   * timestamps 900 and 400 give 900 then 400. Equal times return 0, and Collections.sort is
   * stable, so ties keep the interactor's order.
   */
  private Comparator<UserBinder> binderUpdateComparator = (lhs, rhs) -> {
    long topTime = getSortTimestamp(lhs);
    long downTime = getSortTimestamp(rhs);
    if (topTime == downTime) {
      return 0;
    }
    return topTime > downTime ? -1 : 1;
  };

  private long getSortTimestamp(UserBinder binder) {
    long lastFeedTimestamp = binder.getLastFeedTimestamp();
    // A feed timestamp of zero or below means no feed yet, so the member info's updated time is
    // used instead when member info is present.
    BinderObject memberInfo = binder.getMemberInfo();
    return lastFeedTimestamp <= 0 && memberInfo != null
        ? memberInfo.getUpdatedTime() : lastFeedTimestamp;
  }

  /**
   * Uses the same descending rule on creation time, so a to-do created at 2000 goes before one
   * created at 1500.
   */
  private Comparator<TaskEntity> taskCreatedComparator = (lhs, rhs) -> {
    long lhc = lhs.getCreatedTime();
    long rhc = rhs.getCreatedTime();
    if (lhc == rhc) {
      return 0;
    }
    return lhc > rhc ? -1 : 1;
  };

  @Override
  public void fetchTeams(Callback<List<TaskEntity>> callback) {
    binderService.fetchUserBindersByState(true,
        new app.callback.Callback<Collection<UserBinder>>() {
          @Override
          public void onCompleted(Collection<UserBinder> response) {
            List<TaskEntity> result = new ArrayList<>();
            if (response != null) {
              // Copied into an ArrayList because the response is only a Collection and
              // Collections.sort needs a List. The copy also leaves the interactor's collection
              // untouched.
              List<UserBinder> binderList = new ArrayList<>(response);
              Collections.sort(binderList, binderUpdateComparator);
              for (UserBinder ub : binderList) {
                // Null entries and binders with status 10 are skipped here, and binders without
                // member info are skipped just below.
                if (ub != null && ub.getStatus() != 10) {
                  BinderObject binder = ub.getMemberInfo();
                  if (binder != null) {
                    List<TaskEntity> todos = new ArrayList<>();
                    List<TaskEntity> entities = binder.getAssignToMeTodos();
                    if (entities != null && !entities.isEmpty()) {
                      for (TaskEntity entity : entities) {
                        if (!entity.isCompleted()) {
                          todos.add(entity);
                        }
                      }
                      // Sorting happens per binder before appending, so binder order wins over
                      // creation time: a new to-do in an older binder still comes after every
                      // to-do of a newer binder.
                      Collections.sort(todos, taskCreatedComparator);
                    }
                    if (!todos.isEmpty()) {
                      result.addAll(todos);
                    }
                  }
                }
              }
            }
            // A null response still yields an empty list here, not an error.
            if (callback != null) {
              callback.onCompleted(result);
            }
          }

          @Override
          public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
              callback.onError(errorCode, errorMsg);
            }
          }
        });
  }

  @Override
  public void stopSync() {
    binderService = new UserBinderInteractorImpl();
  }
}
