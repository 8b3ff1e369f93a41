/*
 * Declares the operations on user binders: looking them up by name, id, email or phone, creating
 * regular, temporary or invitee-based ones, changing a member's permission, mute, admin, block and
 * expiration state, inviting and removing, and deleting them. Most results reach a Callback
 * argument. Additions, updates and removals as they happen go to a UserBinderListener registered
 * with addListener.
 */
package app.callback;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

public interface UserBinderInteractor {
    interface UserBinderCallback {

    }

    interface UserBinderListener {
        void onUserBindersAdded(List<UserBinder> binders);
        void onUserBindersUpdated(List<UserBinder> binders);
        void onUserBindersRemoved(List<UserBinder> binders);
    }

    void addListener(UserBinderListener listener);

    void fetchUserBinderByName(@NonNull String name, Callback<UserBinder> callback);

    void createUserBinder(@NonNull String email, String firstName, String lastName, boolean isPrivate, Callback<UserBinder> callback);

    void createFromInvitees(InviteesVO inviteesVO, boolean isPrivate, Callback<UserBinder> callback);

    /**
     * Besides an email and a name, a temporary binder takes an expiration as a long, the same type
     * that setExpiration accepts, plus private and admin flags.
     */
    void createTemporaryUserBinder(String email, String name, long expiration, boolean isPrivate, boolean isAdmin, Callback<UserBinder> callback);

    /**
     * This three-argument overload takes a user id and a board id; the two-argument
     * fetchUserBinder below takes a binder id alone, so the number of arguments selects the
     * lookup.
     */
    void fetchUserBinder(@NonNull String userId, String boardId, Callback<UserBinder> callback);

    void fetchUserBinderById(String userId, Callback<UserBinder> callback);

    /** The user binder of the board (binder) with this id. */
    void fetchUserBinder(@NonNull String binderId, Callback<UserBinder> callback);

    void fetchUserBinderByEmail(@NonNull String email, Callback<UserBinder> callback);

    void fetchUserBinderByPhone(@NonNull String phoneNumber, String countryCode, Callback<UserBinder> callback);

    /**
     * Both bulk fetches yield a Collection, not a List, so callers cannot rely on index access or
     * order.
     */
    void fetchAllUserBinders(boolean all, Callback<Collection<UserBinder>> callback);

    void fetchUserBindersByState(boolean includeBlocked, Callback<Collection<UserBinder>> callback);

    void resendInvite(UserBinder userBinder, Callback<Void> callback);

    void setPermission(UserBinder newPermission, int newPermissionType, Callback<Void> callback);

    void removeMember(UserBinder member, Callback<Void> callback);

    void setMuted(UserBinder user, boolean muted, Callback<Void> callback);

    void setAdmin(UserBinder user, boolean admin, Callback<Void> callback);

    void updateUserBinder(@NonNull UserBinder userBinder, @NonNull String newName, Callback<UserBinder> callback);

    void blockUser(UserBinder user, Callback<Void> callback);

    void unblockUser(UserBinder user, Callback<Void> callback);

    void removeUserBinder(UserBinder user, Callback<Void> callback);

    void setExpiration(UserBinder user, long expiration, Callback<Void> callback);

    /**
     * The inviter comes as an InviteesVO, while the invitee is a UserBinder; role is an int next
     * to the admin and guest flags.
     */
    void inviteUser(@NonNull UserBinder invitee, @NonNull InviteesVO inviter, int role, String message, boolean isAdmin, boolean isGuest, Callback<Void> callback);

    void fetchMyUserBinder(Callback<UserBinder> callback);

    void deleteAllUserBinders(Callback<Void> callback);

    void deleteUserBinderById(String userBinderId, Callback<Void> callback);

    /**
     * Neither this nor cleanup takes a callback, so they report nothing back.
     */
    void clearUserBinders();

    void cleanup();

    void fetchCurrentUserBinder(Callback<UserBinder> callback);

    void fetchInvitees(InviteesVO inviter, Callback<List<UserBinder>> callback);

    /**
     * Unlike the other fetches, this one yields Binder2 objects rather than UserBinder.
     */
    void fetchUserBinders(Callback<List<Binder2>> callback);
}
