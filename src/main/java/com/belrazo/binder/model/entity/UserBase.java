/*
 * Holds a user's profile as an entity whose values are read by key through the EntityBase getters,
 * with typed accessors for names, pictures, phone numbers, flags and user type. Several values
 * (user type, member type, user id, created time, myself, social) are read once and kept in
 * fields. Presence, role, session token and out-of-office data live only in fields that callers
 * set. Display names are composed from first, last and fallback names. Picture and default-avatar
 * requests go through the entity's client with a TransferCallback wrapping the caller's listener,
 * and equality combines EntityBase equality with the user id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;

import app.binder.client.TransferCallback;
import app.binder.model.UserRole;

import app.board.helpers.NameUtils;

import app.callback.BrandingSettingsImpl;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;

import java.util.Objects;
import java.util.UUID;

public class UserBase extends EntityBase {
    /**
     * Id of the default-avatar request in flight; while non-empty, requestDefaultAvatar sends
     * nothing until a finished response clears it.
     */
    private String pendingAvatarRequestId;
    /**
     * Boxed so null means has_social has not been read yet.
     */
    private Boolean hasSocial;


    /**
     * Sets no id or object id; EmailUser and CurrentUser are built through this constructor.
     */
    public UserBase() {
    }
    public UserBase(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Compose name from first name and last name.
     *
     * @return the composed name; without first and last name the name, then the email, else an empty string.
     */
    private String composeName() {
        String firstName = getFirstName();
        String lastName = getLastName();

        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            String name = getName2();
            firstName = TextUtils.isEmpty(name) ? getEmail() : name;
            if (firstName == null) {
                firstName = "";
            }
        } else if (TextUtils.isEmpty(firstName)) {
            // Only the last name is set, so it is used alone; last "Lee" gives "Lee".
            firstName = lastName;
        } else if (!TextUtils.isEmpty(lastName)) {
            // A last name starting with a CJK character goes first with no space; otherwise first,
            // space, last, so "Ann" and "Lee" give "Ann Lee". With only a first name, it is kept
            // as is.
            firstName = NameUtils.isCjkChar(lastName.charAt(0)) ? lastName + firstName : firstName + " " + lastName;
        }
        // Trimming applies to every branch, so a name or email with stray spaces is returned
        // without them.
        return firstName.trim();
    }

    public void loadPicture2x(PropertyListener listener) {
        // Fetches picture2x under a new random request id; the listener is handed to
        // TransferCallback, whose onResponse runs before the override's own step.
        super.retrieveProperty("picture2x", UUID.randomUUID().toString(), new TransferCallback("picture2x", listener) {
            @Override
            public void onResponse(final ApiResponse response, String error) {
                super.onResponse(response, error);
                response.isFinished();
            }
        });
    }

    public void loadPicture4x(PropertyListener listener) {
        // Same flow as loadPicture2x, for the picture4x key.
        super.retrieveProperty("picture4x", UUID.randomUUID().toString(), new TransferCallback("picture4x", listener) {
            @Override
            public void onResponse(final ApiResponse response, String error) {
                super.onResponse(response, error);
                response.isFinished();
            }
        });
    }
    /**
     * -1 marks unread, so a stored user_type of -1 is read again on each call; this cache is
     * separate from userTypeValue used by getUserType, though both read user_type.
     */
    private int cachedUserType = -1;
    public int getCachedUserType() {
        if (cachedUserType == -1) {
            cachedUserType = super.getInt("user_type");
        }
        return cachedUserType;
    }

    public String fetchDefaultAvatar(@NonNull String initials) {
        // Final so the anonymous listener can append the path delivered to onComplete; the method
        // returns what the builder holds when sendRequest returns, and progress and errors are
        // ignored.
        final StringBuilder ret = new StringBuilder();
        ApiRequest req = new ApiRequest("GET_DEFAULT_AVATAR");
        req.setId(UUID.randomUUID().toString());
        // The request is scoped to the client's org id, not this user's.
        req.setObjectId(client.getOrgId());
        req.addParameter("initials", initials);

        PropertyListener listener = new PropertyListener() {
            @Override
            public void onProgress(String path, long current, long total) {

            }

            @Override
            public void onComplete(String id, String path) {
                ret.append(path);
            }

            @Override
            public void onError(String id, int error, String message) {

            }
        };
        client.sendRequest(req, new TransferCallback("default_avatar", listener));
        return ret.toString();
    }

    public String getBrandName() {
        // Order: a non-empty branding setting, then the profile title when this is the signed-in
        // user or shares the profile's org, else this user's user_group_name.
        BrandingSettingsImpl aBrandSettings = new BrandingSettingsImpl();
        String name = aBrandSettings.getString("OrgConfig_BrandName", null);
        aBrandSettings.cleanup();
        if (!TextUtils.isEmpty(name))
            return name;

        // isMyself is checked first; when it is false, getOrgId reads user_group_id and equals is
        // called on that value.
        if (isMyself() || getOrgId().equals(ProfileInteractorImpl.getInstance().getOrgId())) {
            return ProfileInteractorImpl.getInstance().getTitle();
        } else {
            return super.getString2("user_group_name");
        }
    }

    private int memberTypeValue = -1;
    public int getMemberType() {
        // -1 marks unread, so the first call stores member_type and later calls reuse it.
        if (memberTypeValue == -1) {
            memberTypeValue = super.getInt("member_type");
        }
        return memberTypeValue;
    }

    private String userIdCache;
    public String getUserId() {
        // Null or empty counts as unread, so a user without a user_id is looked up each time.
        if(TextUtils.isEmpty(userIdCache)) {
            userIdCache = getString2("user_id");
        }
        return userIdCache;
    }

    /**
     * Cache for getUserType; any negative value means not read yet.
     */
    private int userTypeValue = -1;
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so a CurrentUser never equals a plain UserBase
        // even with the same ids.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        UserBase userBase = (UserBase) o;
        // Beyond EntityBase equality, the user ids must match; Objects.equals treats two null ids
        // as equal.
        return Objects.equals(getUserId(), userBase.getUserId());
    }

    @Override
    public int hashCode() {
        // Built from the same parts as equals, so equal users hash alike.
        return Objects.hash(super.hashCode(), getUserId());
    }

    public int getUserType() {
        if (userTypeValue < 0) {
            userTypeValue = getInt("user_type");
        }
        return userTypeValue;
    }
    /**
     * Boxed so null marks unread; created_time is read once and then reused.
     */
    private Long createdTime;
    public long getCreatedTime() {
        if (createdTime == null) {
            createdTime = getLong("created_time");
        }
        return createdTime;
    }

    public String getOrgId() {
        // The signed-in user takes its org id from the profile rather than from user_group_id.
        if (isMyself()) {
            return ProfileInteractorImpl.getInstance().getOrgId();
        }
        return super.getString2("user_group_id");
    }

    private Boolean myself;
    public boolean isMyself() {
        // Cached after the first read, which also fixes the result of getOrgId and getBrandName
        // for this object.
        if(myself == null) {
            myself = getBoolean("is_myself");
        }
        return myself;
    }

    public boolean hasSocial() {
        if (hasSocial == null) {
            hasSocial = getBoolean("has_social");
        }
        return hasSocial;
    }

    /**
     * Requests the default avatar for the given initials, unless such a request is still pending.
     */
    public void requestDefaultAvatar(@NonNull String initials, @Nullable PropertyListener listener) {
        // While a request is pending, later calls return without touching their listener, so only
        // the first caller's listener sees the result.
        if (!TextUtils.isEmpty(pendingAvatarRequestId)) {
            return;
        }
        ApiRequest req = new ApiRequest("GET_DEFAULT_AVATAR");
        // The id is stored before sending, so any call made while this one is in flight is
        // dropped.
        req.setId(pendingAvatarRequestId = UUID.randomUUID().toString());
        req.setObjectId(client.getOrgId());
        req.addParameter("initials", initials);
        client.sendRequest(req, new TransferCallback("default_avatar", listener) {
            @Override
            public void onResponse(ApiResponse response, String error) {
                super.onResponse(response, error);
                // Only a finished response clears the guard; until then no new avatar request can
                // be made for this user.
                if (response.isFinished()) {
                    pendingAvatarRequestId = null;
                }
            }
        });
    }

    public void loadPicture(PropertyListener listener) {
        // Same fetch pattern as the 2x and 4x loaders, for the base picture key.
        super.retrieveProperty("picture", UUID.randomUUID().toString(), new TransferCallback("picture", listener) {
            @Override
            public void onResponse(final ApiResponse response, String error) {
                super.onResponse(response, error);
                response.isFinished();
            }
        });
    }

    public UserRole getStatus() {
        return status;
    }

    public void setStatus(UserRole status) {
        this.status = status;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sid) {
        this.sessionToken = sid;
    }

    /**
     * Held only in memory and set by callers; it is not read from entity properties.
     */
    private String sessionToken;

    public PresenceInteractor.PresenceData getOutOfOfficeStatus() {
        return outOfOfficeStatus;
    }

    public void setOutOfOfficeStatus(PresenceInteractor.PresenceData outOfOfficeStatus) {
        this.outOfOfficeStatus = outOfOfficeStatus;
    }

    private PresenceInteractor.PresenceData outOfOfficeStatus;
    private UserRole status;

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public void setPresenceStatus(int presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    /**
     * Stays -1 until setPresenceStatus is called; CurrentUser falls back to this value.
     */
    private int presenceStatus = -1;

    public String getPresenceText() {
        return presenceText;
    }

    private String presenceText;

    public long getActionAccessedTime() {
        return getLong("action_accessed_time");
    }

    public boolean isDigestEmailEnabled() {
        return getBoolean("enable_digest_email");
    }

    /**
     * @return The group id
     */
    public String getTeamId() {
        return super.getString2("group_id");
    }

    /**
     * @return Title of team or user
     */
    public String getTitle() {
        return super.getString2("title");
    }
    /**
     * @return Phone number of current user or user
     */
    public String getPhoneNumber() {
        return super.getString2("phone_number");
    }

    /**
     * @return Photo of team or user
     */
    public String getPicture() {
        return super.getString2("picture");
    }

    /**
     * @return Return 2x version of the picture file.
     */
    public String getPicture2x() {
        return super.getString2("picture2x");
    }

    /**
     * @return Return 4x version of the picture file.
     */
    public String getPicture4x() {
        return super.getString2("picture4x");
    }

    /**
     * @return Sequence number of the picture.
     */
    public long getPictureSequence() {
        return super.getLong("picture_sequence");
    }

    /**
     * @return Name of current user or user
     */
    public String getName2() {
        return getString2("name");
    }

    /**
     * @return Version number of object
     */
    public long getRevision() {
        return super.getLong("revision");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public String getTimezone() {
        return super.getString2("timezone");
    }

    /**
     * @return Email of user
     */
    public String getEmail() {
        return super.getString2("email");
    }

    /**
     * @return First name of user
     */
    public String getFirstName() {
        return super.getString2("first_name");
    }

    /**
     * @return Last name of user
     */
    public String getLastName() {
        return super.getString2("last_name");
    }

    /**
     * @return first name and last name composed, see composeName()
     */
    public String getName() {
        return composeName();
    }

    /**
     * @return Unique id of user
     */
    public String getUniqueId() {
        return super.getString2("unique_id");
    }

    /**
     * @return Whether the member is disabled
     */
    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    /**
     * @return The phone number for display
     */
    public String getDisplayPhoneNumber() {
        return super.getString2("display_phone_number");
    }

    /**
     * @return Extension phone number
     */
    public String getExtensionPhoneNumber() {
        return super.getString2("extension_phone_number");
    }

    /**
     * @return Work phone number of current user or user
     */
    public String getWorkPhoneNumber() {
        return super.getString2("work_phone_number");
    }

    /**
     * @return Display id
     */
    public String getDisplayId() {
        return getString2("display_id");
    }

    /**
     * @return Display email
     */
    public String getDisplayEmail() {
        return super.getString2("display_email");
    }

    public boolean isAdminType() {
        // These checks compare the cached getUserType: 120 for admin type, 0 for basic and 90 for
        // team, while 100 drives isExternalUser and isInternalUser below.
        return getUserType() == 120;
    }

    public boolean isBasicType() {
        return getUserType() == 0;
    }

    public boolean isTeamType() {
        return getUserType() == 90;
    }

    public boolean isExternal() {
        // Fixed false here; EmailUser overrides it with the same value.
        return false;
    }

    public boolean isExternalMember() {
        // Uses the separate getCachedUserType cache, yet tests the same value 100 as
        // isExternalUser.
        return getCachedUserType() == 100;
    }

    public boolean hasPicture() {
        return getBoolean("has_picture");
    }

    public boolean isOrgAdmin() {
        return getBoolean("is_org_admin");
    }

    public boolean isGuestLike() {
        return false;
    }

    @Override
    public String toString() {
        // Reports only the entity ids, labelled EntityBase whatever the subclass.
        return "EntityBase{mId='" + id + "', mObjectId='" + objectId + "'}";
    }

    public boolean isRegistered() {
        return getBoolean("is_registered");
    }

    public boolean isInternalUser() {
        return getUserType() != 100;
    }

    public boolean isDeactivated() {
        return getBoolean("is_deactivated");
    }

    public boolean isOrgMember() {
        return getBoolean("is_org_member");
    }

    public String getNickName() {
        return getString2("nick_name");
    }

    public boolean isAdmin() {
        return isOrgAdmin();
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isOwner() {
        return getBoolean("is_owner");
    }

    public boolean isExternalUser() {
        return getUserType() == 100;
    }

    public boolean isAvailable() {
        return getBoolean("is_available");
    }

    public long getAvatarVersion() {
        return getLong("avatar_version");
    }

    public boolean isInvalid() {
        return getBoolean("is_invalid");
    }

    public boolean isOnline() {
        return getBoolean("is_online");
    }

    /** The mobile number: the user's phone number. */
    public String getMobilePhoneNumber() {
        // Delegates to getPhoneNumber, so it reads phone_number rather than a key of its own.
        return getPhoneNumber();
    }
}
