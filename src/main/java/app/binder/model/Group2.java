/*
 * Wraps an organization entity from the SDK. Plain fields come from the base entity getters. Three
 * JSON blobs (group tags, caps and settings) are parsed into JsonConfig holders, and the many
 * feature-flag getters read those holders with a default for each flag. The holders are filled at
 * construction, refilled after each GROUP_UPDATED or GROUP_SUBSCRIBED event, and reset and
 * refilled by changeId. A server subscription keyed by a random request id is opened by the first
 * listener, or at construction when autoSubscribe is set; it feeds events to handleEvents2, which
 * notifies a copy of the listener set, and cleanup drops the listeners and closes the
 * subscription.
 */
package app.binder.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.board.helpers.JsonUtils;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * This class represents the organization that contains the specified user.
 */
public class Group2 extends EntityBase {
    private static final String TAG = "o";
    /**
     * ArraySet rejects duplicates, and addListener relies on that to skip a second subscribe for
     * the same listener. Notifications iterate over a copy, so a callback may add or remove
     * listeners.
     */
    private final Set<GroupListener> listeners = new ArraySet<>();
    /**
     * When true, the group subscribes at construction and again after changeId, even if no
     * subscription was open before.
     */
    private final boolean autoSubscribe;
    /**
     * Set when a GROUP_SUBSCRIBED event arrives and cleared by unsubscribeGroup. It lets a
     * listener added later receive onGroupSubscribed at once.
     */
    private boolean subscribed;
    /**
     * Non-empty exactly while a subscription is open. The same value is the request id of
     * SUBSCRIBE_GROUP and UNSUBSCRIBE_GROUP and the key of the registered callback.
     */
    private String subscriptionId;
    /**
     * Tag values are strings, so GroupTags reads booleans as "1" and "0". The three holders are
     * package-private so that JsonGroup can fill them directly.
     */
    final GroupTags tags = new GroupTags();
    final GroupCaps caps = new GroupCaps();
    final GroupSettings settings = new GroupSettings();
    private AtomicReference<String> orgDomain = new AtomicReference<>(null);

    /**
     * Creates a group without auto-subscribe, so a subscription opens only when the first listener
     * is added.
     */
    public Group2(@NonNull BinderSdk client, @NonNull String groupId) {
        this(client, groupId, false);
    }

    public Group2(@NonNull BinderSdk client, @NonNull String groupId, boolean autoSubscribe) {
        super(client, groupId, null);
        this.autoSubscribe = autoSubscribe;
        // The holders are parsed before any subscription opens. A missing or invalid blob leaves a
        // holder as it was, so its flag getters return their defaults.
        tags.parseJson(getGroupTags());
        caps.parseJson(getGroupCaps());
        settings.parseJson(getGroupSettings());
        if (autoSubscribe) {
            // Runs last, so the subscribe request is built from a fully initialised object.
            subscribeGroup();
        }
    }

    private boolean isAnonymous() {
        // Anonymous groups carry an object id of the form AN_<id>; getId2 strips that prefix when
        // the id field is empty.
        return objectId != null && objectId.startsWith("AN_");
    }

    /**
     * Get the guest role of this group.
     *
     * @return The guest role of group.
     */
    public UserRole getGuestRole() {
        try {
            // guest_role is stored as a JSON string, parsed into a ResponseData and handed to
            // UserRole.parse. Any exception, including one from an empty or malformed value, is
            // logged, and null is returned.
            String role = getString2("guest_role");
            JSONObject jsonObject = new JSONObject(role);
            ResponseData rd = new ResponseData(jsonObject);
            return UserRole.parse(rd, false);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Get the subscription status of the group.
     *
     * @return subscription status.
     */
    public int getSubscriptionStatus() {
        return getInt("subscription_status");
    }

    /**
     * Get the support E-mail of the group.
     *
     * @return The support E-mail of organization.
     */
    public String getSupportEmail() {
        return getString2("support_email");
    }

    /**
     * Get the timezone for this group.
     *
     * @return The unique timezone identifier.
     */
    @NonNull
    public final String getTimezone() {
        String tz = getString2("timezone");
        // An empty or missing timezone field falls back to America/Los_Angeles, which is what lets
        // the result be @NonNull.
        return TextUtils.isEmpty(tz) ? "America/Los_Angeles" : tz;
    }


    /**
     * Get the name of this group.
     *
     * @return The name of group.
     */
    public String getName() {
        return getString2("name");
    }

    /**
     * The OrgConfig_BrandName tag wins over the name field. An empty brand name, which is what a
     * missing tag yields, falls through to getName.
     */
    public final String getDisplayName() {
        final String orgBrandName = getOrgBrandName();
        if (!TextUtils.isEmpty(orgBrandName)) {
            return orgBrandName;
        }
        return getName();
    }

    /**
     * Get the branding color of organization.
     *
     * @return The color format AARRGGBB.
     */
    public final int getBrandingColor() {
        return ColorUtils.parseColor(tags.getString("B_Branding_Color"), 0);
    }

    /**
     * Get the dark mode branding color of organization.
     *
     * @return The color format AARRGGBB.
     */
    public final int getBrandingColorDark() {
        return ColorUtils.parseColor(tags.getString("B_Branding_Color_Dark_Mode"), 0);
    }

    /**
     * Get the URL of the square logo under the org domain.
     *
     * @return The URL, or null if the domain or the logo is missing.
     */
    @Nullable
    public String getOrgUrl() {
        String domain = getOrgDomain();
        String squareLogo = getMainColorSquareLogo();
        // The domain and the Main_Color_Square_Logo tag must both be non-empty. The logo path is
        // then appended after a slash to an https URL on that domain; otherwise the result is
        // null.
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(squareLogo)) {
            return String.format("https://%s/%s", domain, squareLogo);
        }
        return null;
    }

    /**
     * The editable period for content.
     *
     * @return The value of interval in milliseconds.
     */
    public final long getContentEditableInterval() {
        // The settings value is used only when the key exists, so an explicit 0 is kept; a present
        // but non-numeric value yields -1. Without the key the default is 30 * 60 * 1000 =
        // 1,800,000 ms, which is 30 minutes.
        if (hasContentEditableInterval()) {
            return settings.json.optLong("content_editable_interval", -1);
        }
        return 30 * 60 * 1000;
    }

    public String getOrgDomain() {
        // Only a non-empty value sticks. An empty result is read again on the next call, while a
        // cached domain is kept even after GROUP_UPDATED; changeId clears it.
        if (TextUtils.isEmpty(orgDomain.get())) {
            orgDomain.set(getString2("org_domain"));
        }
        return orgDomain.get();
    }

    public String getId2() {
        // Example: with an empty id field and object id AN_abc, substring(3) drops the
        // three-character prefix and returns abc. A group that is not anonymous returns the id
        // field as it was read.
        String id = getString2("id");
        if (TextUtils.isEmpty(id) && isAnonymous()) {
            id = objectId.substring(3);
        }
        return id;
    }

    /**
     * Re-points this group at another org id. An empty id or the current id does nothing, so
     * repeating the call has no effect.
     */
    public void changeId(@NonNull String orgId) {
        if (TextUtils.isEmpty(orgId)) {
            return;
        }
        if (orgId.equals(objectId)) {
            return;
        }
        // Records whether a subscription was open before it is torn down, so that it can be
        // reopened for the new id.
        boolean shouldResubscribe = !TextUtils.isEmpty(subscriptionId);
        if (shouldResubscribe) {
            // Must run before setObjectId, because the UNSUBSCRIBE_GROUP request carries objectId
            // and has to name the old org.
            unsubscribeGroup();
        }
        setObjectId(orgId);
        orgDomain.set(null);
        // The holders are emptied first because parseJson keeps the previous object when the new
        // blob is empty or invalid. Without this reset, the old org's flags would carry over to
        // the new one.
        tags.setJson(JsonUtils.getEmptyObject());
        caps.setJson(JsonUtils.getEmptyObject());
        settings.setJson(JsonUtils.getEmptyObject());
        tags.parseJson(getGroupTags());
        caps.parseJson(getGroupCaps());
        settings.parseJson(getGroupSettings());
        // subscribeGroup reads objectId, so it runs only after the id and the config have been
        // switched.
        if (shouldResubscribe || autoSubscribe) {
            subscribeGroup();
        }
    }

    public String getGroupSettings() {
        return getString2("group_settings");
    }

    public String getGroupTags() {
        return getString2("group_tags");
    }

    public String getInvitationToken() {
        return getString2("invitation_token");
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLong("invitation_token_last_updated_time");
    }

    public boolean canScheduleMeet() {
        return getBoolean("can_schedule_meet");
    }

    public boolean hasWechatIntegration() {
        return getBoolean("has_wechat_integration");
    }

    public boolean hasWhatsappIntegration() {
        return getBoolean("has_whatsapp_integration");
    }

    public boolean hasLineIntegration() {
        return getBoolean("has_line_integration");
    }

    public String getWebappId() {
        return getString2("webapp_id");
    }

    /**
     * Get the client support E-mail of the group.
     *
     * @return The support E-mail of customers.
     */
    public String getClientSupportEmail() {
        return getString2("client_support_email");
    }

    private void subscribeGroup() {
        // A fresh UUID serves as both the request id and the callback key. unsubscribeGroup uses
        // the same value to cancel both.
        subscriptionId = UUID.randomUUID().toString();
        // Both callback methods handle a response the same way. Success with data goes to
        // handleEvents2, an ERROR status goes to every listener through notifyError, and any other
        // status is dropped.
        client.registerCallback(subscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onSubscriptionUpdate(ApiResponse response, String topic) {
                if (response.isSuccess()) {
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        handleEvents2(responseData);
                    }
                } else if (response.getStatus() == ApiResponse.ResponseStatus.ERROR) {
                    notifyError(response.getErrorCode(), response.getErrorMessage());
                }
            }

            @Override
            public void onResponse(ApiResponse response, String topic) {
                Log.d(TAG, "subscribe(), resp={}", response);
                if (response.isSuccess()) {
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        handleEvents2(responseData);
                    }
                } else if (response.getStatus() == ApiResponse.ResponseStatus.ERROR) {
                    notifyError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });

        ApiRequest request = new ApiRequest("SUBSCRIBE_GROUP");
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);
        request.setObjectId(objectId);
        Log.d(TAG, "subscribe(), request={}", request);
        // Posted only after the callback has been registered under subscriptionId.
        client.postRequest(request);
    }

    private void unsubscribeGroup() {
        // Does nothing when no subscription is open, so a repeated call or a call from cleanup
        // after a teardown has no effect.
        if (!TextUtils.isEmpty(subscriptionId)) {
            ApiRequest request = new ApiRequest("UNSUBSCRIBE_GROUP");
            request.setRequestId(subscriptionId);
            request.setObjectId(objectId);
            Log.d(TAG, "unsubscribe(), request={}", request);
            // Sent with no callback, so no reply is handled. The local callback is then
            // unregistered and the id and subscribed flag are cleared, so the next addListener or
            // changeId opens a new subscription.
            client.sendRequest(request, null);
            client.unregisterCallback(subscriptionId);
            subscriptionId = null;
            subscribed = false;
        }
    }

    private void handleEvents2(@NonNull ResponseData responseData) {
        // All events in one response are folded into two flags, so the holders are reparsed and
        // each listener is notified at most once per response. Example: two GROUP_UPDATED events
        // and one GROUP_SUBSCRIBED give one reparse and, for each listener, onGroupSubscribed
        // followed by onGroupUpdated.
        boolean shouldUpdateEntity = false;
        boolean shouldSubscribeGroup = false;
        List<ResponseData> events = responseData.getList("event");
        for (ResponseData evt : events) {
            String eventName = evt.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);
            if ("GROUP_UPDATED".equals(eventName)) {
                shouldUpdateEntity = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                shouldSubscribeGroup = true;
                subscribed = true;
            } else {
                // Unknown event names are only logged; they trigger neither a reparse nor a
                // notification.
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }
        if (shouldUpdateEntity || shouldSubscribeGroup) {
            // The config is reparsed before listeners run, so their callbacks already read the new
            // flags.
            tags.parseJson(getGroupTags());
            caps.parseJson(getGroupCaps());
            settings.parseJson(getGroupSettings());
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback without disturbing this loop.
            List<GroupListener> copy = new ArrayList<>(listeners);
            for (GroupListener l : copy) {
                if (shouldSubscribeGroup) {
                    l.onGroupSubscribed();
                }
                if (shouldUpdateEntity) {
                    l.onGroupUpdated();
                }
            }
        }
    }

    private void notifyError(int code, String msg) {
        // The error code and message are passed unchanged to each listener, over a copy of the set
        // as in handleEvents2.
        List<GroupListener> copy = new ArrayList<>(listeners);
        for (GroupListener l : copy) {
            l.onError(code, msg);
        }
    }

    public void addListener(GroupListener listener) {
        // A null listener or one that is already registered causes no subscribe and no callback.
        if (listener == null) {
            return;
        }
        if (listeners.add(listener)) {
            // The first listener of a group with no open subscription opens one. Its
            // onGroupSubscribed then arrives through handleEvents2 along with any other listeners.
            if (TextUtils.isEmpty(subscriptionId)) {
                subscribeGroup();
            } else {
                Log.d(TAG, "subscribe(), count={}", listeners.size());
                // A listener that joins an already subscribed group gets onGroupSubscribed right
                // away instead of waiting for an event.
                if (subscribed) {
                    listener.onGroupSubscribed();
                }
            }
        } else {
            Log.w(TAG, "subscribe failed, add listener error!");
        }
    }

    public void removeListener(GroupListener listener) {
        if (listener == null) {
            return;
        }
        // Removing the last listener leaves the subscription open. Only unsubscribeGroup closes
        // it, and it is reached through cleanup or changeId.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    public void cleanup() {
        // Listeners are dropped first, then the subscription. Each step is skipped when there is
        // nothing to drop, so a second cleanup does nothing.
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribeGroup();
        }
    }

    public final boolean isShowCallInClientPortal() {
        // Tag flags go through GroupTags.getBoolean: "1" is true, "0" is false, and a missing,
        // empty or any other value gives the default passed here.
        return tags.getBoolean("Show_Call_In_ClientPortal", false);
    }

    public final boolean isClientNotificationSettingsEnabled() {
        return tags.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean isShowBinderEmailAddress() {
        return tags.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean isAcdShowAddFile() {
        return tags.getBoolean("API_Acd_Show_Add_File", true);
    }

    public final String getMainColorRectangleLogo() {
        return tags.getString("Main_Color_Rectangle_Logo");
    }

    public final boolean isConversationEmailAddressForClientEnabled() {
        return tags.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public final boolean canEditClientDisplayId() {
        return tags.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final String getMainColorRectangleLogoLeft() {
        return tags.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final boolean isShowDeletedUserName() {
        return tags.getBoolean("Show_Deleted_User_Name", true);
    }

    public final boolean canEditInternalDisplayId() {
        return tags.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    public final String getMainColorSquareLogo() {
        return tags.getString("Main_Color_Square_Logo");
    }

    public final boolean isShowHelpSupport() {
        return tags.getBoolean("Show_Help_Support", true);
    }

    public final boolean canEditInternalPersonalInfo() {
        return tags.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    public final String getMainWhiteRectangleLogo() {
        return tags.getString("Main_White_Rectangle_Logo");
    }

    public final boolean isShowInviteInMeeting() {
        return tags.getBoolean("UI_ShowInviteInMeeting", true);
    }

    public final boolean isStartWithRecording() {
        return tags.getBoolean("START_WITH_RECORDING", false);
    }

    public final String getVendorLogoUrl() {
        return tags.getString("Belrazo_Logo_Url");
    }

    public final boolean isAnyoneStartRecordingEnabled() {
        return tags.getBoolean("enable_anyone_start_recording", false);
    }

    public final String getOfficeHour() {
        return getString2("office_hour");
    }

    public final boolean isShowMeetVideo() {
        return tags.getBoolean("Show_Meet_Video", true);
    }

    public final boolean canClientAccessMobileWeb() {
        return tags.getBoolean("Client_Can_Access_Mobile_Web", false);
    }

    public final boolean isShowMeetingRecordingMsg() {
        return tags.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isExposeContactInfoToClients() {
        // Settings and caps flags use plain optBoolean, not the "1"/"0" rule that applies to tags.
        return settings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean isShowTodo() {
        return tags.getBoolean("Show_Todo", false);
    }

    public final boolean isSaveMeetingFiles() {
        return tags.getBoolean("save_meeting_files", true);
    }

    public final long getSessionTimeoutInterval() {
        // optLong yields 0 when the tag is missing or cannot be read as a number.
        return tags.getLong("Session_Timeout_Interval");
    }

    /** The session timeout the org sets for its clients; 0 when not set. */
    public final long getSessionTimeoutClient() {
        return tags.getLong("Session_Timeout_Client");
    }

    public final boolean isShowTransaction() {
        return tags.getBoolean("Show_Transaction", false);
    }

    public final boolean isScheduleMeetingEnabled() {
        return tags.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    public final boolean isMeetingFileSharingAllowed() {
        return tags.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // Stored as a disable flag, so the result is inverted: a missing key means recording
        // sharing is enabled.
        return !settings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final boolean isShowMeetShareScreen() {
        return tags.getBoolean("Show_Meet_Share_Screen", true);
    }

    public final String getWhitePoweredByLogo() {
        return tags.getString("White_Logo_Belrazo_Powerby");
    }

    public final boolean isUseNewCb() {
        return tags.getBoolean("Use_New_CB", false);
    }

    public final boolean isShowAddFile() {
        return tags.getBoolean("Show_Add_File", true);
    }

    public final boolean isUserCreationDisabled() {
        return caps.getBoolean("disable_user_creation", false);
    }

    public final boolean hasContentEditableInterval() {
        // Checks whether the key is present, not its value, reading settings.json directly.
        // getContentEditableInterval depends on this to tell an explicit value from no value.
        return settings.json.has("content_editable_interval");
    }

    public final boolean isAcknowledgementEnabled() {
        return tags.getBoolean("Enable_Acknowledgement", true);
    }

    public final boolean isApprovalEnabled() {
        return tags.getBoolean("Enable_Approval", true);
    }

    public final boolean hasMessagingIntegration() {
        // True when any of the three messaging integrations is present. JsonGroup overrides each
        // of the three checks.
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    public final boolean isAttendeeAnnotateInMeetEnabled() {
        return tags.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public final boolean isAttendeeChatInMeetEnabled() {
        return tags.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final boolean isCbProxyEnabled() {
        return tags.getBoolean("enable_cb_proxy", false);
    }

    public final boolean isCalendarEnabled() {
        return tags.getBoolean("Enable_Calendar", true);
    }

    public final boolean isHideActionEntries() {
        return tags.getBoolean("Hide_Action_Entries", false);
    }

    public final boolean isCallEnabled() {
        return tags.getBoolean("Enable_Call", true);
    }

    public final boolean isHideTermsPolicy() {
        return tags.getBoolean("Hide_Terms_Policy", false);
    }

    public final boolean isDirectInvitationEnabled() {
        return caps.getBoolean("enable_direct_invitation", false);
    }

    public final boolean isIgnoreEmailVerification() {
        return caps.getBoolean("ignore_email_verification", false);
    }

    public final boolean isFileRequestEnabled() {
        return tags.getBoolean("Enable_File_Request", true);
    }

    public final boolean isTwoFactorTrustDeviceEnabled() {
        return caps.getBoolean("enable_2fa_trust_device", true);
    }

    public final boolean isHostPresenterChatInMeetEnabled() {
        return tags.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    public final boolean isAcdEnabled() {
        return caps.getBoolean("enable_acd", false);
    }

    public final boolean isMeetAutoRecordingEnabled() {
        return settings.getBoolean("enable_meet_auto_recording", false);
    }

    public final boolean isClientDeleteAccountEnabled() {
        return caps.getBoolean("enable_client_delete_account", false);
    }

    public final boolean isMeetPasswordEnabled() {
        return settings.getBoolean("enable_meet_password", false);
    }

    public final boolean isClientSelfSignupEnabled() {
        return settings.getBoolean("enable_client_self_signup", false);
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return caps.getBoolean("enable_phone_number_sign_up", false);
    }

    public final boolean isContentLibraryEnabled() {
        return settings.getBoolean("enable_content_library", true);
    }

    public final boolean isPresenceStatusEnabled() {
        return tags.getBoolean("Enable_Presence_Status", true);
    }

    public final boolean isCopyToEnabled() {
        return tags.getBoolean("enable_copy_to", true);
    }

    public final boolean hasPushPrivacy() {
        return caps.getBoolean("has_push_privacy", false);
    }

    public final boolean isEditingClientNameDisabled() {
        return tags.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isQrCodeEnabled() {
        return tags.getBoolean("Enable_QRCode", true);
    }

    public final boolean isESignEnabled() {
        return tags.getBoolean("enable_e-sign", true);
    }

    public final boolean isRecordingMeetingsEnabled() {
        return tags.getBoolean("Enable_Recording_Meetings", true);
    }

    public final boolean isDigestEmailEnabled() {
        return settings.getBoolean("enable_digest_email", false);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return tags.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean hasMeetAutoRecordingSetting() {
        // Lets callers tell an explicit false from the default of isMeetAutoRecordingEnabled by
        // checking only whether the key exists.
        return settings.hasKey("enable_meet_auto_recording");
    }

    public final boolean isShowPreviewsForLinks() {
        return tags.getBoolean("Show_Previews_for_Links", true);
    }

    public boolean isFlowTemplateLibraryEnabled() {
        return settings.getBoolean("enable_flow_template_library", false);
    }

    public final boolean isVcfEnabled() {
        return tags.getBoolean("Enable_VCF", true);
    }

    public final boolean isIdleAlertEnabled() {
        return tags.getBoolean("Enable_Idle_Alert", false);
    }

    public final boolean isVoiceMessageEnabled() {
        return tags.getBoolean("Enable_Voice_Message", true);
    }

    public final boolean isFileUploadEnabled() {
        return tags.getBoolean("enable_file_upload", false);
    }

    public final boolean isWelcomeMessageEnabled() {
        return tags.getBoolean("Enable_Welcome_Message", true);
    }

    public final String getOrgBrandName() {
        return tags.getString("OrgConfig_BrandName");
    }

    public final boolean isOnlineBilling() {
        return caps.getBoolean("is_online_billing", false);
    }

    public final boolean isPasswordShowButtonEnabled() {
        return tags.getBoolean("Enable_Password_Show_Button", true);
    }

    public final boolean isPhoneNumberPrimarySignUp() {
        // Needs both caps to be set: the phone sign-up switch and the primary-phone flag.
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhoneNumber();
    }

    public final boolean isPrivateMeetEnabled() {
        return settings.getBoolean("enable_private_meet", false);
    }

    public String getGroupCaps() {
        return getString2("group_caps");
    }

    public final boolean isServiceRequestEnabled() {
        return caps.getBoolean("enable_service_request", false);
    }

    public final long getClientSessionTimeout() {
        // Reads the same tag as getSessionTimeoutClient.
        return tags.getLong("Session_Timeout_Client");
    }

    public final boolean isShareFileWarningEnabled() {
        return tags.getBoolean("Enable_Share_File_Warning", false);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return caps.getBoolean("enable_channel_subscription", false);
    }

    public final boolean isUserBehaviorLoggingEnabled() {
        return tags.getBoolean("Enable_User_Behavior_Logging", true);
    }

    public final boolean isPrimarySignUpPhoneNumber() {
        return caps.getBoolean("primary_sign_up_phone_number", false);
    }

    /**
     * Tag blobs hold string values, so booleans are encoded as "1" and "0". Example: "1" gives
     * true and "0" gives false, while "true", "yes" or an absent tag (read as "") all fall back to
     * def.
     */
    static final class GroupTags extends JsonConfig {

        @Override
        protected final boolean getBoolean(String name, boolean def) {
            String value = getString(name);
            if (TextUtils.isEmpty(value)) {
                return def;
            } else if ("1".equals(value)) {
                return true;
            } else if ("0".equals(value)) {
                return false;
            } else {
                return def;
            }
        }
    }

    /**
     * Reads booleans with plain optBoolean, unlike GroupTags.
     */
    static final class GroupSettings extends JsonConfig {

    }

    static final class GroupCaps extends JsonConfig {

    }

    /**
     * Holds one JSON object that the getters read with fallbacks. parseJson replaces it only when
     * parsing succeeds, while setJson replaces it outright.
     */
    private static class JsonConfig {
        protected JSONObject json = JsonUtils.getEmptyObject();

        final void parseJson(String raw) {
            // Empty input keeps the current object. Callers that need a clean slate call setJson
            // first, as changeId does.
            if (TextUtils.isEmpty(raw)) {
                return;
            }
            try {
                json = new JSONObject(raw);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", raw);
            }
        }

        final void setJson(@NonNull JSONObject json) {
            this.json = json;
        }

        protected boolean getBoolean(String name, boolean def) {
            return json.optBoolean(name, def);
        }

        protected long getLong(String name) {
            return json.optLong(name);
        }

        final String getString(String name) {
            // optString returns "" for a missing key, which is why the tag getters test emptiness
            // rather than null.
            return json.optString(name);
        }

        protected boolean hasKey(String key) {
            return json.has(key);
        }
    }

    /**
     * Callbacks fired by handleEvents2 and notifyError. For a single response, onGroupSubscribed
     * comes before onGroupUpdated.
     */
    public interface GroupListener {
        void onGroupUpdated();

        void onGroupSubscribed();

        void onError(int errCode, String errMsg);
    }

    public int getStatus() {
        return getInt("status");
    }

    public final boolean isSignUpEnabled() {
        return caps.getBoolean("enable_self_sign_up", false);
    }

    public final boolean isSelfSignUpEnabled() {
        // Alias of isSignUpEnabled, which reads the enable_self_sign_up cap.
        return isSignUpEnabled();
    }

    public String getGroupId() {
        return getId2();
    }

    public final boolean isForwardMessageEnabled() {
        // Stored as a disable flag, so the result is inverted and a missing key means forwarding
        // is enabled.
        return !settings.getBoolean("disable_forward_message", false);
    }

    public final boolean isColorMainLogoEnabled() {
        // Checks only that the Main_Color_Rectangle_Logo tag is non-empty; this is the same tag
        // getMainColorRectangleLogo returns.
        return !TextUtils.isEmpty(tags.getString("Main_Color_Rectangle_Logo"));
    }

    public final boolean isShowMeetLink() {
        return tags.getBoolean("Show_Meet_Link", true);
    }

    public final boolean isUiEnableScheduleMeeting() {
        return isScheduleMeetingEnabled();
    }

    public final boolean isAllowMeetingFilesharing() {
        // Reads a different tag from isMeetingFileSharingAllowed, which reads
        // allow_meeting_filesharing, so the two results can differ.
        return tags.getBoolean("Allow_Meeting_File_Sharing", true);
    }

    public final boolean isBinderOpen() {
        // Inverted disable flag: a missing key means binders are open.
        return !settings.getBoolean("disable_binder_open", false);
    }

    public boolean isPhoneSignUpPrimary() {
        // A plain entity field, unlike isPhoneNumberPrimarySignUp, which combines two caps.
        return getBoolean("is_phone_sign_up_primary");
    }

    public boolean isChatEnabledForHost() {
        return getBoolean("is_chat_enabled_for_host");
    }

    public boolean isChatEnabledForAttendee() {
        return getBoolean("is_chat_enabled_for_attendee");
    }

    public boolean isScanEnabled() {
        return getBoolean("is_scan_enabled");
    }

    public boolean isHideCaller() {
        return getBoolean("is_hide_caller");
    }

    public boolean hasPendingRequest() {
        return getBoolean("has_pending_request");
    }

    public boolean isSignedIn() {
        return getBoolean("is_signed_in");
    }

    /** The org's cover image: a full URL or a path under the org's domain. */
    public String getCoverUrl() {
        return getString2("cover_url");
    }

    public int getPlanType() {
        return getInt("plan_type");
    }

    public boolean isEventTrackEnabled() {
        return getBoolean("is_event_track_enabled");
    }

    /** Whether the quick-connect QR code is shown: the org's QR code switch. */
    public boolean isQrCodeVisible() {
        return isQrCodeEnabled();
    }

    public String getQrCodeText() {
        return getString2("qr_code_text");
    }

    public boolean isWhatsAppEnabled() {
        return hasWhatsappIntegration();
    }

    public boolean isWeChatEnabled() {
        return hasWechatIntegration();
    }

    public boolean isLineEnabled() {
        return hasLineIntegration();
    }

    public boolean isInvitationMessageEnabled() {
        return getBoolean("is_invitation_message_enabled");
    }

    public boolean isSendInvitationMessageEnabled() {
        return isInvitationMessageEnabled();
    }

    public boolean isInviteByEmailEnabled() {
        return getBoolean("is_invite_by_email_enabled");
    }

    public boolean isInviteByPhoneEnabled() {
        return getBoolean("is_invite_by_phone_enabled");
    }

    /** Action entries are hidden by the org (tag Hide_Action_Entries). */
    public boolean isActionsDisabled() {
        return isHideActionEntries();
    }

    public boolean isActionsHidden() {
        // Reads the same Hide_Action_Entries tag as isActionsDisabled and isHideActionEntries.
        return isHideActionEntries();
    }

    public boolean isOrgPublicBoard() {
        return getBoolean("is_org_public_board");
    }

    public String getWhiteLogoBelrazoPoweredBy() {
        return getWhitePoweredByLogo();
    }

    public String getBrandName() {
        return getOrgBrandName();
    }

    /** Files may be sent in chats: the org's file upload switch. */
    public boolean isChatFileEnabled() {
        return isFileUploadEnabled();
    }

    public boolean isMeetPermitted() {
        return canScheduleMeet();
    }

    public boolean isUserIdEnabledForExternal() {
        return getBoolean("is_user_id_enabled_for_external");
    }

    public boolean isUserIdEnabledForInternal() {
        return getBoolean("is_user_id_enabled_for_internal");
    }

    public boolean isSocialEnabled() {
        return getBoolean("is_social_enabled");
    }

    public boolean isInviteDisabled() {
        return getBoolean("is_invite_disabled");
    }

    public boolean isPhoneNumberEnabled() {
        return getBoolean("is_phone_number_enabled");
    }

    public boolean isClientCanAccessMobileWeb() {
        return canClientAccessMobileWeb();
    }

    /** Id of the org's logo resource. */
    public String getLogoId() {
        return getString2("logo_id");
    }

    /** The org's single sign-on address ("" without SSO). */
    public String getSsoUrl() {
        return getString2("sso_url");
    }

    // ---- org settings callers read through GroupManager.getOrgConfig() ----

    /** Members may not edit binders of the org: wins over isUnrestrictedMode. */
    public final boolean isRestrictedMode() {
        return settings.getBoolean("restricted_mode", false);
    }

    public final boolean isUnrestrictedMode() {
        return settings.getBoolean("unrestricted_mode", false);
    }

    /** The text shown in place of a contact's hidden info. */
    public final String getHiddenInfoText() {
        return tags.getString("Hidden_Info_Text");
    }

    public final boolean isEditEmailDisabled() {
        return settings.getBoolean("disable_edit_email", false);
    }

    /** Joining a meet of the org needs an invitation. */
    public final boolean isInvitationRequired() {
        return settings.getBoolean("meet_invitation_required", false);
    }

    /** The org allows video in meets. */
    public final boolean isVideoAllowed() {
        return isShowMeetVideo();
    }

    /** Meet participants may invite others. */
    public final boolean isInviteAllowed() {
        return isShowInviteInMeeting();
    }

    public boolean isEnterprise() {
        return getBoolean("is_enterprise");
    }

    /** A local (personal) org. */
    public boolean isLocal() {
        return getBoolean("is_local");
    }

    public boolean isBasicPlan() {
        return getBoolean("is_basic_plan");
    }
}
