/*
 * Wraps an account record held in EntityBase's key store, plus an org object (Group2) built from
 * the account's org id. Scalar values such as domain, user id, org id and user type are read from
 * the store on first use and then cached. Org-backed getters first call ensureOrgLoaded, which
 * creates the Group2 lazily. queryStatus and readGroupObject send this account's object id and
 * pass each reply to a handler that reports success, or the code and message, to an optional
 * callback.
 */
package app.binder.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;

import app.binder.client.LoggerProvider;
import app.board.helpers.NameUtils;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import meeting.sdk.BinderSdk.ResponseCallback;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class AccountEntity extends EntityBase {
    /**
     * These string caches count as unset while empty, not only while null, so an empty stored
     * value is looked up again on every call.
     */
    private AtomicReference<String> userId = new AtomicReference<>(null);
    private AtomicReference<String> orgId = new AtomicReference<>(null);
    private AtomicReference<String> domain = new AtomicReference<>(null);
    private AtomicReference<String> host = new AtomicReference<>(null);
    private String accountName;
    /**
     * -1 marks the type as not yet read. Because the check is for any negative value, a stored
     * negative type is read again on each call.
     */
    private AtomicInteger userType = new AtomicInteger(-1);
    private AtomicReference<String> token = new AtomicReference<>(null);
    private AtomicReference<Group2> orgInfo = new AtomicReference<>(null);
    private final AtomicLong createdTime = new AtomicLong(-1);

    public AccountEntity() {
    }

    public AccountEntity(String objectId) {
        super(objectId);
    }

    /**
     * Builds the Group2 from the client and the current org id the first time any org-backed
     * getter runs. From then on orgInfo is non-null, so callers use get() on it directly.
     */
    private void ensureOrgLoaded() {
        if (null == orgInfo.get()) {
            orgInfo.set(new Group2(client, getOrgId()));
        }
    }

    /**
     * On success the org object is ensured before its tags are logged and the caches are primed,
     * so the callback fires only after those getters have run. A null callback is accepted in both
     * branches.
     */
    private void handleOrgResponse(ApiResponse apiResponse, Callback<Void> callback) {
        if (apiResponse.isSuccess()) {
            ensureOrgLoaded();

            Log.d("AccountEntity", "parseAccountOrg: tags={}", orgInfo.get().getGroupTags());

            //
            // Set some cache value.
            //
            getDomain();
            getAccountName();
            getHost();

            if (null != callback) {
                callback.onCompleted(null);
            }
        } else {
            if (null != callback) {
                callback.onError(apiResponse.getCode(), apiResponse.getMessage());
            }
        }
    }

    private void handleStatusResponse(ApiResponse apiResponse, Callback<Void> callback) {
        if (apiResponse.isSuccess()) {
            if (null != callback) {
                callback.onCompleted(null);
            }
        } else {
            if (null != callback) {
                callback.onError(apiResponse.getCode(), apiResponse.getMessage());
            }
        }
    }

    /**
     * Joins the domain and the square logo path with one slash and returns null when either is
     * empty. Unlike getSiteUrl, it does not look for a leading slash in the path.
     */
    @Nullable
    public String getWebUrl() {
        ensureOrgLoaded();
        String domain = getDomain();
        String path = orgInfo.get().getMainColorSquareLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path)) {
            return String.format("https://%s/%s", domain, path);
        }
        return null;
    }

    /**
     * accountName is a plain field. It is taken from the org's display name and fetched again for
     * as long as it stays null or empty.
     */
    @Nullable
    public String getAccountName() {
        ensureOrgLoaded();

        if (TextUtils.isEmpty(accountName)) {
            accountName = orgInfo.get().getDisplayName();
        }

        return accountName;
    }

    public int getMaxMembers() {
        ensureOrgLoaded();
        return orgInfo.get().getBrandingColor();

    }

    public int getMemberCount() {
        ensureOrgLoaded();
        return orgInfo.get().getBrandingColorDark();
    }

    public String getSiteUrl() {
        ensureOrgLoaded();
        String domain = getDomain();
        String path = orgInfo.get().getMainColorRectangleLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path)) {
            if (path.startsWith("/"))
                return String.format("https://%s%s", domain, path);
            else
                return String.format("https://%s/%s", domain, path);
        }
        return null;
    }

    /**
     * A stored created_time below zero fails the sentinel check, so it is fetched again on each
     * call.
     */
    public long getCreatedTimeMillis() {
        if (createdTime.get() < 0) {
            createdTime.set(getLong("created_time"));
        }
        return createdTime.get();
    }

    public String getDomain() {
        if (TextUtils.isEmpty(domain.get())) {
            domain.set(getString2("domain"));
        }
        return domain.get();
    }

    /**
     * Formats in the default locale and time zone. A new formatter is made on each call, so no
     * SimpleDateFormat instance is shared.
     */
    public String getCreatedDateString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        date.setTime(getCreatedTimeMillis());
        return simpleDateFormat.format(date);
    }

    public @NonNull Group2 getOrgInfo() {
        ensureOrgLoaded();
        return orgInfo.get();
    }

    public String getOrgDisplayName() {
        ensureOrgLoaded();
        return NameUtils.getNicknameInitial(orgInfo.get());
    }

    /**
     * Uses the email and falls back to the phone number only when the email is null or empty. The
     * result can still be empty if both are missing.
     */
    public String getLoginName() {
        String loginName = getEmail();
        if (TextUtils.isEmpty(loginName)) {
            loginName = getPhoneNumber();
        }
        return loginName;
    }

    /**
     * For user type 120 the org's client session timeout is tried first. Whenever the timeout is
     * still 0, or the user has another type, the org's timeout interval is used. For example, a
     * type-120 user with client timeout 0 and interval 30 gets 30.
     */
    public long getPrimaryId() {
        long sessionTimeout = 0L;
        ensureOrgLoaded();

        if (isBusinessUser()) {
            sessionTimeout = orgInfo.get().getSessionTimeoutClient();
        }
        if (sessionTimeout == 0L) {
            sessionTimeout = orgInfo.get().getSessionTimeoutInterval();
        }
        return sessionTimeout;
    }

    /**
     * Matches the stored name against the enum exactly, with case. An empty, missing or unknown
     * name such as 'logged_in' yields null instead of an exception.
     */
    @Nullable
    public AccountStatus getStatus() {
        String statusName = getString2("status");
        if (!TextUtils.isEmpty(statusName)) {
            try {
                return AccountStatus.valueOf(statusName);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        return null;
    }

    public @Nullable
    String getHost() {
        ensureOrgLoaded();
        if (TextUtils.isEmpty(host.get())) {
            host.set(orgInfo.get().getSupportEmail());
        }
        return host.get();
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId.get())) {
            userId.set(getString2("user_id"));
        }
        return userId.get();
    }

    public int getUserType() {
        if (userType.get() < 0) {
            userType.set(getInt("user_type"));
        }
        return userType.get();
    }

    public String getAdminUrl() {
        ensureOrgLoaded();
        String domain = getDomain();
        String path = orgInfo.get().getMainWhiteRectangleLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path)) {
            return String.format("https://%s/%s", domain, path);
        }
        return null;
    }

    public String getPhoneNumber() {
        return getString2("phone_number");
    }

    public String getEmail() {
        return getString2("email");
    }

    public boolean isBusinessUser() {
        return (getUserType() == 120);
    }

    public boolean isGuestUser() {
        return (getUserType() == 0);
    }

    public boolean isActive() {
        ensureOrgLoaded();
        return orgInfo.get().hasPushPrivacy();
    }

    /**
     * Sends QUERY_ACCOUNT_STATUS through client with a fresh random request id.
     * handleStatusResponse passes the callback only success, or the error code and message; the
     * status itself is never delivered.
     */
    public void queryStatus(final Callback<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");

        ApiRequest apiRequest = new ApiRequest("QUERY_ACCOUNT_STATUS");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.addParam("account_id", getObjectId());

        client.send(apiRequest, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleStatusResponse(response, callback);
            }
        });
    }

    /**
     * Sends the request through LoggerProvider's createBinder instead of client.send.
     * handleOrgResponse then fills in the org object if it is absent and primes the cached
     * getters.
     */
    public void readGroupObject(final Callback<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");

        ApiRequest apiRequest = new ApiRequest("READ_ORG_BY_ACCOUNT");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.addParam("account_id", getObjectId());

        LoggerProvider.getInstance().createBinder(apiRequest, new ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleOrgResponse(response, callback);
            }
        });
    }

    /**
     * Objects are equal only when they share the concrete class, the base state and the domain.
     * getDomain may read the store lazily while comparing. hashCode mixes the same two parts, so
     * the two methods stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AccountEntity that = (AccountEntity) o;
        return Objects.equals(getDomain(), that.getDomain());
    }

    public String getOrgId() {
        if (TextUtils.isEmpty(orgId.get())) {
            orgId.set(getString2("org_id"));
        }
        return orgId.get();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getDomain());
    }

    /**
     * Returns false when there is no current user. TextUtils.equals treats two null ids as equal,
     * so null user ids on both sides count as a match.
     */
    public boolean isMyself() {
        CurrentUser currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
        return null != currentUser && TextUtils.equals(currentUser.getUserId(), getUserId());
    }

    /**
     * Building the string reads created_time lazily through getCreatedDateString.
     */
    @Override
    public String toString() {
        return new StringBuffer("EntityBase{").append("mId='").append(id).append('\'').append(", mObjectId='")
                .append(objectId).append('\'').append(", createTime='").append(getCreatedDateString()).append('\'').append('}').toString();
    }

    public int getBadgeNum() {
        return getInt("badge_num");
    }

    public enum AccountStatus {
        LOGGED_IN,
        LOGGED_OUT
    }

    /**
     * A plain public-field holder with no link to the entity's store. Its toString covers only
     * domain, email and phone number.
     */
    public static class AccountInfo {
        public String phoneNumber;
        public String email;
        public String domain;
        public String fullName;
        public String orgId;
        public String timezone;
        public String userId;
        public boolean verified;
        public String avatarUrl;

        @Override
        public String toString() {
            return "AccountInfo{" +
                    "domain='" + domain + '\'' +
                    ", email='" + email + '\'' +
                    ", phoneNumber='" + phoneNumber + '\'' +
                    '}';
        }
    }

    /**
     * Null when the domain is null or empty. Otherwise returns the domain with an https scheme and
     * no trailing slash, which getLogoutUrl relies on when it appends '/logout'.
     */
    public String getUrl() {
        String domain = getDomain();
        return TextUtils.isEmpty(domain) ? null : "https://" + domain;
    }

    public String getLogoutUrl() {
        String url = getUrl();
        return url == null ? null : url + "/logout";
    }
}
