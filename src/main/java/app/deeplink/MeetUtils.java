/*
 * Helpers for scheduled meetings: calendar arithmetic around a meeting's start, recurrence
 * queries, permission checks, merging member lists, and opening the details screen. The recurrence
 * queries share one pattern. They take the series' original through copyForOriginalRecurrent,
 * build a millisecond window, expand its rrule and exdate with RecurrenceExpander.queryRanges, and
 * read the first or last start returned. The permission checks read the org config from
 * SessionManager, where restricted and unrestricted mode decide before any per-entity flag is
 * looked at.
 */
package app.deeplink;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.board.SessionManager;
import app.callback.MeetManager;
import app.callback.ProfileInteractorImpl;
import util.StringUtils;
import core.AppContext;
import y9.GaldaZa;
import app.meet.MeetDetailsFragment;
import app.meet.MemberItem;
import app.util.BinderUtil2;
import app.util.DateUtil;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import recurrence.RecurrenceExpander;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MeetUtils {
    /**
     * Parses the rule, and if its end date already lies before the meeting start, removes the end
     * date, sets end type 4 and writes the rebuilt rule back into meetInfo. For example, a start
     * on day 10 with an end on day 5 loses its end; an end on day 12 leaves meetInfo unchanged.
     */
    public static void clearExpiredRepeatEnd(String rrule, MeetInfo meetInfo) {
        GaldaZa galdaZa = AppContext.getInstance().getGaldaZa();
        RepeatEntity repeatEntity = galdaZa.getProvider().parseRule(rrule);
        // The comparison is strict, so an end exactly equal to the start is kept.
        if (repeatEntity.getEndDate() != null && meetInfo.getStartDate().getTime() > repeatEntity.getEndDate().getTime()) {
            repeatEntity.setEndDate(null);
            repeatEntity.setEndType(4);
            meetInfo.setRepeatRule(galdaZa.getProvider().buildRule(repeatEntity));
        }
    }

    /**
     * Returns the same wall-clock time one calendar day later in the device's default time zone;
     * Calendar.add on DATE keeps the hour across a daylight-saving change.
     */
    public static Date getNextDay(UserBinder meet) {
        Date startDate = new Date(meet.getScheduledStartTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate.getTime());
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    /**
     * Searches the 31 days that begin 1 ms after this occurrence ends, so this occurrence's own
     * start falls before the window. Returns the first start found, or 0 when the window yields
     * nothing.
     */
    public static long getNextOccurrenceMillis(UserBinder session) {
        long occurrence = 0L;
        UserBinder copyBinder = session.copyForOriginalRecurrent();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(session.getScheduledEndTime() + 1);
        long start = c.getTimeInMillis();
        c.add(Calendar.DATE, 31);
        long end = c.getTimeInMillis();
        RecurrenceExpander expander = new RecurrenceExpander();
        final long[] occurrences = expander.queryRanges(copyBinder.getMeetTimezone(), copyBinder.getRrule(), copyBinder.getExdate(), copyBinder.getScheduledStartTime(), start, end, true);
        if (occurrences != null && occurrences.length > 0) occurrence = occurrences[0];
        return occurrence;
    }

    /**
     * A result of 0 from getNextOccurrenceMillis means none was found, and it maps to null.
     */
    public static Date getNextOccurrence(UserBinder session) {
        Date d = null;
        long mills = getNextOccurrenceMillis(session);
        if (mills != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mills);
            d = c.getTime();
        }
        return d;
    }

    /**
     * Returns 23:59:59.999 on the day before the meeting starts, in the default zone; for example,
     * a 09:00 start on day 10 gives day 9 at 23:59:59.999.
     */
    public static Date getPreviousDayEnd(UserBinder meet) {
        Date startDate = new Date(meet.getScheduledStartTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate.getTime());
        calendar.add(Calendar.DATE, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * The window runs from the series' original start to 1 ms before this occurrence starts, so
     * the last start returned is the latest occurrence before it. Returns 0 when the window yields
     * nothing.
     */
    public static long getLastOccurrenceMillis(UserBinder session) {
        long occurrence = 0L;
        UserBinder copyBinder = session.copyForOriginalRecurrent();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(copyBinder.getScheduledStartTime());
        long start = c.getTimeInMillis();
        c.setTimeInMillis(session.getScheduledStartTime() - 1);
        long end = c.getTimeInMillis();
        RecurrenceExpander expander = new RecurrenceExpander();
        final long[] occurrences = expander.queryRanges(copyBinder.getMeetTimezone(), copyBinder.getRrule(), copyBinder.getExdate(), copyBinder.getScheduledStartTime(), start, end, true);
        if (occurrences != null && occurrences.length > 0)
            occurrence = occurrences[occurrences.length - 1];
        return occurrence;
    }

    /**
     * Returns the end of the calendar day of the previous occurrence, or null when
     * getLastOccurrenceMillis returns 0.
     */
    public static Date getLastOccurrenceEnd(UserBinder strongMeet) {
        Date date = null;
        long mills = getLastOccurrenceMillis(strongMeet);
        if (mills != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mills);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
            date = c.getTime();
        }
        return date;
    }

    /**
     * Recomputes selectDays from the given instant as seen in tz. Freq type 2 stores the weekday
     * name, and type 3 stores the day of the month as text, for example "15". Any other type
     * leaves selectDays untouched.
     */
    public static void updateSelectDays(TimeZone tz, long millisLocalTime, RepeatEntity repeatEntity) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(tz);
        calendar.setTimeInMillis(millisLocalTime);
        List<String> days = new ArrayList<String>();
        if (repeatEntity.getFreqType() == 2) {
            days.add(UiUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
            repeatEntity.setSelectDays(days);
        } else if (repeatEntity.getFreqType() == 3) {
            days.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            repeatEntity.setSelectDays(days);
        }
    }

    /**
     * Looks at the first occurrence between the computed start and 31 days from now. Returns true
     * only when that occurrence falls on the same day as strongMeet's own scheduled start, as
     * judged by DateUtil.isSameDay.
     */
    public static boolean isOccurringToday(UserBinder strongMeet) {
        boolean todayFlag = false;
        UserBinder copyBinder = strongMeet.copyForOriginalRecurrent();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        long now = c.getTimeInMillis();
        // while the original occurrence is still running, search from its start
        long start = now > copyBinder.getScheduledStartTime() && now < copyBinder.getScheduledEndTime() + BinderUtil2.MEET_OVERTIME_MILLIS.longValue() ? copyBinder.getScheduledStartTime() : now;
        // The window's end is always 31 days from now, even when its start was moved back to the
        // original occurrence.
        c.add(Calendar.DATE, 31);
        long end = c.getTimeInMillis();

        RecurrenceExpander expander = new RecurrenceExpander();
        final long[] occurrences = expander.queryRanges(copyBinder.getMeetTimezone(), copyBinder.getRrule(), copyBinder.getExdate(), copyBinder.getScheduledStartTime(), start, end, true);
        if (occurrences != null && occurrences.length > 0)
            todayFlag = DateUtil.isSameDay(occurrences[0], strongMeet.getScheduledStartTime());
        return todayFlag;
    }

    /**
     * Only a recurring meeting whose rule has an end date can be last. The whole bounded series,
     * from the original start to that end date, is expanded, and true means the final occurrence
     * is on the same day as session. Open-ended series, non-recurring meetings and null give
     * false.
     */
    public static boolean isLastOccurrence(UserBinder session) {
        if (session == null) return false;
        if (session.isRecurringMeet()) {
            UserBinder copyBinder = session.copyForOriginalRecurrent();
            String rrule = copyBinder.getRrule();
            Date end = AppContext.getInstance().getGaldaZa().getProvider().parseRule(rrule).getEndDate();
            if (end == null) return false;

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(copyBinder.getScheduledStartTime());
            long start = c.getTimeInMillis();
            c.setTimeInMillis(end.getTime());
            long endTime = c.getTimeInMillis();

            RecurrenceExpander expander = new RecurrenceExpander();
            final long[] occurrences = expander.queryRanges(copyBinder.getMeetTimezone(), rrule, copyBinder.getExdate(), copyBinder.getScheduledStartTime(), start, endTime, true);
            if (occurrences != null && occurrences.length > 0) {
                return DateUtil.isSameDay(occurrences[occurrences.length - 1], session.getScheduledStartTime());
            }
        }
        return false;
    }

    /**
     * Requires all four: a non-null binder, ownership, exactly one member, and an org-member
     * profile from ProfileInteractorImpl.
     */
    public static boolean isRepeatMeetEditable(final UserBinder binder) {
        return binder != null && binder.isOwner() &&
                binder.getTotalMembers() == 1 &&
                ProfileInteractorImpl.getInstance().getBinderInfo().isOrgMember();
    }

    /**
     * Restricted mode denies and unrestricted mode allows before the entity is looked at, so a
     * null entity gets true in unrestricted mode. Otherwise a null or restricted entity gives
     * false, and any other entity returns its own isEditable flag.
     */
    public static boolean canEditEntity(Binder2 entity) {
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isRestrictedMode()) {
            return false;
        }
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isUnrestrictedMode()) {
            return true;
        }
        if (entity == null || entity.isRestricted()) {
            return false;
        } else {
            return entity.isEditable();
        }
    }

    /**
     * Makes the same decision as canEditEntity, applied to a UserBinder.
     */
    public static boolean canEditBinder(UserBinder binder) {
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isRestrictedMode()) {
            return false;
        }
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isUnrestrictedMode()) {
            return true;
        }
        if (binder == null || binder.isRestricted()) {
            return false;
        }

        return binder.isEditable();
    }

    /**
     * Inverts canEditEntity's mode handling: restricted mode gives true and unrestricted mode
     * gives false. Otherwise only a non-null restricted entity can be managed.
     */
    public static boolean canManageEntity(Binder2 entity) {
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isRestrictedMode()) {
            return true;
        }
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isUnrestrictedMode()) {
            return false;
        }
        if (entity == null) return false;
        return entity.isRestricted();
    }

    /**
     * Makes the same decision as canManageEntity, applied to a UserBinder.
     */
    public static boolean canManageBinder(UserBinder binder) {
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isRestrictedMode()) {
            return true;
        }
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isUnrestrictedMode()) {
            return false;
        }
        return binder != null && binder.isRestricted();
    }

    /**
     * True when the bounded series, from the original start to the rule's end date, expands to
     * exactly one occurrence. Open-ended series, non-recurring meetings and null give false.
     */
    public static boolean isSingleOccurrence(UserBinder session) {
        if (session == null) return false;
        if (session.isRecurringMeet()) {
            UserBinder copyBinder = session.copyForOriginalRecurrent();
            String rrule = copyBinder.getRrule();
            Date end = AppContext.getInstance().getGaldaZa().getProvider().parseRule(rrule).getEndDate();
            if (end == null) return false;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(copyBinder.getScheduledStartTime());
            long start = c.getTimeInMillis();
            c.setTimeInMillis(end.getTime());
            long endTime = c.getTimeInMillis();

            RecurrenceExpander expander = new RecurrenceExpander();
            final long[] occurrences = expander.queryRanges(copyBinder.getMeetTimezone(), rrule, copyBinder.getExdate(), copyBinder.getScheduledStartTime(), start, endTime, true);
            return occurrences != null && occurrences.length == 1;
        }
        return false;
    }

    /**
     * Reference identity with the copy from copyForOriginalRecurrent counts as original. Otherwise
     * the board ids must be non-empty and equal, and both scheduled times must match the
     * original's exactly.
     */
    public static boolean isOriginalOccurrence(UserBinder meet) {
        if (meet == null) return false;
        if (meet.isRecurringMeet()) {
            UserBinder original = meet.copyForOriginalRecurrent();
            if (original == null) return false;

            if (meet == original) return true;

            if (!StringUtils.isEmpty(meet.getBoardId()) && !StringUtils.isEmpty(original.getBoardId()) &&
                    meet.getBoardId().equals(original.getBoardId()) &&
                    meet.getScheduledStartTime() == original.getScheduledStartTime() &&
                    meet.getScheduledEndTime() == original.getScheduledEndTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the dialog only when the start is more than 30 minutes away (30 * 60 * 1000 ms), and
     * OK runs only if the user taps Start. For example, a start 45 minutes away returns true with
     * the dialog shown, while one 20 minutes away, or already past, returns false with no dialog.
     */
    public static boolean confirmEarlyStart(UserBinder selectedBinder, Context context, DialogInterface.OnClickListener OK) {
        if (selectedBinder.getScheduledStartTime() - System.currentTimeMillis() > 30 * 60 * 1000) {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
            builder.setTitle(R.string.Start_meeting_early).
                    setMessage(R.string.Are_you_sure_you_want_to_start_the_meeting_before_its_scheduled_time).
                    setNegativeButton(R.string.Cancel, null).
                    setPositiveButton(R.string.Start, OK);
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Builds one list: every contact first, unselected, then each participant either selects the
     * item it matches or is appended as selected. Contacts that share a key overwrite each other
     * in the maps, so the last one added wins the match.
     */
    public static List<MemberItem> mergeContacts(List<BoardUser> contacts, List<RosterParticipant> participants) {
        List<MemberItem> merged = new ArrayList<>();

        // 记录已有用户的映射（按 ID / email / phone）
        Map<String, MemberItem> byId = new HashMap<>();
        Map<String, MemberItem> byEmail = new HashMap<>();
        Map<String, MemberItem> byPhone = new HashMap<>();

        // 先加入所有 contacts
        for (BoardUser u : contacts) {
            MemberItem m = MemberItem.of(u);
            m.setSelected(false);
            merged.add(m);

            // Unlike email and phone, the user id is stored without an emptiness check;
            // participants with an empty id never look it up.
            byId.put(u.getUserId(), m);
            if (!TextUtils.isEmpty(u.getEmail())) {
                byEmail.put(u.getEmail(), m);
            }
            if (!TextUtils.isEmpty(u.getPhoneNumber())) {
                byPhone.put(u.getPhoneNumber(), m);
            }
        }

        // 再处理 participants
        for (RosterParticipant p : participants) {
            MemberItem existing = null;

            // Only one key is tried, chosen by priority. A participant with a user id is never
            // matched by email or phone, so it is appended even if a contact shares its email.
            if (!TextUtils.isEmpty(p.getUserId())) {
                existing = byId.get(p.getUserId());
            } else if (!TextUtils.isEmpty(p.getEmail())) {
                existing = byEmail.get(p.getEmail());
            } else if (!TextUtils.isEmpty(p.getPhoneNumber())) {
                existing = byPhone.get(p.getPhoneNumber());
            }

            if (existing != null) {
                // 已存在，直接选中
                existing.setSelected(true);
            } else {
                // 不存在，新增
                MemberItem m = MemberItem.of(p);
                m.setSelected(true);
                merged.add(m);

                // Registering the new item under its keys makes a later participant with the same
                // key select it instead of being added a second time.
                if (!TextUtils.isEmpty(p.getUserId())) {
                    byId.put(p.getUserId(), m);
                }
                if (!TextUtils.isEmpty(p.getEmail())) {
                    byEmail.put(p.getEmail(), m);
                }
                if (!TextUtils.isEmpty(p.getPhoneNumber())) {
                    byPhone.put(p.getPhoneNumber(), m);
                }
            }
        }

        return merged;
    }

    /**
     * Copies binder into a UserBinderVO, wraps it with Parceler, and opens MeetDetailsFragment for
     * a result with code 133, passing the restart flag. A null binder does nothing.
     */
    public static void openMeetDetails(Context context, Fragment fragment, UserBinder binder, boolean isRestart) {
        if (binder == null) {
            return;
        }
        UserBinderVO userBinder = new UserBinderVO();
        userBinder.copyFrom(binder);
        Bundle bundle = new Bundle();
        Parcelable parcelable = Parcels.wrap(userBinder);
        bundle.putParcelable("arg_meet_from_calendar", parcelable);
        bundle.putBoolean("start_meet_is_restart_flag", isRestart);
        DimenUtil.startFragmentForResult(context, fragment, 133, BinderNavigator.getActivityClass(8), MeetDetailsFragment.class.getName(), bundle, "MeetDetails");
    }

    /**
     * Opens the same details screen without waiting for a result, with arg_handler set instead of
     * the restart flag.
     */
    public static void openMeetHandler(Context context, UserBinder binder) {
        if (binder == null) {
            return;
        }
        UserBinderVO userBinder = new UserBinderVO();
        userBinder.copyFrom(binder);
        Bundle bundle = new Bundle();
        Parcelable parcelable = Parcels.wrap(userBinder);
        bundle.putParcelable("arg_meet_from_calendar", parcelable);
        bundle.putBoolean("arg_handler", true);
        DimenUtil.startFragment(context, BinderNavigator.getActivityClass(8), MeetDetailsFragment.class.getName(), bundle, "MeetDetails");
    }

    /**
     * Asks a new MeetManager to set status 10 on the binder's board; prepareJoin goes through this
     * same call.
     */
    public static void startMeet(@NonNull UserBinder binder) {
        MeetManager meetManager = new MeetManager();
        meetManager.setBinderStatus(binder.getBoardId(), 10, null);
    }

    /**
     * The join message is used when join is true and the start message otherwise, shown over the
     * application context.
     */
    public static void showUnableToMeetDialog(boolean join) {
        int resId = R.string.Msg_Unable_Start_Meet;
        if (join) {
            resId = R.string.Msg_Unable_Join_Meet;
        }
        MXAlertDialog.showAlertDialog(AppContext.getContext(), AppContext.getString(resId), null);
    }

    /**
     * Only delegates to updateSelectDays, so no other field of repeatEntity changes.
     */
    public static void adjustRepeatEntity(TimeZone tz, long millisLocalTime, RepeatEntity repeatEntity) {
        updateSelectDays(tz, millisLocalTime, repeatEntity);
    }

    public static void prepareJoin(@NonNull UserBinder binder) {
        startMeet(binder);
    }
}
