/*
 * Enforces account capability limits on board members, meet participants, meet duration, history
 * age and file sizes. Limits are read as numbers from UserCapabilityManager: type 1 for the user's
 * own settings and type 0 for org settings. A value of 0 means no limit for every limit except the
 * session user counts, which default to 9999. When a limit is hit, the checks either show a
 * dialog, call the listener held by MeetStateHolder, or post an ItemPayload on the EventBus, and
 * return true.
 */
package app.util;

import android.content.Context;

import androidx.annotation.StringRes;

import core.AppContext;
import app.callback.UserCapabilityManager;
import app.payload.ItemPayload;
import app.signing.FileInfo;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import galdaza.AbstractMeetListener;
import galdaza.MeetListener;
import galdaza.MeetStateHolder;

import java.util.List;

/**
 * User Limitation Util
 */
public class UserCapUtil {
    private static final String TAG = "UserCapUtil";

    /**
     * 提示Board满员，无法继续添加成员
     */
    public static void showMemberLimitDialog(Context context, int nAttendeeCount, long length, @StringRes int textId) {
        // The title gets a second line with count and limit, for example "(50/50)".
        String title = context.getResources().getString(R.string.Member_limit_reached);

        String nAttendee = "(" + nAttendeeCount + "/" + length + ")";
        title += "\n" + nAttendee;

        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        // A textId of 0 selects the default message; Dismiss has no listener, so it only closes
        // the dialog.
        builder.setTitle(title).setMessage(
                textId == 0 ? R.string.Youve_already_invited_the_maximum_number_of_members_to_this_conversation :
                        textId).setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    /**
     * Shows a message only, with no counts.
     */
    public static void showMaxParticipantsDialog(Context context) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        builder.setMessage(R.string.Maximum_participants_reached_please_try_removing_some_and_trying_again)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    /**
     * Returns true only for the two listed codes, after the limit check; other codes return false
     * and are left to the caller.
     */
    public static boolean handleUserLimitError(int errorCode) {
        // error codes reported when the board user limit is hit
        if (errorCode == 413 || errorCode == 120) {
            // Passes the limit itself as the count, so whenever a limit is set the check fires and
            // the listener is told.
            checkBoardUserLimit(getBoardUsersMax());
            return true;
        }
        return false;
    }

    /**
     * Notifies the meet listener when the board user count reaches the limit.
     */
    public static boolean checkBoardUserLimit(long attendeeCount) {
        // A limit of 0 means no limit, and the method returns false.
        long boardUserMax = getBoardUsersMax();
        if (boardUserMax > 0) {
            // Greater than max - 1 means the count has reached the limit; with a limit of 50, a
            // count of 50 triggers.
            if (attendeeCount > (boardUserMax - 1)) {
                if (MeetStateHolder.getListener() != null) {
                    MeetStateHolder.getListener().onLimitReached();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the member limit dialog when the count exceeds the board user limit.
     */
    public static boolean showBoardUsersLimitIfExceeded(Context activity, int nAttendeeCount, @StringRes int textId) {
        // Shows the dialog only when the count is above the limit; a limit of 50 allows 50 and
        // triggers at 51.
        long user_max = getBoardUsersMax();
        Log.d(TAG, "checkBoardUsersNumLimitation: attendeeCount={}, nBinderUsersMax={}", nAttendeeCount, user_max);
        if (user_max > 0) {
            if (nAttendeeCount > user_max) {
                showMemberLimitDialog(activity, nAttendeeCount, user_max, textId);
                return true;
            }
        }
        return false;
    }

    /**
     * Board用户达到上限不能继续增加成员
     */
    public static boolean showBoardUsersLimitIfReached(Context activity, int nAttendeeCount, @StringRes int textId) {
        long user_max = getBoardUsersMax();
        if (user_max > 0) {
            // Triggers at equality, unlike the exceeded check: a limit of 50 triggers at 50.
            if (nAttendeeCount >= user_max) {
                showMemberLimitDialog(activity, nAttendeeCount, user_max, textId);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the org session limit and fires one below it; with a limit of 10, a size of 9 triggers
     * and the listener is told 10, counting the user about to join.
     */
    public static boolean checkSessionUsersReachedLimit(boolean toastMax, long size) {
        long session_user_max = getOrgSessionUsersMax();
        if (session_user_max > 0) {
            if (size >= (session_user_max - 1)) {
                if (toastMax && MeetStateHolder.getListener() != null) {
                    MeetStateHolder.getListener().onUsersLimitReached(session_user_max, size + 1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the ticker passes the limit, even when no listener is set or it is not an
     * AbstractMeetListener.
     */
    public static boolean checkMeetDurationExceeded(long currentTicker) {
        long duration_max = getMeetDurationMax();
        if (duration_max > 0) {
            if (currentTicker > duration_max) {
                if (MeetStateHolder.getListener() != null) {
                    MeetListener listener = MeetStateHolder.getListener();
                    // Only AbstractMeetListener has the duration callback; other listeners are not
                    // told.
                    if (listener instanceof AbstractMeetListener) {
                        ((AbstractMeetListener) listener).onDurationChanged(duration_max);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The org limit applies while a meet is in progress, otherwise the user's own session limit.
     */
    public static boolean checkMeetUsersLimit(boolean toastMax, long sessionUserSize) {
        long session_user_max = LiveMeetManager.isMeetInProgress() ? getOrgSessionUsersMax() : getSessionUsersMax();
        if (session_user_max > 0) {
            // Same as reaching the limit: with a limit of 10, a size of 10 triggers and the
            // listener gets 11.
            if (sessionUserSize > (session_user_max - 1)) {
                if (toastMax && MeetStateHolder.getListener() != null) {
                    MeetStateHolder.getListener().onUsersLimitReached(session_user_max, sessionUserSize + 1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fires one step earlier than checkMeetUsersLimit: with a limit of 10, 9 current users
     * trigger.
     */
    public static boolean checkMeetUsersNearLimit(boolean toastMax, long currentUsersNumber) {
        long session_user_max = LiveMeetManager.isMeetInProgress() ? getOrgSessionUsersMax() : getSessionUsersMax();
        if (session_user_max > 0) {
            if (currentUsersNumber >= (session_user_max - 1)) {
                if (toastMax && MeetStateHolder.getListener() != null) {
                    MeetStateHolder.getListener().onUsersLimitReached(session_user_max, currentUsersNumber + 1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The limit depends on role here, not on whether a meet is in progress: the host uses its own
     * session limit and others use the org limit.
     */
    public static boolean checkMeetUsersAndNotify(String meetStatus, long currentUsersNumber) {
        long session_user_max = LiveMeetManager.getInstance().isHost() ? getSessionUsersMax() : getOrgSessionUsersMax();
        if (session_user_max > 0) {
            if (currentUsersNumber > (session_user_max - 1)) {
                MeetListener listener = MeetStateHolder.getListener();
                if (listener != null) {
                    // The host is told the counts; other users get the meet status through
                    // AbstractMeetListener when it is available, and the counts otherwise.
                    if (LiveMeetManager.getInstance().isHost()) {
                        listener.onUsersLimitReached(session_user_max, currentUsersNumber + 1);
                    } else {
                        if (listener instanceof AbstractMeetListener) {
                            ((AbstractMeetListener) listener).onStatusChanged(meetStatus, session_user_max);
                        } else {
                            listener.onUsersLimitReached(session_user_max, currentUsersNumber + 1);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cutoff time for visible history: the later of now and the current binder's
     * update time, minus the history limit.
     */
    public static long getBoardHistoryAge() {
        long constraint_date = System.currentTimeMillis();
        UserBinder binder = AppContext.getInstance().getCurrentBinder();
        if (binder != null) {
            long b_time = binder.getUpdatedTime();
            // Uses the later of the two times, so a binder update time ahead of the device clock
            // moves the cutoff forward.
            constraint_date = constraint_date >= b_time ? constraint_date : b_time;
        }
        long age = getBoardHistoryMax();
        // Returns 0 when there is no limit or the limit is larger than the reference time; for
        // example, a reference of 10000 and a limit of 3000 give 7000.
        return age != 0 && constraint_date >= age ? constraint_date - age : 0;
    }

    /**
     * Recording, telephony and VoIP default to allowed when no setting is present.
     */
    public static boolean isMeetRecordingAllowed() {
        return getBooleanSetting("allow_meet_recording", true);
    }

    public static boolean isOrgMeetRecordingAllowed() {
        return getOrgBooleanSetting(0, "allow_meet_recording", true);
    }

    public static boolean isMeetTelephonyAllowed() {
        return getBooleanSetting("allow_meet_telephony", true);
    }

    public static boolean isOrgMeetTelephonyAllowed() {
        return getOrgBooleanSetting(0, "allow_meet_telephony", true);
    }

    public static boolean isMeetVoipAllowed() {
        return getBooleanSetting("allow_meet_voip", true);
    }

    public static boolean isOrgMeetVoipAllowed() {
        return getOrgBooleanSetting(0, "allow_meet_voip", true);
    }

    /**
     * Checks only the per-request size limit, and neither notifies nor posts an event, unlike
     * checkFileOrCloudLimit.
     */
    public static boolean isFileSizeExceeded(FileInfo file) {
        if (file == null) {
            return false;
        }
        long client_max_size = getClientMaxBodySize();
        if (client_max_size > 0) {
            if (file.getSize() > client_max_size) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero or negative sizes are never rejected. The request body limit is checked before the
     * cloud limit, so a file over both reports only the first.
     */
    public static boolean checkFileOrCloudLimit(long fileSize) {
        if (fileSize <= 0) {
            return false;
        }
        long client_max_size = getClientMaxBodySize();
        long cloud_max_size = getUserCloudMax();
        if (client_max_size > 0 && fileSize > client_max_size) {
            // Stores the limit in AppContext before posting, so subscribers can read the value
            // when they handle payload 190.
            AppContext.getInstance().setClientMaxBodySize(client_max_size);
            ItemPayload payload = new ItemPayload(190);
            org.greenrobot.eventbus.EventBus.getDefault().post(payload);
            return true;
        } else if (cloud_max_size > 0 && fileSize > cloud_max_size) {
            // Same pattern for the cloud limit, posted as payload 191.
            AppContext.getInstance().setUserCloudMax(cloud_max_size);
            ItemPayload payload = new ItemPayload(191);
            org.greenrobot.eventbus.EventBus.getDefault().post(payload);
            return true;
        }
        return false;
    }

    public static boolean checkFileSizeLimit(FileInfo file) {
        if (file == null) {
            return false;
        }
        return checkFileOrCloudLimit(file.getSize());
    }

    /**
     * Blank paths are not rejected; otherwise the size is read from disk and checked against both
     * limits.
     */
    public static boolean isFileSizeExceededByPath(String filePath) {
        if (UrlUtils.isBlank(filePath)){
            return false;
        }
        int fileSize = FileSizeFormatter.getFileSize(filePath);
        return checkFileOrCloudLimit(fileSize);
    }

    public static boolean showBoardUsersLimit(Context context, int size) {
        return showBoardUsersLimitIfReached(context, size, 0);
    }

    /**
     * Rejects as soon as one file fails the single-file check, which may already have posted an
     * event. Otherwise it sums the sizes and compares the total to the cloud limit.
     */
    public static boolean isFilesSizeExceeded(List<String> fileList) {
        if (fileList == null) {
            return false;
        }
        long totalSize = 0;
        for (String filePath : fileList) {
            if (UserCapUtil.isFileSizeExceededByPath(filePath)) {
                return true;
            }
            int fileSize = FileSizeFormatter.getFileSize(filePath);
            totalSize += fileSize;
        }

        // The total uses greater than or equal, unlike the single-file check; a cloud limit of 100
        // rejects a total of exactly 100.
        if (getUserCloudMax() != 0 && totalSize >= getUserCloudMax()) {
            ItemPayload payload = new ItemPayload(191);
            org.greenrobot.eventbus.EventBus.getDefault().post(payload);
            return true;
        }
        return false;
    }

    /**
     * Same rules as isFilesSizeExceeded for FileInfo objects; a null entry is passed over by the
     * single check, but its size is still read when summing.
     */
    public static boolean isFileListSizeExceeded(List<FileInfo> fileList) {
        if (fileList == null) {
            return false;
        }
        long totalSize = 0;
        for (FileInfo file : fileList) {
            // May post payload 190 or 191 before returning true.
            if (UserCapUtil.checkFileSizeLimit(file)) {
                return true;
            }
            totalSize += file.getSize();
        }
        if (getUserCloudMax() != 0 && totalSize >= getUserCloudMax()) {
            ItemPayload payload = new ItemPayload(191);
            org.greenrobot.eventbus.EventBus.getDefault().post(payload);
            return true;
        }
        return false;
    }

    /**
     * Returns true for the two listed codes whatever the check finds; otherwise false.
     */
    public static boolean handleMeetLimitError(String status, int errorCode) {
        // error codes reported when the meet user limit is hit
        if (errorCode == 413 || errorCode == 130) {
            // Picks the host's or the org limit and passes it as the count, so the checks compare
            // the limit against itself.
            long session_user_max = getSessionUsersMax();
            if (!LiveMeetManager.getInstance().isHost()) {
                session_user_max = getOrgSessionUsersMax();
            }
            if (LiveMeetManager.getInstance().isHost()) {
                checkMeetUsersLimit(true, session_user_max);
            } else {
                checkMeetUsersAndNotify(status, session_user_max);
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike handleMeetLimitError, the org limit is chosen only for a non-host during a meet in
     * progress, and the listener path is always checkMeetUsersLimit.
     */
    public static boolean handleMeetLimitCode(int errorCode) {
        if (errorCode == 413 || errorCode == 130) {
            long session_user_max = getSessionUsersMax();
            if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().isHost()) {
                session_user_max = getOrgSessionUsersMax();
            }
            checkMeetUsersLimit(true, session_user_max);
            return true;
        }
        return false;
    }

    /**
     * The getters below return 0, meaning no limit, when the setting is absent, except for the
     * session user counts.
     */
    public static long getBoardUsersMax() {
        return getLongSetting("board_users_max", 0);
    }

    public static long getBoardHistoryMax() {
        return getLongSetting("board_history_max", 0);
    }

    public static long getClientMaxBodySize() {
        return getLongSetting("client_max_body_size", 0);
    }

    public static long getUserCloudMax() {
        return getLongSetting("user_cloud_max", 0);
    }

    /**
     * The 9999 default makes the session user checks effectively off when no limit is configured.
     */
    public static long getSessionUsersMax() {
        return getLongSetting("session_users_max", 9999);
    }

    public static long getMeetDurationMax() {
        return getLongSetting("meet_duration_max", 0);
    }

    public static long getOrgSessionUsersMax() {
        return getOrgLongSetting(0, "session_users_max", 9999);
    }

    public static long getOrgMeetDurationMax() {
        return getOrgLongSetting(0, "meet_duration_max", 0);
    }

    /**
     * Type 0 reads the org setting.
     */
    private static long getOrgLongSetting(int type, String key, long defaultValue) {
        return UserCapabilityManager.getInstance().getOffset(type, key, defaultValue);
    }

    /**
     * Type 1 reads the user setting.
     */
    private static long getLongSetting(String key, long defaultValue) {
        return UserCapabilityManager.getInstance().getOffset(1, key, defaultValue);
    }

    /**
     * Stores booleans as 1 or 0, and any non-zero value reads as true.
     */
    private static boolean getOrgBooleanSetting(int type, String key, boolean defaultValue) {
        long value = UserCapabilityManager.getInstance().getOffset(type, key, defaultValue ? 1 : 0);
        return value != 0;
    }

    private static boolean getBooleanSetting(String key, boolean defaultValue) {
        long value = UserCapabilityManager.getInstance().getOffset(1, key,
                defaultValue ? 1 : 0);
        return value != 0;
    }


    // The checks above under the names callers use.

    public static boolean isFileTooLarge(String filePath) {
        return isFileSizeExceededByPath(filePath);
    }

    public static boolean isPathRejected(String filePath) {
        return isFileSizeExceededByPath(filePath);
    }

    public static boolean isSizeTooLarge(long fileSize) {
        return checkFileOrCloudLimit(fileSize);
    }

    public static boolean exceedsMaxFileSize(long fileSize) {
        return checkFileOrCloudLimit(fileSize);
    }

    public static boolean areFilesRejected(List<FileInfo> fileList) {
        return isFileListSizeExceeded(fileList);
    }

    public static long getMaxFileSize() {
        return getClientMaxBodySize();
    }

    /**
     * Shows the member limit dialog with the default message when the size reaches the board
     * limit.
     */
    public static boolean isLimitExceeded(Context context, int size) {
        return showBoardUsersLimit(context, size);
    }
}
