/*
 * Decides which entries of an add-file menu may appear, and with which icon and title, for entries
 * keyed by small integer ids shared by every table here. Each nested rule class answers one
 * question for an id, such as the chat type, the binder's kind and chat config, the OS level,
 * config switches, session permissions, or a group's option bits. MenuIdMapper translates between
 * these internal ids and the external numbers stored in shared preferences. The class-level tables
 * are filled once in static initializers. FeatureFlagRule's initializer reads
 * MenuResources.provider, so MenuResources is always initialized before it.
 */
package app.addfile;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import app.binder.model.Group2;

import app.callback.ProfileInteractorImpl;

import app.util.BinderUtil2;

import chat.feed.FeedKey;

import app.config2.ConfigManager;

import app.board.BinderFeatures;
import app.board.SessionManager;

import galdaza.MeetFeatureConfig;

import core.AppContext;
import core.PageView;

import icons.MenuIconProvider;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddMenuHelper {

    /**
     * True only for the four item-creation type strings; null or any other string yields false,
     * since TextUtils.equals treats null as unequal to a non-null string.
     */
    private static boolean isNewItemType(String addtype) {
        return TextUtils.equals(addtype, "NEW_APPROVAL") ||
                        TextUtils.equals(addtype, "NEW_ACKNOWLEDGEMENT") ||
                        TextUtils.equals(addtype, "NEW_FILE_REQUEST") ||
                        TextUtils.equals(addtype, "NEW_TODO");
    }

    // ids of the cloud storage entries
    public static boolean isCloudSource(int internalId) {
        // Id 24 is listed here but has no row in the flag, id-map or icon tables, so for it only
        // the provider and feed-key checks apply.
        return internalId == 24 || internalId == 140 || internalId == 150 || internalId == 160 || internalId == 170;
    }

    /**
     * Checks that depend on the client's link state or profile rather than the chat; ids other
     * than 9 and 8 always pass.
     */
    static final class MepMenuRule {
        static boolean isAllowed(final int internalId) {
            switch (internalId) {
                case 9:
                    return MepClient.isLinked();
                case 8:
                    return ProfileInteractorImpl.getInstance().getBinderInfo().isHostVideoOn();
                default:
                    return true;
            }
        }
    }

    /**
     * A rule class to determine if the menu-item is enabled depending on the input binder.
     */
    static final class BinderEntryRule {
        /**
         * Returns false as soon as any rule rejects the id, otherwise true; a null binder skips
         * every check and allows the entry.
         */
        static boolean isAllowedFor(final Binder2 binder, final int internalId) {
            if (binder == null) return true;
            // The controller is looked up per call by the binder's object id; when none is
            // registered, config stays null and the config-based checks below are skipped rather
            // than failed.
            final ChatControllerImpl ctrl = (ChatControllerImpl)ActionListenerManager.getInstance().getObject(binder.getObjectId(), "ChatController");
            //无法获取控制器，先采用默认权限
            final ChatConfig config = ctrl == null ? null : ctrl.getChatConfig();
            switch (internalId) {
                case 110:
                    if (config != null && !config.isLocationEnabled()) return false;
                    break;
                case 34:
                    if (config != null && !config.isTodoEnabled()) return false;
                    final UserBinder userBinder = binder.getUserBoard();
                    if (userBinder != null && userBinder.isOrgPublicBoard()) return false;
            }
            // subclass requirements for each binder type
            if (BinderUtil2.isChannelEntity(binder)) { // channel's capability
                // Channels use an allow-list, so for example id 110 passes the config check above
                // yet is still rejected here by the default branch.
                switch (internalId) {
                    case 8:
                    case 20:
                    case 30:
                    case 40:
                    case 70:
                    case 500:
                        return true;
                    default:
                        return false;
                }
            } else if (binder.isAcd()) {
                // ACD binders also use an allow-list, which differs from the channel list by
                // allowing 11 and not 8 or 70.
                switch (internalId) {
                    case 11:
                    case 20:
                    case 30:
                    case 40:
                    case 500:
                        return true;
                    default:
                        return false;
                }
            } else if (binder.isStandardType()){
                // Standard binders use a deny-list instead: only ids 31 to 34 are removed and
                // everything else falls through to true.
                switch (internalId) {
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                        return false;
                }
            }
            // Binders matching none of the three kinds get no type-specific restriction.
            return true;
        }
    }

    /**
     * Built once per chat type string; ids never put into the table are allowed by default in
     * isAllowed.
     */
    static final class ChatTypeFilter {
        /**
         * Keyed by internal id, valued with whether that entry is shown for the chat type given to
         * the constructor.
         */
        private final SparseBooleanArray allowedTypes = new SparseBooleanArray(16);

        /**
         * Each flag is an exact, case-sensitive match, so a null or unknown chat type leaves all
         * flags false; then for example 10 and 70 are hidden while 100, 60 and 50 are shown.
         */
        ChatTypeFilter(final String chatType) {
            final boolean isFeedChat = TextUtils.equals(chatType, "CHAT");
            final boolean isFilesChat = TextUtils.equals(chatType, "FILES");
            final boolean isFlowChat = TextUtils.equals(chatType, "FLOW");
            final boolean isMEETChat = TextUtils.equals(chatType, "MEET");
            final boolean isSupportRequestChat = TextUtils.equals(chatType, "SR");
            final boolean isItemType = AddMenuHelper.isNewItemType(chatType);
            final boolean isLEAVE_MESSAGE = TextUtils.equals(chatType, "LEAVE_MESSAGE");
            final boolean isMeetChat = TextUtils.equals(chatType, "MEET_CHAT");
            final boolean isFileRequest = TextUtils.equals(chatType, "FILE_REQUEST_ADD_FILE");
            final boolean isAction = TextUtils.equals(chatType, "actions");
            // rule
            this.allowedTypes.put(-20, false);
            // Ids -20 and -10 are hidden for every chat type; -10 is also the key toInternalId
            // uses for unknown external ids.
            this.allowedTypes.put(-10, false);
            this.allowedTypes.put(10, isFilesChat);
            this.allowedTypes.put(70, isFeedChat || isFilesChat);
            // Negated entries list the chat types that hide the id; for "actions" this yields
            // false, as it does for 110, 80, 500 and 30.
            this.allowedTypes.put(100, !(isMEETChat || isSupportRequestChat || isMeetChat || isLEAVE_MESSAGE || isItemType || isFileRequest || isAction));
            this.allowedTypes.put(60, !(isFlowChat || isSupportRequestChat || isMeetChat || isLEAVE_MESSAGE || isItemType || isFileRequest || isAction));
            this.allowedTypes.put(50, !(isFlowChat || isSupportRequestChat || isMeetChat || isLEAVE_MESSAGE || isItemType || isFileRequest || isAction));
            this.allowedTypes.put(34, isFeedChat || isAction);
            this.allowedTypes.put(11, isFeedChat || isFilesChat || isFlowChat || isLEAVE_MESSAGE || isItemType || isFileRequest);
            this.allowedTypes.put(9, isFlowChat || isMEETChat || isItemType || isFileRequest);
            this.allowedTypes.put(110, !(isSupportRequestChat || isMeetChat || isLEAVE_MESSAGE || isItemType || isFileRequest || isAction));
            this.allowedTypes.put(500, !(isSupportRequestChat || isAction));
            this.allowedTypes.put(80, !(isSupportRequestChat || isMeetChat || isLEAVE_MESSAGE || isItemType || isFileRequest || isAction));
            this.allowedTypes.put(30, !(isMeetChat || isAction));
            this.allowedTypes.put(8, isFeedChat || isFilesChat || isMEETChat || isItemType || isFileRequest || isAction);
            this.allowedTypes.put(31, isFeedChat || isAction);
            this.allowedTypes.put(32, isFeedChat || isAction);
            this.allowedTypes.put(33, isFeedChat || isAction);
            // The !isAction term can never change the result because the item types and "actions"
            // are distinct strings; the entry shows only for the four item types.
            this.allowedTypes.put(370, isItemType && !isAction);
            this.allowedTypes.put(40, !isAction);
            this.allowedTypes.put(20, !isAction);
        }

        /**
         * indexOfKey is a binary search; a negative index means the id has no rule and is allowed,
         * so with "actions" id 10 is hidden but an unlisted id such as 140 passes.
         */
        boolean isAllowed(final int internalId) {
            final int index = this.allowedTypes.indexOfKey(internalId);
            return index < 0 || this.allowedTypes.valueAt(index);
        }
    }

    /**
     * Ids 11 and 70 need API level 21 or higher; all other ids pass on any level.
     */
    static final class AndroidVersionRule {
        static boolean isSupported(final int internalId) {
            switch (internalId) {
                case 11:
                case 70:
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        return false;
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Combines resource-backed config switches for some ids with a per-user allow set for
     * cloud-source ids.
     */
    static final class FeatureFlagRule {
        /**
         * Maps an internal id to a boolean resource id whose value is read through ConfigManager
         * each time isEnabled is called.
         */
        private static final SparseIntArray boolResIds;
        /**
         * Filled only in the static initializer, so feed keys that appear after this class is
         * first used are not seen.
         */
        private static SparseBooleanArray overrides;

        static {
            boolResIds = new SparseIntArray(8);
            boolResIds.put(34,                       R.bool.enable_todo);          // switch for new todo
            boolResIds.put(110,                      R.bool.file_import_entry_location);
            boolResIds.put(500,                      R.bool.enable_more);        // more
            boolResIds.put(11,                       R.bool.file_import_entry_scan);
            boolResIds.put(80,                       R.bool.file_import_entry_web);
            // Initialize the cloud feed key overrides.
            overrides = new SparseBooleanArray(0);
            // Reading MenuResources.provider runs MenuResources' static initializer first; if no
            // page view or provider exists, overrides stays empty and every cloud source is
            // disabled.
            if (MenuResources.provider != null) {
                final List<FeedKey> feedKeys = MenuResources.provider.getFeedKeys();
                if (feedKeys != null) {
                    overrides = new SparseBooleanArray(feedKeys.size());
                    for (final FeedKey feedKey : feedKeys) {
                        // Every feed key type is stored as true; duplicate types just overwrite
                        // the same key.
                        overrides.put(feedKey.getType(), true);
                    }
                }
            }
        }

        static boolean isEnabled(final int internalId) {
            // Cloud ids never consult boolResIds: they are enabled only when a feed key of the
            // same type was present, for example 150 is off unless some feed key has type 150.
            if (isCloudSource(internalId)) {
                // check if current user allows the feature of the internal id or not.
                final int i = overrides.indexOfKey(internalId);
                return i >= 0 && overrides.valueAt(i);
            }
            final int i = boolResIds.indexOfKey(internalId);
            // Ids with no mapped resource, such as 20 or 30, are enabled; mapped ids follow the
            // config value of their resource.
            return i < 0 || ConfigManager.getInstance().isEnabled(boolResIds.valueAt(i));
        }
    }

    /**
     * Session-permission and meeting-setting checks, with item-creation and file-request chat
     * types exempt from some of them.
     */
    static final class AclConfig {
        private final boolean flowOnly;
        private      boolean isActionType;
        private final boolean aclIgnored;     // enable the entries, which are disabled by acl, for new item, file request

        /**
         * Only exact matches set the flags; the debug log records whether the ACL exemption
         * applies to this instance.
         */
        AclConfig(final String chatType) {
            this.flowOnly = TextUtils.equals(chatType, "FLOW");
            this.isActionType = TextUtils.equals(chatType, "actions");
            this.aclIgnored = AddMenuHelper.isNewItemType(chatType)
                    || TextUtils.equals(chatType, "FILE_REQUEST_ADD_FILE");
            Log.d("ACLConfig", "ACLConfig: isACLIgnored={}", Boolean.valueOf(this.aclIgnored));
        }

        boolean canShow(final int internalId) {
            // The chat manager is fetched on every call; when it is null, most permission checks
            // below default to allowed.
            final BinderFeatures binderAcls = SessionManager.getInstance().getChatManager();
            switch (internalId) {
                case 11:
                    // The aclIgnored shortcut exists only for ids 11, 20, 40 and 30; all other ids
                    // are checked the same way for every chat type.
                    if (aclIgnored) return true;
                    return MeetFeatureConfig.canAddFileOverall() && MeetFeatureConfig.getSettingsStore().isAutoStartVideoAllowed();
                case 20:
                    if (aclIgnored) return true;
                    return MeetFeatureConfig.canAddFileOverall() && MeetFeatureConfig.getSettingsStore().isRecordingAllowed();
                case 40:
                    if (aclIgnored) return true;
                    return MeetFeatureConfig.canAddFileOverall() && MeetFeatureConfig.getSettingsStore().isLegacyFeatureOne();
                case 50:
                    // Ids 50, 70, 31, 32 and 33 depend only on the session permission, so they are
                    // shown whenever no permission object exists.
                    return binderAcls == null || binderAcls.canCreateClip();
                case 60:
                    return (binderAcls == null || binderAcls.canCaptureImage()) && MeetFeatureConfig.getSettingsStore().isLegacyFeatureThree();
                case 70:
                    return binderAcls == null || binderAcls.canCreateWhiteboard();
                case 80:
                    return MeetFeatureConfig.getSettingsStore().isClipScreenAllowed();
                case 100:
                    return (binderAcls == null || binderAcls.isVcfEnabled()) && MeetFeatureConfig.getSettingsStore().isAutoJoinVoipAllowed();
                case 110:
                    return (binderAcls == null || binderAcls.canCreateLocation()) && MeetFeatureConfig.getSettingsStore().canDownloadFilesInMeet();
                case 130:
                    return MeetFeatureConfig.canAddFileOverall();
                case 30:
                    if (aclIgnored) return true;
                    return MeetFeatureConfig.canAddFileOverall() && MeetFeatureConfig.getSettingsStore().isLegacyFeatureTwo();
                case 31:
                    return binderAcls == null || binderAcls.isApprovalEnabled();
                case 32:
                    return binderAcls == null || binderAcls.isAcknowledgementEnabled();
                case 33:
                    return binderAcls == null || binderAcls.isFileRequestEnabled();
                case 34:
                    // Unlike the other permission cases, id 34 is hidden when there is no
                    // permission object, and shown only if signatures are enabled.
                    return binderAcls != null && binderAcls.isSignatureEnabled();
                case 9:
                    // Parsed as (flowOnly && binderAcls != null) ? canStartRecording() : true, so
                    // recording permission matters only in a FLOW chat with a permission object.
                    return this.flowOnly && binderAcls != null ? binderAcls.canStartRecording() : true;
                case 8:
                    // With no permission object id 8 is allowed; otherwise the "actions" chat type
                    // adds the requirement that at least one item kind can be created.
                    if (binderAcls == null) return true;
                    if (isActionType) {
                        // True only if sharing is enabled and any one of the items could be added.
                        return binderAcls.isContentLibraryEnabled()
                                && (binderAcls.isAcknowledgementEnabled() || binderAcls.isApprovalEnabled() || binderAcls.isFileRequestEnabled() || binderAcls.canCreateSign());
                    }
                    return binderAcls.isContentLibraryEnabled();
                // Ids without a case, such as 10, 500 or the cloud ids, are never restricted here.
                default:
                    return true;
            }
        }
    }

    /**
     * Holds a bit mask of enabled add-file options, read from a group's tags, and tests entry ids
     * against it.
     */
    public static final class AddFileOptions {
        /**
         * Maps an internal id to the single option bit that gates it; ids absent here are never
         * gated by options.
         */
        private final static SparseIntArray typeFlags;
        /**
         * Maps each option bit to its JSON key; bits 0x0010, 0x0400 and 0x1000 have names but no
         * id maps to them, so they affect only the stored mask.
         */
        private final static SparseArray<String> flagNames;
        /**
         * All 20 low bits set, meaning every option is on until a parse clears some.
         */
        private int options = 0xFFFFF;

        static {
            typeFlags = new SparseIntArray(16);
            typeFlags.put(20, 0x0002);
            typeFlags.put(30, 0x0004);
            typeFlags.put(60, 0x0001);
            typeFlags.put(50, 0x0008);
            typeFlags.put(110, 0x4000);
            typeFlags.put(80, 0x2000);
            typeFlags.put(9, 0x0020);
            typeFlags.put(140, 0x0800);    //google drive
            typeFlags.put(170, 0x0200);
            typeFlags.put(160, 0x0100);        //box
            typeFlags.put(150, 0x8000);
            typeFlags.put(500, 0x0080);
            typeFlags.put(100, 0x20000);  // contact
            typeFlags.put(70, 0x10000); // Clip
            typeFlags.put(40, 0x40000);  // files
            typeFlags.put(11, 0x80000); //scan

            flagNames = new SparseArray<>(20);
            flagNames.put(0x0001, "plusNewPage");
            flagNames.put(0x0002, "plusGallery");
            flagNames.put(0x0004, "plusCamera");
            flagNames.put(0x0008, "plusWebDoc");
            flagNames.put(0x2000, "plusWebClip");
            flagNames.put(0x0010, "plusDesktopRemote");
            flagNames.put(0x0020, "plusBinderPage");
            flagNames.put(0x0100, "plusBox");
            flagNames.put(0x0200, "plusDropbox");
            flagNames.put(0x0400, "plusEvernote");
            flagNames.put(0x0800, "plusGoogleDrive");
            flagNames.put(0x1000, "plusWebDAV");
            flagNames.put(0x4000, "plusLocation");
            flagNames.put(0x8000, "plusOneDrive");
            flagNames.put(0x20000, "plusLocalContact");
            flagNames.put(0x10000, "plusClip");
            flagNames.put(0x40000, "plusLocalSD");
            flagNames.put(0x80000, "plusScanDocument");
        }

        /**
         * A null group, empty tags or unparsable tags JSON leaves the mask at all-on; a missing
         * options key gives optString's empty string, which parseOptions also treats as all-on.
         */
        AddFileOptions(@Nullable final Group2 group) {
            if (group != null) {
                final String tags = group.getGroupTags();
                if (!TextUtils.isEmpty(tags)) {
                    try {
                        final JSONObject json = new JSONObject(tags);
                        // The options value is itself a JSON string nested inside the tags object,
                        // and is parsed a second time by parseOptions.
                        final String options = json.optString("JSON_Android_Add_File_Options");
                        this.options = parseOptions(options);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Starts from all bits set and clears a bit for each named key whose value reads as
         * integer zero; for example {"plusCamera":0} gives 0xFFFFF & ~0x4 = 0xFFFFB.
         */
        public static int parseOptions(final String jsonString) {
            int options = 0xFFFFF;
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    final JSONObject json = new JSONObject(jsonString);
                    final int count = flagNames.size();
                    for (int i = 0; i < count; ++i) {
                        final String name = flagNames.valueAt(i);
                        // Absent keys and empty values keep their bit set, and any non-zero number
                        // also keeps it.
                        if (!json.has(name) || TextUtils.isEmpty(json.getString(name)))
                            continue;
                        // A value that cannot be read as an int throws JSONException, which ends
                        // the loop; bits cleared before that point stay cleared.
                        if (json.getInt(name) == 0) {
                            options &= ~flagNames.keyAt(i);
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON the partially or fully unmodified mask is still returned,
                    // never an exception.
                    e.printStackTrace();
                }
            }
            return options;
        }

        boolean isOptionEnabled(final int type) {
            final int index = typeFlags.indexOfKey(type);
            // With options 0xFFFFB, id 30 maps to 0x4, and 0x4 & 0xFFFFB is 0, so the camera entry
            // is off; an unmapped id such as 8 is on.
            return index < 0 || (typeFlags.valueAt(index) & this.options) != 0;
        }

    }

    /**
     * A helper class to load menu id from configuration file to determine whether or not the id is enable the function
     */
    public static final class MenuIdMapper {

        /**
         * Keys are internal ids and values are the external numbers written to preferences; each
         * value appears once, which toInternalId relies on for its reverse lookup.
         */
        public static final SparseIntArray idMap;
        static {
            idMap = new SparseIntArray(24);
            idMap.put(-20, -2);
            idMap.put(-10, -1);
            idMap.put(70, 14);
            idMap.put(20, 3);
            idMap.put(30, 4);
            idMap.put(100, 16);
            idMap.put(40, 2);
            idMap.put(60, 1);
            idMap.put(50, 0);
            idMap.put(34, 12);
            idMap.put(110, 7);
            idMap.put(80, 5);
            idMap.put(9, 8);
            idMap.put(140, 11);
            idMap.put(170, 9);
            idMap.put(160, 13);
            idMap.put(150, 15);
            idMap.put(11, 17);
            idMap.put(8, 18);
            idMap.put(31, 19);
            idMap.put(32, 20);
            idMap.put(33, 21);
            idMap.put(370, 22);
        }

        /**
         * Old format is a ';'-separated list of external ids, each marked enabled; a non-numeric
         * or empty token makes Integer.parseInt throw NumberFormatException, which is not caught
         * here.
         */
        private static SparseBooleanArray parseIdSet(final String idSet) {
            final String[] rawIds = idSet.split(";");
            final SparseBooleanArray ret = new SparseBooleanArray(rawIds.length);
            for (final String rawId : rawIds)
                ret.put(toInternalId(Integer.parseInt(rawId)), true);
            return ret;
        }

        /**
         * New format is ';'-separated "external=flag" pairs where any non-zero flag means enabled;
         * for example "12=0;0=1" gives {34:false, 50:true}.
         */
        private static SparseBooleanArray parseIdFlags(final String idFlagString) {
            final String[] rawId2Flags = idFlagString.split(";");
            final SparseBooleanArray ret = new SparseBooleanArray(rawId2Flags.length);
            for (final String rawId2Flag : rawId2Flags) {
                final String[] rawIdFlag = rawId2Flag.split("=");
                // Pairs without exactly one '=' are skipped, but a non-numeric side still throws
                // NumberFormatException.
                if (rawIdFlag.length != 2) continue;
                ret.put(toInternalId(Integer.parseInt(rawIdFlag[0])), Integer.parseInt(rawIdFlag[1]) != 0);
            }
            return ret;
        }

        /**
         * Convert internal id int external id
         * @param intId internal ID
         * @return the external id bound to internal id, or {@code -1} if not found.
         */
        private static int toExternalId(final int intId) {
            // Internal ids missing from idMap serialize as -1; the reserved key -10 also maps to
            // -1, so it round-trips.
            final int index = idMap.indexOfKey(intId);
            return index >= 0 ? idMap.valueAt(index) : -1;
        }

        public static boolean isIdEnabled(final int internalId, final SparseBooleanArray idSet) {
            final int index = idSet.indexOfKey(internalId);
            // An id that the stored flags do not mention counts as enabled; only an explicit false
            // hides it.
            return index < 0 || idSet.valueAt(index);
        }

        /**
         * Load ids from configuration, which are enabled or disabled in the add-file entry.
         * @return a sparse-boolean-array whose keys map to their enabled flags.
         */
        public static SparseBooleanArray loadIdFlags(final SharedPreferences prefs) {
            // The v2 key takes priority when both keys exist; its value is parsed without any
            // migration.
            if (prefs.contains("ids-v2")) { // new format
                final String idFlagString = prefs.getString("ids-v2", "");
                return parseIdFlags(idFlagString);
            } else if (prefs.contains("ids")) { // old format
                final String idSet = prefs.getString("ids", "");
                // The set is converted to the v2 string right away, and the old key is removed in
                // the same edit, so this branch runs only once per preferences file.
                final SparseBooleanArray ret = parseIdSet(idSet);
                // migrate it to a new format
                prefs.edit().putString("ids-v2", serialize(ret)).remove("ids").apply();
                return ret;
            } else { // no data
                // No stored data yields an empty set, which makes isIdEnabled report every id as
                // enabled.
                return new SparseBooleanArray(0);
            }
        }

        /**
         * Convert external id into internal id
         * @param extId external id
         * @return the internal id bound to external id, or {@code -10} if not found.
         */
        private static int toInternalId(final int extId) {
            // indexOfValue is a linear scan over the values, unlike the binary search used for
            // keys.
            final int index = idMap.indexOfValue(extId);
            return index >= 0 ? idMap.keyAt(index) : -10;
        }

        /**
         * Keys of a SparseBooleanArray iterate in ascending order, so {50:true, 34:false}
         * serializes as "12=0;0=1".
         */
        private static String serialize(final SparseBooleanArray idSet) {
            final int count = idSet.size();
            final StringBuilder sb = new StringBuilder(count * 4); // 1 digit for id, 1 digit for flag, 1 digit for '=', 1 digit for ';'
            for (int i = 0; i < count; ++i) {
                sb.append(toExternalId(idSet.keyAt(i))).append("=").append(idSet.valueAt(i) ? 1 : 0);
                // The separator is written between pairs only, so a single pair has no trailing
                // ';' and an empty set yields "".
                if (i != count - 1) sb.append(";");
            }
            return sb.toString();
        }

        public static void saveIdFlags(final SharedPreferences prefs, final SparseBooleanArray idSet) {
            final String serialized = serialize(idSet);
            // Writes only the v2 key and leaves any old "ids" entry in place; apply() commits
            // asynchronously.
            prefs.edit().putString("ids-v2", serialized).apply();
        }
    }

    /**
     * Supplies drawable and string resource ids for entries, preferring the page's icon provider
     * for cloud sources.
     */
    public static final class MenuResources {
        /**
         * Each value is {drawable id, string id}; ids 24, 140 and 160 have no row and rely on the
         * provider.
         */
        private static final SparseArray<int[]> iconAndTitle;
        /**
         * Set once in the static initializer; it stays null when there is no page view or the page
         * returns none.
         */
        private static MenuIconProvider provider;
        static {
            iconAndTitle = new SparseArray<>(20);
            // The page view is read only at class initialization, so a page created later is not
            // used for the provider.
            final PageView page = AppContext.getInstance().getPageView();
            if (page != null) {
                provider = page.getMenuIconProvider();
            }
            iconAndTitle.put(10, new int[]{R.drawable.menu_add_folder, R.string.Label_Folder});                  // Folder
            iconAndTitle.put(70, new int[]{R.drawable.menu_add_clip, R.string.Clip2});        // Clip
            iconAndTitle.put(20, new int[]{R.drawable.menu_add_gallery, R.string.Gallery});       // Gallery
            iconAndTitle.put(30, new int[]{R.drawable.menu_add_photo, R.string.Camera});             // Camera
            iconAndTitle.put(11, new int[]{R.drawable.menu_add_scan, R.string.Doc_scan});
            iconAndTitle.put(8, new int[]{R.drawable.menu_add_content_library, R.string.Library});       // content library
            iconAndTitle.put(100, new int[]{R.drawable.menu_add_contact, R.string.Contacts});           // contact
            iconAndTitle.put(40, new int[]{R.drawable.menu_add_files, R.string.Files});         // Files
            iconAndTitle.put(60, new int[]{R.drawable.menu_add_newpage, R.string.Whiteboard});        // new page
            iconAndTitle.put(50, new int[]{R.drawable.menu_add_note, R.string.Note});   // new note
            iconAndTitle.put(34, new int[]{R.drawable.menu_add_todo, R.string.To_Do_});          // new todo
            iconAndTitle.put(110, new int[]{R.drawable.menu_add_location, R.string.Location});               // location
            iconAndTitle.put(80, new int[]{R.drawable.menu_add_browser, R.string.web});             // Clip Browser
            iconAndTitle.put(9, new int[]{R.drawable.menu_add_binderpage, R.string.Binders});        // binder page
            iconAndTitle.put(170, new int[]{R.drawable.cloud_dropbox,R.string.Dropbox});
            iconAndTitle.put(150, new int[]{R.drawable.cloud_onedrive,R.string.OneDrive});
            iconAndTitle.put(31, new int[]{R.drawable.menu_add_approval,R.string.Approval});      // approval
            iconAndTitle.put(32, new int[]{R.drawable.menu_add_acknowledgement,R.string.Acknowledgement});      // acknowledgement
            iconAndTitle.put(33, new int[]{R.drawable.menu_add_file_request,R.string.File_Request});      // file request
            iconAndTitle.put(370, new int[]{R.drawable.menu_add_website, R.string.website});      // new website
            iconAndTitle.put(500, new int[]{R.drawable.menu_add_more, R.string.More});           // more
        }

        public static int getIcon(int internelId) {
            // A result of 0 means no resource; for cloud ids a provider value of 0 falls back to
            // the table.
            int res = 0;
            if (isCloudSource(internelId) && provider != null) {
                // cloud sources may supply their own icon
                res = provider.getIcon(internelId);
            }

            // For id 140 with a provider returning 0, the table has no row, so 0 is returned.
            if (res == 0) {
                final int index = iconAndTitle.indexOfKey(internelId);
                if (index >= 0) {
                    return iconAndTitle.valueAt(index)[0];
                }
            }
            return res;
        }

        /**
         * Same lookup as getIcon, but it reads the title column and calls the provider's title
         * method.
         */
        public static int getTitle(int internelId) {
            int res = 0;
            if (isCloudSource(internelId) && provider != null) {
                // cloud sources may supply their own title
                res =  provider.getTitle(internelId);
            }

            if (res == 0) {
                final int index = iconAndTitle.indexOfKey(internelId);
                if (index >= 0) {
                    return iconAndTitle.valueAt(index)[1];
                }
            }
            // Zero is returned when neither the provider nor the table has a title for the id.
            return res;
        }

    }
}
