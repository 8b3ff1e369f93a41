/*
 * Declares the binder operations the app calls: creating, copying, leaving, deleting, renaming,
 * archiving, inviting into, updating and loading binders, plus listener registration. Every method
 * returns void. Where a Callback is passed, the result or error goes to it instead of being
 * returned: the new or refreshed UserBinder, a collection of binders, or Void for plain success.
 * Listeners added through addListener receive change batches through MeetListener.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * There are two ways to create a binder. createBinderWithOptions takes a binder id and a free-form
 * map of meta options. createBinder starts from a UserBinder and adds organization, group,
 * template, private chat and member notification settings.
 */
public interface BinderApi {
  /**
   * Create a new binder with the given options.
   */
  void createBinderWithOptions(
          String binderId,
          long startTime,
          long endTime,
          String topic,
          String location,
          String objectId,
          boolean isOneOnOne,
          String timezone,
          long taskId,
          boolean withVideo,
          boolean secret,
          boolean enableBot,
          Map<String, String> binderMetaOptions,
          final app.callback.Callback<UserBinder> callback);

  /**
   * Create a new binder.
   */
  void createBinder(
          final UserBinder binder,
          String topic,
          String location,
          long startTime,
          long endTime,
          String orgId,
          String groupId,
          boolean useTemplate,
          String templateId,
          String objectId,
          boolean secret,
          boolean adhoc,
          boolean withVideo,
          boolean enableBot,
          Long taskId,
          boolean attachEnableBot,
          boolean isOneOnOne,
          boolean enablePrivateChat,
          boolean notifyMembers,
          final app.callback.Callback<UserBinder> callback);

  /**
   * Copy a binder.
   */
  void copyBinder(
          UserBinder mObjectId,
          String topic,
          long startTime,
          long endTime,
          String location,
          String objectId,
          boolean useTemplate,
          String orgId,
          String groupId,
          Long taskId,
          boolean copyAssignee,
          boolean copyMember,
          boolean copyTodo,
          final app.callback.Callback<UserBinder> callback);

  /**
   * Leave a binder.
   */
  void leaveBinder(final UserBinder mObjectId, final app.callback.Callback<Void> callback);

  /**
   * Delete a binder.
   */
  void deleteBinder(final UserBinder mObjectId, final app.callback.Callback<Void> callback);

  /**
   * Takes no name argument; apart from the callback, the UserBinder is its only input.
   */
  void renameBinder(final UserBinder mObjectId, final app.callback.Callback<Void> callback);

  /**
   * Archive a binder.
   */
  void archiveBinder(final UserBinder binder, final app.callback.Callback<Void> callback);

  /**
   * Invite members to a binder.
   */
  void inviteMembers(
          final UserBinder binder,
          String converId,
          final InviteesVO inviteesVO,
          boolean sendEmail,
          boolean b,
          String emailExtra,
          final app.callback.Callback<Void> callback);

  /**
   * A shorter form of inviteMembers that takes the binder, a binder id and the invitees. It has
   * none of the email sending, email extra or unnamed boolean options.
   */
  void inviteMembersQuick(
          UserBinder binder,
          String binderId,
          final InviteesVO invitees,
          final app.callback.Callback<Void> callback);

  /**
   * Update the status of the given binder.
   */
  void setBinderStatus(
      @NonNull String binderId, int binderStatus, @Nullable app.callback.Callback<Void> callback);

  /**
   * Update binder expiration
   */
  void setBinderExpiration(
      @NonNull final UserBinder binder, long expiration,
      @Nullable final app.callback.Callback<Void> callback);

  /**
   * Refresh binder
   */
  void refreshBinder(UserBinder binder,
                     final app.callback.Callback<UserBinder> callback);

  /**
   * Load user binders.
   */
  void loadBinders(app.callback.Callback<Collection<UserBinder>> callback);

  /**
   * Load specified group's binders.
   */
  void loadBindersByGroup(
      final @NonNull String mOrgId, final @Nullable app.callback.Callback<Collection<UserBinder>> callback);

  /**
   * Load specified range's binders.
   */
  void loadBindersInRange(long fromDate,
                          long toDate,
                          app.callback.Callback<Collection<UserBinder>> callback);

  /**
   * Takes no arguments and no callback, so it gives the caller no completion signal.
   */
  void resetBinders();

  /**
   * Also takes no callback, so the caller is not told when it finishes.
   */
  void cleanup();

  void updateBinderSettings(@NonNull UserBinder binder,
                            final @Nullable Callback<Void> callback);

  /**
   * Registered with addListener. It receives whole lists of binders that were created, updated or
   * deleted, not single binders.
   */
  interface MeetListener {

    void onMeetsDeleted(List<UserBinder> binders);

    void onMeetsUpdated(List<UserBinder> binders);

    void onMeetsCreated(List<UserBinder> binders);
  }

  /**
   * This is the only way to register for the MeetListener batches; it has no callback of its own.
   */
  void addListener(MeetListener listener);

}
