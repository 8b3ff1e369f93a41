/*
 * Keeps the org ("group") state for one session: it resolves the current Group2 from a preset org
 * id or from the group fetched for the manager's own domain, loads the app config and default SSO
 * options, and exposes org settings, office hours and several server requests. Startup work runs
 * in the constructor when the session is already connected, or later through connectionListener.
 * fetchGroup is the hub for group loading: it normalizes the URL, serves hits from groupCache, and
 * merges concurrent fetches of the own domain into one request whose result fills cachedGroup and
 * lastFetchTime. getGroup and its many aliases read currentGroup first, then cachedGroup, and
 * start a refresh of the latter once it is 24 hours old.
 */
package app.board;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import config.AppConfig;
import app.binder.model.Group2;
import app.binder.model.JsonGroup;
import app.callback.AppConfigInteractorImpl;
import app.callback.AuthRepository;
import app.callback.Callback;
import app.callback.ContactLookupService;
import app.callback.SessionManager2;
import app.signing.OfficeHour;
import app.signing.SpecialDay;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {
    private static final String TAG = "h";
    /**
     * Sends every server request made here, including the proxied HTTP call for group data, and is
     * passed into each Group2 this class builds.
     */
    private final BinderSdk requestClient;
    /**
     * Loads an AppConfig by web app id; retrieveAppConfig2 stores each result in appConfig.
     */
    private final ContactLookupService configRepository;
    private final String domainUrl;
    /**
     * Group for a known org id; when set it takes precedence over cachedGroup in getGroup and is
     * cleaned up in release.
     */
    private Group2 currentGroup;
    /**
     * First successful SSO result; it is never reset, so later retrieveSsoOption calls answer from
     * it.
     */
    private SsoOption ssoOption;
    /**
     * Last loaded config; null until the first fetch succeeds, so getAppConfig returns a blank
     * default until then.
     */
    private AppConfig appConfig;
    /**
     * Group fetched for the own domain only; volatile because it is written in a response callback
     * and read by getGroup and hasGroup from other calls.
     */
    private volatile JsonGroup cachedGroup;
    /**
     * elapsedRealtime of the last successful own-domain fetch and the base for isCacheExpired; 0
     * until then.
     */
    private volatile long lastFetchTime = 0;
    /**
     * True while an own-domain fetch is in flight; further own-domain calls only queue their
     * callback.
     */
    private volatile boolean fetching = false;
    /**
     * Callbacks waiting on the in-flight own-domain fetch; all of them are answered and the list
     * cleared on success and on error alike.
     */
    private final ArrayList<Callback<Group2>> pendingCallbacks = new ArrayList<>();
    /**
     * Groups keyed by normalized URL for every domain fetched successfully, with no eviction; read
     * only when fetchGroup is asked to use the cache.
     */
    private final ArrayMap<String, Group2> groupCache = new ArrayMap<>(8);
    private final TokenHolder tokenHolder = new TokenHolder();

    /** Access token the session was opened with; empty for a sign-in without one. */
    public static final class TokenHolder {
        public String token;
    }

    /**
     * An empty orgId leaves currentGroup null, so the group fetched for domainUrl becomes what
     * getGroup returns and its web app id selects the app config. Either way, if the session is
     * already connected the config, the domain group and the SSO options are requested at once;
     * otherwise the same steps wait for connectionListener.
     */
    GroupManager(@NonNull BinderSdk requestClient, @NonNull String domainUrl, @Nullable String orgId) {
        Log.d(TAG, "GroupManager(), domainUrl={}, groupId={}", domainUrl, orgId);
        this.requestClient = requestClient;
        this.domainUrl = domainUrl;
        configRepository = new AppConfigInteractorImpl();

        if (TextUtils.isEmpty(orgId)) {
            currentGroup = null;
        } else {
            currentGroup = new Group2(requestClient, orgId, true);
        }

        if (SessionManager.getInstance().isConnected()) {
            if (currentGroup != null) {
                retrieveAppConfig2(currentGroup.getWebappId(), null);
            }
            // loadGroup runs even when currentGroup exists, so cachedGroup and groupCache get
            // filled too; its errors are dropped.
            loadGroup(new Callback<Group2>() {
                @Override
                public void onCompleted(Group2 group2) {
                    if (currentGroup == null) {
                        // No current group: use the domain group's web app id
                        retrieveAppConfig2(group2.getWebappId(), null);
                    }
                }

                @Override
                public void onError(int i, String s) {
                }
            });
            // Passing null only fills the ssoOption field that getSsoOption and hasSsoOption read.
            retrieveSsoOption(null);
        } else {
            SessionManager.getInstance().addConnectionListener(connectionListener);
        }
    }

    /**
     * Runs the constructor's startup steps on the first connected event. It unregisters itself
     * before doing the work so later reconnects don't repeat the fetches; release also removes it
     * in case no connection ever came.
     */
    private final SessionManager.ConnectionListener connectionListener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (connected) {
                SessionManager.getInstance().removeConnectionListener(connectionListener);
                if (currentGroup != null) {
                    retrieveAppConfig2(currentGroup.getWebappId(), null);
                }
                loadGroup(new Callback<Group2>() {
                    @Override
                    public void onCompleted(Group2 group2) {
                        if (currentGroup == null) {
                            // No current group: use the domain group's web app id
                            retrieveAppConfig2(group2.getWebappId(), null);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                    }
                });
                retrieveSsoOption(null);
            }
        }
    };

    /**
     * Every success is stored in appConfig before the optional callback sees it; an error leaves
     * the previous appConfig in place and is only logged and passed on.
     */
    public void retrieveAppConfig2(String webappId, final Callback<AppConfig> callback) {
        Log.d(TAG, "retrieveAppConfig(), webAppId={}", webappId);
        configRepository.fetchProfile(webappId, new Callback<AppConfig>() {
            @Override
            public void onCompleted(AppConfig config) {
                Log.d(TAG, "retrieveAppConfig() onCompleted, config={}", config);
                appConfig = config;
                if (callback != null) {
                    callback.onCompleted(config);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "retrieveAppConfig() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Gets group info from server.
     */
    public void fetchGroup(
            @NonNull String domainUrl,
            boolean fromCache,
            @Nullable final Callback<Group2> callback) {
        if (!TextUtils.isEmpty(domainUrl) && !domainUrl.startsWith("http")) {
            domainUrl = "https://" + domainUrl;
        }

        if (TextUtils.isEmpty(domainUrl)) {
            if (callback != null) {
                callback.onError(3000, "Domain url is null");
            }
            return;
        }

        // With fromCache and no callback there is nothing to hand a cached group to, so the call
        // returns without any network request. A cache miss falls through to a normal fetch.
        if (fromCache) {
            // find the group from Cache
            if (callback == null) {
                return;
            }
            Group2 g = groupCache.get(domainUrl);
            if (g != null) {
                Log.d(TAG, "retrieveGroup, use cache instead");
                callback.onCompleted(g);
                return;
            }
        }

        // The offline check comes before any queuing, so an aborted call leaves pendingCallbacks
        // and fetching untouched.
        if (NetworkNotifier.getInstance().getNetworkType() == BinderSdk.NetworkType.NONE) {
            Log.d(TAG, "retrieveGroup, network disconnected: aborted");
            if (callback != null) {
                callback.onError(3000, "network disconnected");
            }
            return;
        }

        final String key = domainUrl;
        final boolean isDomain = domainUrl.equals(this.domainUrl) || domainUrl.equals("https://" + this.domainUrl);
        // Only own-domain fetches are merged: the callback is queued before the fetching check so
        // a caller arriving during a request still gets its result. Other domains each issue their
        // own request and answer only their own callback.
        if (isDomain) {
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            if (fetching) {
                //  only retrieve group data once
                Log.d(TAG, "retrieveGroup, already requesting {}", pendingCallbacks.size());
                return;
            }
            fetching = true;
        }


        Log.d(TAG, "retrieveGroup, domain={}", domainUrl);
        retrieveGroup2(domainUrl, new Callback<JsonGroup>() {
            @Override
            public void onCompleted(JsonGroup jsonGroup) {
                // Every successful fetch is cached under its normalized URL; only the own domain
                // also updates cachedGroup and the expiry clock.
                groupCache.put(key, jsonGroup);
                if (isDomain) {
                    cachedGroup = jsonGroup;
                    lastFetchTime = SystemClock.elapsedRealtime();
                    // The JsonGroup is handed to each queued caller as the Group2 it asked for;
                    // the queue is then emptied and fetching reset so the next own-domain call
                    // starts a new request.
                    for (Callback<Group2> cb : pendingCallbacks) {
                        cb.onCompleted(jsonGroup);
                    }
                    pendingCallbacks.clear();
                    fetching = false;
                } else if (callback != null) {
                    callback.onCompleted(jsonGroup);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Errors reach every queued caller and reset the flag, but cachedGroup and
                // lastFetchTime keep their old values, so getGroup keeps serving the previous
                // group.
                if (isDomain) {
                    for (Callback<Group2> cb : pendingCallbacks) {
                        cb.onError(errorCode, errorMsg);
                    }
                    pendingCallbacks.clear();
                    fetching = false;
                } else if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Answers from the stored option once one exists. Failures are not stored, so the next call
     * retries; calls made before the first reply each start their own request.
     */
    public void retrieveSsoOption(final Callback<SsoOption> callback) {
        if (ssoOption != null) {
            if (callback != null) {
                callback.onCompleted(ssoOption);
            }
            return;
        }
        new AuthRepository().retrieveDefaultSsoOptions(new Callback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption option) {
                ssoOption = option;
                if (callback != null) {
                    callback.onCompleted(option);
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

    /**
     * Email and phone number are sent only when non-empty, but both off flags are always sent, so
     * a call can change a flag without touching the address. The org id comes from
     * SessionManager2, not from this manager's group. Success completes the callback with null.
     */
    public void updateUserEmailOrPhone(UserBase user, String email, boolean isEmailOff, String phoneNumber, boolean isPhoneOff, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_MEMBER_EMAIL_PHONE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrgId(SessionManager2.getInstance().getOrgId());
        request.addParam("user_id", user.getUserId());
        if (!TextUtils.isEmpty(email)) {
            request.addParam("email", email);
        }
        request.addParam("email_off", isEmailOff);

        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addParam("phone_number", phoneNumber);
        }
        request.addParam("sms_off", isPhoneOff);

        Log.d(TAG, "updateUserEmailOrPhoneNum: req={}", request);
        requestClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String errorMsg) {
                Log.d(TAG, "updateUserEmailOrPhoneNum: response={}", response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Reads the org of the given domain from the server and reports whether it succeeded.
     */
    public void validateDomain(String domainUrl, final Callback<Void> callback) {
        Log.d(TAG, "getGroupObject(), domain={}", domainUrl);
        ApiRequest req = new ApiRequest("READ_ORG_BY_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        // An empty domain omits the parameter instead of sending an empty value; the response data
        // itself is ignored, only success or failure is reported.
        if (!TextUtils.isEmpty(domainUrl)) {
            req.addParam("domain", domainUrl);
        }
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String errorMsg) {
                Log.d(TAG, "getGroupObject(), response={}", response.toString());
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Removes the listener even if it already removed itself, and cleans up only currentGroup;
     * cachedGroup and groupCache keep their contents.
     */
    void release() {
        SessionManager.getInstance().removeConnectionListener(connectionListener);
        if (currentGroup != null) {
            currentGroup.cleanup();
            currentGroup = null;
        }
    }

    /**
     * Gets the App Config object for this app.
     *
     * @return the App Config object
     */
    @NonNull
    public AppConfig getAppConfig() {
        // Until a config has loaded, each call returns a new default instance, so callers never
        // get null.
        return appConfig != null ? appConfig : new AppConfig("", "", "", true);
    }

    /**
     * Gets {@link Group2} object for this user.
     */
    @NonNull
    public Group2 getGroup() {
        if (currentGroup != null) {
            return currentGroup;
        }
        if (cachedGroup != null) {
            // An expired cachedGroup starts a background refresh with no callback but is still
            // returned now; the refresh replaces it only if it succeeds.
            if (isCacheExpired()) {
                fetchGroup(domainUrl, false, null);
            }
            return cachedGroup;
        }
        // With no group at all, each call builds a new Group2 with an empty id; hasGroup and
        // hasValidOrgId tell this case apart.
        return new Group2(requestClient, "");
    }

    /**
     * Reads the org of the given domain from the server.
     */
    public void getOrgByDomain(String domain, final Callback<Group2> callback) {
        Log.d(TAG, "getGroupObject(), domain={}", domain);
        ApiRequest req = new ApiRequest("READ_ORG_BY_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addParam("domain", domain);
        }
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String errorMsg) {
                Log.d(TAG, "getGroupObject(), response={}", response.toString());
                // Callers never get onError here: a failed request or missing data both complete
                // with a Group2 whose id is empty, and a success wraps the returned org_id in a
                // new Group2 that this manager does not keep.
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        String orgId = data.getString("org_id");
                        Group2 group = new Group2(requestClient, orgId);
                        if (callback != null) {
                            callback.onCompleted(group);
                        }
                    } else {
                        if (callback != null) {
                            callback.onCompleted(new Group2(requestClient, ""));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(new Group2(requestClient, ""));
                    }
                }
            }
        });
    }

    /**
     * Parses the office-hour JSON string of getGroup() and maps each element of its "weekdays"
     * array to an OfficeHour in array order. An empty string, a missing array or a JSONException
     * all give the immutable Collections.emptyList(); a parsed result is a new ArrayList.
     */
    public List<OfficeHour> getOfficeHours() {
        Group2 group = getGroup();
        String officeHourStr = group.getOfficeHour();
        if (!TextUtils.isEmpty(officeHourStr)) {
            try {
                JSONObject officeHourJson = new JSONObject(officeHourStr);
                List<OfficeHour> officeHourList = new ArrayList<>(7);
                JSONArray weekArray = officeHourJson.optJSONArray("weekdays");
                Log.d(TAG, "getOfficeHours: weekDays={}", weekArray);
                if (weekArray != null) {
                    for (int i = 0; i < weekArray.length(); i++) {
                        OfficeHour officeHour = new OfficeHour();
                        JSONObject dayJson = weekArray.optJSONObject(i);
                        officeHour.setDayOfWeek(dayJson.optString("day_of_week"));
                        officeHour.setClosed(dayJson.optBoolean("is_close"));
                        officeHour.setStartTime(dayJson.optString("start_time"));
                        officeHour.setEndTime(dayJson.optString("end_time"));
                        officeHourList.add(officeHour);
                    }
                    return officeHourList;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Collections.emptyList();
    }


    /**
     * Reads the same office-hour string as getOfficeHours but from its "special_days" array.
     * Entries whose "date" is exactly the string "0" are skipped, so the result can be shorter
     * than the array; the other fields are copied as in getOfficeHours.
     */
    public List<SpecialDay> getSpecialHours() {
        Group2 group = getGroup();
        String officeHourStr = group.getOfficeHour();
        if (!TextUtils.isEmpty(officeHourStr)) {
            try {
                JSONObject officeHourJson = new JSONObject(officeHourStr);
                List<SpecialDay> specialDayList = new ArrayList<>(7);
                JSONArray specialDaysArray = officeHourJson.optJSONArray("special_days");
                Log.d(TAG, "getSpecialHours: specialDays={}", specialDaysArray);
                if (specialDaysArray != null) {
                    for (int i = 0; i < specialDaysArray.length(); i++) {
                        JSONObject specialDayJson = specialDaysArray.optJSONObject(i);
                        String specialDay = specialDayJson.optString("date");
                        if (!"0".equals(specialDay)) {
                            SpecialDay day = new SpecialDay();
                            day.setDate(specialDay);
                            day.setClosed(specialDayJson.optBoolean("is_close"));
                            day.setStartTime(specialDayJson.optString("start_time"));
                            day.setEndTime(specialDayJson.optString("end_time"));
                            specialDayList.add(day);
                        }
                    }
                    return specialDayList;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns the same holder on every call; callers set and read its token field directly.
     */
    public TokenHolder getTokenHolder() {
        return tokenHolder;
    }

    /** The current group (= getGroup()). */
    public Group2 getOrg() {
        return getGroup();
    }

    /**
     * getOrgInfo, getMeetSettings and getAccountSettings just return getGroup(), including its
     * refresh side effect.
     */
    public Group2 getOrgInfo() {
        return getGroup();
    }

    /** The current group under the other names callers use (= getGroup()). */
    public Group2 getInfo() {
        return getGroup();
    }

    public Group2 getMeetSettings() {
        return getGroup();
    }

    public Group2 getAccountSettings() {
        return getGroup();
    }

    /** The org's settings under the names callers use, read from the current group on each call. */
    public OrgConfig getOrgConfig() {
        // Binds to the group getGroup() returns at this moment; if currentGroup or cachedGroup is
        // replaced later, an OrgConfig already handed out still reads the old object.
        return new OrgConfig(getGroup());
    }

    public OrgConfig getSettings() {
        return getOrgConfig();
    }

    /**
     * Each method forwards to the wrapped Group2 with no caching; isPrivateMeetEnforced and
     * isPasswordMeetEnforced read the same values as MeetPolicy.
     */
    public static final class OrgConfig {
        private final Group2 group;

        OrgConfig(Group2 group) {
            this.group = group;
        }

        public boolean isRestrictedMode() {
            return group.isRestrictedMode();
        }

        public boolean isUnrestrictedMode() {
            return group.isUnrestrictedMode();
        }

        public boolean isContactInfoVisible() {
            return group.isExposeContactInfoToClients();
        }

        public String getHiddenInfoText() {
            return group.getHiddenInfoText();
        }

        /** Content stays editable unless the org's editable period is zero. */
        public boolean isContentEditEnabled() {
            return group.getContentEditableInterval() != 0;
        }

        public boolean isInvitationRequired() {
            return group.isInvitationRequired();
        }

        public boolean isEditEmailDisabled() {
            return group.isEditEmailDisabled();
        }

        public boolean isActionsTabDisabled() {
            return group.isHideActionEntries();
        }

        public boolean isClientEmailAddressEnabled() {
            return group.isConversationEmailAddressForClientEnabled();
        }

        public boolean isClientNotificationSettingsEnabled() {
            return group.isClientNotificationSettingsEnabled();
        }

        public boolean isOrgPublicBoard() {
            return group.isOrgPublicBoard();
        }

        public boolean isPasswordMeetEnforced() {
            return group.isMeetPasswordEnabled();
        }

        public boolean isPrivateMeetEnforced() {
            return group.isPrivateMeetEnabled();
        }

        public boolean isShowDeletedUsers() {
            return group.isShowDeletedUserName();
        }

        /** The org allows adding files (e.g. to a leave-a-message form). */
        public boolean isAllowed() {
            return group.isFileUploadEnabled();
        }

        /**
         * Builds a new MeetPolicy bound to the same group on each call.
         */
        public MeetPolicy getMeetPolicy() {
            return new MeetPolicy(group);
        }
    }

    /** How the org wants new meets protected. */
    public static final class MeetPolicy {
        private final Group2 group;

        MeetPolicy(Group2 group) {
            this.group = group;
        }

        public boolean isPrivateMeetingEnabled() {
            return group.isPrivateMeetEnabled();
        }

        public boolean isPasswordRequired() {
            return group.isMeetPasswordEnabled();
        }
    }

    public SsoOption getSsoOption() {
        // Like getAppConfig, returns a new empty SsoOption until retrieveSsoOption has succeeded;
        // hasSsoOption tells the two apart.
        return ssoOption != null ? ssoOption : new SsoOption();
    }

    /**
     * Asks the server for the office-hour status of getGroup()'s org id. On success the "status"
     * string is parsed as an int; missing data, a missing field or a non-numeric value all give 0,
     * since Integer.valueOf throws NumberFormatException for each. Failures go to onError.
     */
    public void getOfficeHourStatus(final Callback<Integer> callback) {
        Log.d(TAG, "readOfficeHourStatus: ");
        ApiRequest req = new ApiRequest("READ_OFFICE_HOUR");
        req.setRequestId(UUID.randomUUID().toString());
        Group2 group = getGroup();
        if (group != null) {
            req.setOrgId(group.getId2());
        }
        Log.d(TAG, "readOfficeHourStatus: req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String errorMsg) {
                Log.d(TAG, "readOfficeHourStatus(), response={}", response.toString());
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    int status = 0;
                    if (data != null) {
                        try {
                            status = Integer.valueOf(data.getString("status"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(status);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sets currentGroup only when none exists, so it never replaces a group set earlier; unlike
     * the constructor it loads no app config for the new group.
     */
    public void initGroup(String groupId) {
        if (!TextUtils.isEmpty(groupId) && currentGroup == null) {
            currentGroup = new Group2(requestClient, groupId, true);
        }
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so the cache counts as expired 24 hours after
     * lastFetchTime on the elapsedRealtime clock, which keeps counting in deep sleep and ignores
     * wall-clock changes. With no cachedGroup it reports false.
     */
    private boolean isCacheExpired() {
        return cachedGroup != null && SystemClock.elapsedRealtime() - lastFetchTime >= 24 * 60 * 60 * 1000;
    }

    /**
     * Always goes to the network; the request is shared with other callers only when the URL
     * resolves to the own domain.
     */
    public void loadGroupByDomain(String domainUrl, final Callback<Group2> callback) {
        fetchGroup(domainUrl, false, callback);
    }

    /**
     * Loads the Group/Domain object for this user from the server. The retrieved object can be
     * accessed through {@link #getGroup()}.
     */
    public void loadGroup(final Callback<Group2> callback) {
        // While cachedGroup is fresh or absent it passes fromCache=true, so a groupCache hit
        // answers at once; once expired the cache is bypassed and a new own-domain fetch runs.
        fetchGroup(domainUrl, !isCacheExpired(), callback);
    }

    /**
     * Uses any groupCache hit no matter how old; without a callback it does nothing at all.
     */
    public void loadGroupCached(@NonNull String domainUrl, @Nullable Callback<Group2> callback) {
        fetchGroup(domainUrl, true, callback);
    }

    /**
     * Always goes to the network for the own domain, joining an in-flight request if one exists.
     */
    public void loadGroupFresh(Callback<Group2> callback) {
        fetchGroup(domainUrl, false, callback);
    }

    /** Name variants the callers use: getCurrentGroup = getGroup, fetchGroup(cb) = loadGroup,
     * fetchGroup(domain, cb) / fetchGroupByDomain = loadGroupByDomain, checkDomain = validateDomain,
     * syncCurrentGroup = loadGroup, getUser = getGroup. */
    @NonNull
    public Group2 getCurrentGroup() {
        return getGroup();
    }

    public void fetchGroup(Callback<Group2> callback) {
        loadGroup(callback);
    }

    public void fetchGroup(String domainUrl, Callback<Group2> callback) {
        loadGroupByDomain(domainUrl, callback);
    }

    public void fetchGroupByDomain(String domainUrl, Callback<Group2> callback) {
        loadGroupByDomain(domainUrl, callback);
    }

    public void checkDomain(String domainUrl, Callback<Void> callback) {
        validateDomain(domainUrl, callback);
    }

    public void syncCurrentGroup(Callback<Group2> callback) {
        loadGroup(callback);
    }

    @NonNull
    public Group2 getUser() {
        return getGroup();
    }

    /** The org's settings and caps: getConfig / getOrganization / getOrgSettings = getGroup. */
    @NonNull
    public Group2 getConfig() {
        return getGroup();
    }

    @NonNull
    public Group2 getOrganization() {
        return getGroup();
    }

    @NonNull
    public Group2 getOrgSettings() {
        return getGroup();
    }

    public void fetchOrganization(String domainUrl, Callback<Group2> callback) {
        loadGroupByDomain(domainUrl, callback);
    }

    public void fetchOrgSettings(String domainUrl, Callback<Group2> callback) {
        loadGroupByDomain(domainUrl, callback);
    }

    /** The signed-in user's profile. */
    public com.belrazo.binder.model.entity.CurrentUser getProfile() {
        return SessionManager2.getInstance().getBinderInfo();
    }

    /** True once the org (group) of this session is known by its id. */
    public boolean hasValidOrgId() {
        // Checks hasGroup first so no empty fallback Group2 is built; getGroup may still start a
        // refresh of an expired cachedGroup.
        return hasGroup() && !TextUtils.isEmpty(getGroup().getId2());
    }

    public boolean hasOrgId() {
        return hasValidOrgId();
    }

    public void getOrg(Callback<Group2> callback) {
        getOrgByDomain(domainUrl, callback);
    }

    public boolean hasGroup() {
        // True once an org id was given or an own-domain fetch has succeeded; fetches for other
        // domains don't count.
        return currentGroup != null || cachedGroup != null;
    }

    public boolean hasSsoOption() {
        return ssoOption != null;
    }

    /**
     * Fetches "<url>/group" through sendHttpRequest and expects the group under object.group in
     * the body. A missing "object" or "group" field, or any exception while parsing the body or
     * building the JsonGroup, is reported as error -1. onCompleted is called outside the try block
     * so an exception thrown by the caller's callback is not misreported as a bad body.
     */
    private void retrieveGroup2(@NonNull final String domainUrl, @NonNull final Callback<JsonGroup> callback) {
        final String path = domainUrl + "/group";
        sendHttpRequest(path, new Callback<String>() {
            @Override
            public void onCompleted(String groupJsonString) {
                JsonGroup group;
                try {
                    JSONObject groupObjJson = new JSONObject(groupJsonString);
                    JSONObject objectJson = groupObjJson.optJSONObject("object");
                    if (objectJson == null) {
                        callback.onError(-1, "object field not found");
                        return;
                    }
                    JSONObject groupJson = objectJson.optJSONObject("group");
                    if (groupJson == null) {
                        callback.onError(-1, "group field not found");
                        return;
                    }
                    group = new JsonGroup(requestClient, domainUrl, groupJson);
                } catch (Exception e) {
                    callback.onError(-1, "body is not JSON");
                    return;
                }
                callback.onCompleted(group);
                Log.d(TAG, "retrieveGroup({}), data received.", domainUrl);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }


    /**
     * Asks the server to POST the fixed GROUP_REQUEST_READ payload to url on the client's behalf,
     * tagged with the session's org id. On success the callback gets the response's "content"
     * string, or null when the response has no data.
     */
    private void sendHttpRequest(@NonNull final String url, @NonNull final Callback<String> callback) {
        ApiRequest req = new ApiRequest("SEND_HTTP_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(SessionManager2.getInstance().getOrgId());
        req.addParam("method", "POST");
        req.addParam("url", url);
        req.addParam("payload", "{\"type\":\"GROUP_REQUEST_READ\"}");

        Log.d(TAG, "sendHttpRequest: req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String errorMsg) {
                Log.d(TAG, "sendHttpRequest: resp received");
                if (response.isSuccess()) {
                    String content = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        content = data.getString("content");
                    }
                    callback.onCompleted(content);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


}
