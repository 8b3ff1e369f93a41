// Stand-in for the binder engine and its server: meetings (scheduling, the calendar list, RSVP,
// invitations, reminders, and the live session's start, join, leave and end).
package app.sdk.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * A meeting is a board (object id = board id, kind "board", "is_meet") and, for each invited user,
 * a user board in list "meets" of that user's object (kind "user_board", "board_id", "meet_topic",
 * "scheduled_start_time", "scheduled_end_time", "meet_session_key", "rsvp_status" (10 accepted, 20 declined; also
 * "rsvp_status_ignore_dismiss"), "is_owner", "join_status" (10 invited, 0 after accepting), "host" (the
 * host's member id: the board holds its members in list "users"), ...), which is what the calendar reads (RETRIEVE_LIST property "meets", USER_LOAD_DURATION_MEETINGS).
 * <ul>
 * <li>SCHEDULE_MEET (topic, scheduled_start_time, scheduled_end_time, timezone, agenda, rrule,
 * reminder_interval, auto_recording, is_private, is_password_protected, enable_waiting_room,
 * original_board_id) -> {"id": user board id}; the host is the signed-in user.</li>
 * <li>UPDATE_MEET (board id; the same fields, host_video_on, participant_video_on,
 * mute_participants_upon_entry, exdate) changes every member's user board.</li>
 * <li>USER_LOAD_DURATION_MEETINGS (from_timestamp, to_timestamp) -> {"meets": [user boards whose
 * time overlaps]}; without a range all of them.</li>
 * <li>UPDATE_RSVP_STATUS (board id; rsvp_status), DISMISS_MEET (board_id, dismissed_time),
 * CREATE_MEET_REMINDER (board_id, reminder_interval), DELETE_USERBOARD (userboard_id),
 * MEET_INVITE (board id; user_ids, emails), QUERY_MEET_BY_ORIGINAL_SESSION_KEY
 * (original_session_key) -> {"meets": [{"userboard_id"}]}, USER_QUERY_USERBOARD_BY_MEET_KEY
 * (meet_key) -> the user's user board of that meet (made when missing, without making the user a member).</li>
 * <li>START_MEET (board_id or meet_key, or neither: an instant meet) and JOIN_MEET (meet_key, my_roster_name, my_roster_email,
 * password: a wrong one fails 60030) -> {board_id, meet_key, rosters}; a guest (nobody signed in) becomes a new anonymous
 * user that the client's later requests act as (BinderSdkImpl.guestUserId); GET_MEET_OWNER_USER_CAP (session_key); LEAVE_MEET,
 * END_MEET: "is_meet_started" / "is_meet_ended" / "meet_start_time" / "meet_end_time" on every
 * user board, the joined users in list "rosters" of the board (invite_response 2 = joined); a call (is_call) ends
 * when its last roster leaves, and if nobody but its caller joined ("is_call_answered"), its call logs read cancelled.
 * Properties "user_board" and "myself_roster" of a meeting board are the signed-in user's (or the guest's).</li>
 * <li>SET_HOST / SET_PRESENTER (roster_id) in a live meeting pass "is_host" / "is_presenter" to that roster;
 * SET_RECORDING_STATE (state) sets the board's "recording_status" and tells its subscribers.</li>
 * <li>QUERY_MEET_STATUS_BY_ACCOUNT (account_id, meet_key) -> {board_id} for another signed-in account's meeting;
 * a meeting board reads "meet_key" and "topic" as a meet.</li>
 * <li>START_SCREEN_SHARE / STOP_SCREEN_SHARE (the meeting board) by the host or presenter: the board's shared page
 * (page_type 80) in "page_share_sharing_page", "page_share_is_started", "page_share_actor_id"; its subscribers
 * get MEET_DS_STATUS_UPDATED (status 10 sharing, 0 the page is back: stopped).</li>
 * </ul>
 */
public class MeetHandler implements AreaHandler {

    public static final String MEETS = "meets";
    public static final String ROSTERS = "rosters";

    @Override
    public void register(Dispatcher d) {
        d.on("SCHEDULE_MEET", this::scheduleMeet);
        d.on("UPDATE_MEET", this::updateMeet);
        d.on("USER_LOAD_DURATION_MEETINGS", this::loadDuration);
        d.on("UPDATE_RSVP_STATUS", this::updateRsvp);
        d.on("DISMISS_MEET", this::dismissMeet);
        d.on("CREATE_MEET_REMINDER", this::createReminder);
        d.on("DELETE_USERBOARD", this::deleteUserBoard);
        d.on("MEET_INVITE", this::invite);
        d.on("QUERY_MEET_BY_ORIGINAL_SESSION_KEY", this::queryByOriginal);
        d.on("USER_QUERY_USERBOARD_BY_MEET_KEY", this::queryByMeetKey);
        d.on("START_MEET", this::startMeet);
        d.on("JOIN_MEET", this::joinMeet);
        d.on("LEAVE_MEET", this::leaveMeet);
        d.on("END_MEET", this::endMeet);
        d.on("GET_ANOYMOUS_USER", this::anonymousUser);
        d.on("GET_MEET_OWNER_USER_CAP", this::ownerCaps);
        d.on("USER_UPDATE_CALL_LOG", this::updateCallLog);
        d.on("CREATE_WAITING_USER", this::createWaitingUser);
        d.on("UPDATE_WAITING_USER", this::updateWaitingUsers);
        d.on("DELETE_WAITING_USER", this::deleteWaitingUser);
        d.on("SET_HOST", c -> passRole(c, "is_host"));
        d.on("SET_PRESENTER", c -> passRole(c, "is_presenter"));
        d.on("SET_RECORDING_STATE", this::setRecordingState);
        d.on("QUERY_MEET_STATUS_BY_ACCOUNT", this::queryByAccount);
        d.on("START_SCREEN_SHARE", c -> screenShare(c, true));
        d.on("STOP_SCREEN_SHARE", c -> screenShare(c, false));
        // A meeting board read as a meet (MeetDetails): its key and topic.
        d.property("meet_key", (sdk, objectId, id) -> Store.SELF.equals(id) && sdk.store().getBoolean(objectId, Store.SELF, "is_meet")
                ? sdk.store().get(objectId, Store.SELF, "meet_session_key") : Dispatcher.NOT_HANDLED);
        d.property("topic", (sdk, objectId, id) -> Store.SELF.equals(id) && sdk.store().getBoolean(objectId, Store.SELF, "is_meet")
                ? sdk.store().get(objectId, Store.SELF, "meet_topic") : Dispatcher.NOT_HANDLED);
        // What the live session reads of a meeting board: the signed-in user's user board of it
        // and the user's roster in it (a roster's id is its user's id).
        d.property("user_board", (sdk, objectId, id) -> {
            String ub = Store.SELF.equals(id) && sdk.store().getBoolean(objectId, Store.SELF, "is_meet")
                    ? findUserBoard(sdk.store(), sdk.getUserId(), objectId) : null;
            return ub == null ? Dispatcher.NOT_HANDLED : ub;
        });
        d.property("myself_roster", (sdk, objectId, id) -> {
            String userId = sdk.getUserId();
            return Store.SELF.equals(id) && userId != null && ROSTERS.equals(sdk.store().get(objectId, userId, "list"))
                    ? userId : Dispatcher.NOT_HANDLED;
        });
    }

    private void scheduleMeet(Call c) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String topic = c.param("topic");
        long start = c.number("scheduled_start_time");
        long end = c.number("scheduled_end_time");
        if (topic == null || topic.isEmpty()) {
            c.fail(400, "topic is required");
            return;
        }
        if (start > 0 && end > 0 && end < start) {
            c.fail(400, "scheduled_end_time is before scheduled_start_time");
            return;
        }
        Store store = c.store();
        String boardId = createMeetBoard(c.sdk(), userId, topic);
        applyFields(c, boardId);
        String userBoardId = addMeetUserBoard(c.sdk(), userId, boardId);
        c.reply(new ResponseData().put("id", userBoardId).put("board_id", boardId)
                .put("session_key", store.getString(boardId, Store.SELF, "meet_session_key")));
    }

    private void updateMeet(Call c) {
        String boardId = meetBoard(c);
        if (boardId == null) {
            return;
        }
        applyFields(c, boardId);
        if (c.request().hasParam("exdate")) {
            c.store().set(boardId, Store.SELF, "exdate", c.param("exdate"));
        }
        if (c.bool("reset_member_status")) {
            for (String[] ub : userBoards(c.store(), boardId)) {
                c.store().set(ub[0], ub[1], "rsvp_status", 0L);
            }
        }
        copyToUserBoards(c.sdk(), boardId);
        c.reply();
    }

    private void loadDuration(Call c) {
        String userId = c.objectId();
        long from = c.number("from_timestamp");
        long to = c.number("to_timestamp");
        Store store = c.store();
        List<ResponseData> out = new ArrayList<>();
        for (String id : Lists.ids(store, userId, MEETS)) {
            long start = store.getLong(userId, id, "scheduled_start_time");
            long end = store.getLong(userId, id, "scheduled_end_time");
            boolean recurring = store.getBoolean(userId, id, "is_recurring_meet");
            if (from > 0 && to > 0) {
                if (start > to || (!recurring && Math.max(start, end) < from)) {
                    continue;
                }
            }
            out.add(c.data(userId, id));
        }
        c.reply(new ResponseData().put(MEETS, out));
    }

    private void updateRsvp(Call c) {
        String boardId = c.objectId();
        String userId = c.userId();
        String ub = findUserBoard(c.store(), userId, boardId);
        if (ub == null) {
            c.fail(404, "Meet not found");
            return;
        }
        c.store().set(userId, ub, "rsvp_status", c.number("rsvp_status"));
        c.store().set(userId, ub, "rsvp_status_ignore_dismiss", c.number("rsvp_status"));
        if (c.number("rsvp_status") == 10) {
            c.store().set(userId, ub, "join_status", 0L);
        }
        touch(c.sdk(), userId, ub);
        c.reply();
    }

    private void dismissMeet(Call c) {
        String userId = c.objectId();
        String ub = findUserBoard(c.store(), userId, c.param("board_id"));
        if (ub == null) {
            c.fail(404, "Meet not found");
            return;
        }
        c.store().set(userId, ub, "dismissed_time", c.number("dismissed_time"));
        touch(c.sdk(), userId, ub);
        c.reply();
    }

    private void createReminder(Call c) {
        String userId = c.objectId();
        String ub = findUserBoard(c.store(), userId, c.param("board_id"));
        if (ub == null) {
            c.fail(404, "Meet not found");
            return;
        }
        c.store().set(userId, ub, "meet_reminder_interval", c.number("reminder_interval"));
        c.store().set(userId, ub, "has_meet_reminder_interval", Boolean.TRUE);
        touch(c.sdk(), userId, ub);
        c.reply();
    }

    private void deleteUserBoard(Call c) {
        String userId = c.objectId();
        String ub = c.param("userboard_id");
        if (ub == null || !c.store().exists(userId, ub)) {
            c.fail(404, "User board not found");
            return;
        }
        Lists.remove(c.sdk(), userId, ub);
        c.reply();
    }

    private void invite(Call c) {
        String boardId = meetBoard(c);
        if (boardId == null) {
            return;
        }
        Store store = c.store();
        List<String> users = new ArrayList<>(c.list("user_ids"));
        for (String email : c.list("emails")) {
            String u = store.findObject("user", "email", email);
            if (u != null) {
                users.add(u);
            }
        }
        for (String u : users) {
            if (store.exists(u, Store.SELF) && findUserBoard(store, u, boardId) == null) {
                addMeetUserBoard(c.sdk(), u, boardId);
                ringCall(c.sdk(), boardId, u);
            }
        }
        c.reply();
    }

    private void queryByOriginal(Call c) {
        String userId = c.objectId();
        String key = c.param("original_session_key");
        Store store = c.store();
        List<ResponseData> out = new ArrayList<>();
        for (String id : Lists.ids(store, userId, MEETS)) {
            String boardId = store.getString(userId, id, "board_id");
            if (key != null && (key.equals(store.getString(userId, id, "meet_original_board_id"))
                    || key.equals(store.getString(boardId, Store.SELF, "meet_session_key")))) {
                out.add(new ResponseData().put("userboard_id", id).put("board_id", boardId));
            }
        }
        c.reply(new ResponseData().put(MEETS, out));
    }

    private void queryByMeetKey(Call c) {
        String key = firstParam(c, "meet_key", "session_key", "meet_id");
        String boardId = boardOfKey(c.store(), key);
        if (boardId == null) {
            c.fail(404, "Meet not found");
            return;
        }
        String userId = c.objectId();
        if (userId == null || !c.store().exists(userId, Store.SELF)) {
            c.reply(new ResponseData().put("board_id", boardId).put("board", c.data(boardId, Store.SELF)));
            return;
        }
        String ub = findUserBoard(c.store(), userId, boardId);
        if (ub == null) {
            ub = addMeetUserBoard(c.sdk(), userId, boardId, false); // a look-up: a view, not a member
        }
        c.reply(c.data(userId, ub));
    }

    private void startMeet(Call c) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "Not signed in");
            return;
        }
        Store store = c.store();
        String boardId = c.param("board_id");
        if (boardId == null || boardId.isEmpty() || !store.exists(boardId, Store.SELF)) {
            String key = firstParam(c, "meet_key", "session_key");
            boardId = key == null ? null : boardOfKey(store, key);
        }
        if (boardId == null) {
            // an instant meet: made now and started at once, without a scheduled time (scheduled start 0
            // is how the app tells an instant meet, e.g. a call's invitation goes out only for one)
            String topic = c.param("topic");
            boardId = createMeetBoard(c.sdk(), userId, topic == null ? "" : topic);
            addMeetUserBoard(c.sdk(), userId, boardId);
        }
        if (store.getBoolean(boardId, Store.SELF, "is_meet_started") && !store.getBoolean(boardId, Store.SELF, "is_meet_ended")) {
            c.fail(409, "Meet already started");
            return;
        }
        store.set(boardId, Store.SELF, "is_meet_started", Boolean.TRUE);
        store.set(boardId, Store.SELF, "is_meet_ended", Boolean.FALSE);
        long now = System.currentTimeMillis();
        store.set(boardId, Store.SELF, "meet_start_time", now);
        store.set(boardId, Store.SELF, "meet_started_time", now);
        addRoster(c.sdk(), boardId, userId, true);
        copyToUserBoards(c.sdk(), boardId);
        store.set(boardId, Store.SELF, "is_call", c.list("tags").stream().anyMatch(t -> t.contains("API_MXCallFlag") && t.contains("\"true\"")));
        c.reply(sessionData(c, boardId));
    }

    private void joinMeet(Call c) {
        Store store = c.store();
        String key = firstParam(c, "meet_key", "session_key");
        if (key == null) {
            // a guest's join (BinderSdk.joinMeet) names the meeting as its item
            key = c.request().getItemId();
        }
        String boardId = key != null ? boardOfKey(store, key) : c.request().getObjectId();
        if (boardId == null || !store.exists(boardId, Store.SELF)) {
            c.fail(404, "Meet not found");
            return;
        }
        if (!store.getBoolean(boardId, Store.SELF, "is_meet_started") || store.getBoolean(boardId, Store.SELF, "is_meet_ended")) {
            c.fail(404, "Meet not started");
            return;
        }
        String userId = c.userId();
        if (userId == null) {
            userId = newGuest(c);
        } else if (findUserBoard(store, userId, boardId) == null) {
            addMeetUserBoard(c.sdk(), userId, boardId);
        }
        if (store.getBoolean(boardId, Store.SELF, "is_password_protected")
                && !userId.equals(store.getString(boardId, Store.SELF, "host_id"))
                && store.getString(boardId, Store.SELF, "password") != null
                && !store.getString(boardId, Store.SELF, "password").equals(c.param("password"))) {
            c.fail(60030, "Wrong meeting password");
            return;
        }
        if (c.userId() == null) {
            c.sdk().guestUserId = userId; // the client goes on as this guest, with its user board of the meeting
            addMeetUserBoard(c.sdk(), userId, boardId);
        }
        addBoardUser(c.sdk(), boardId, userId); // a joiner is a member (also after a mere look-up)
        addRoster(c.sdk(), boardId, userId, false);
        c.reply(sessionData(c, boardId).put("user_id", userId));
    }

    /** The caps of a meeting's host (session_key): the "user_cap" the host's user holds, if any. */
    private void ownerCaps(Call c) {
        String boardId = boardOfKey(c.store(), firstParam(c, "session_key", "meet_key"));
        if (boardId == null) {
            c.fail(404, "Meet not found");
            return;
        }
        String hostId = c.store().getString(boardId, Store.SELF, "host_id");
        ResponseData data = new ResponseData().put("user_id", hostId);
        if (c.store().get(hostId, Store.SELF, "user_cap") != null) {
            data.put("user_cap", c.data(hostId, Store.SELF).getObject("user_cap"));
        }
        c.reply(data);
    }

    /** A guest (nobody signed in) as a new anonymous user by the name and email it gives. */
    private static String newGuest(Call c) {
        String name = firstParam(c, "my_roster_name", "name", "first_name");
        String userId = c.store().newId("anonymous");
        c.store().create(userId, Store.SELF, "user").put("name", name == null ? "" : name);
        String email = firstParam(c, "my_roster_email", "email");
        if (email != null) {
            c.store().set(userId, Store.SELF, "email", email);
        }
        return userId;
    }

    /** The identity of a guest who opens a meeting link before signing in: a new anonymous user. */
    private void anonymousUser(Call c) {
        String userId = c.store().newId("anonymous");
        c.store().create(userId, Store.SELF, "user").put("name", "");
        c.reply(new ResponseData().put("user_id", userId));
    }

    private void leaveMeet(Call c) {
        String boardId = liveBoard(c);
        if (boardId == null) {
            return;
        }
        String userId = c.userId();
        for (String id : Lists.ids(c.store(), boardId, ROSTERS)) {
            if (id.equals(userId) || (userId == null && c.param("roster_id") != null && id.equals(c.param("roster_id")))) {
                Lists.remove(c.sdk(), boardId, id);
            }
        }
        Store store = c.store();
        if (store.getBoolean(boardId, Store.SELF, "is_call") && Lists.ids(store, boardId, ROSTERS).isEmpty()) {
            // a call nobody is in any more (its caller hung up before an answer, or the last one left) is over
            store.set(boardId, Store.SELF, "is_meet_ended", Boolean.TRUE);
            store.set(boardId, Store.SELF, "meet_end_time", System.currentTimeMillis());
            store.set(boardId, Store.SELF, "meet_ended_time", store.get(boardId, Store.SELF, "meet_end_time"));
            if (!store.getBoolean(boardId, Store.SELF, "is_call_answered")) {
                cancelUnanswered(c.sdk(), boardId);
            }
            copyToUserBoards(c.sdk(), boardId);
        }
        c.reply();
    }

    private void endMeet(Call c) {
        String boardId = liveBoard(c);
        if (boardId == null) {
            return;
        }
        Store store = c.store();
        if (c.userId() == null || !c.userId().equals(store.getString(boardId, Store.SELF, "host_id"))) {
            c.fail(403, "Only the host can end the meet");
            return;
        }
        store.set(boardId, Store.SELF, "is_meet_ended", Boolean.TRUE);
        store.set(boardId, Store.SELF, "meet_end_time", System.currentTimeMillis());
        store.set(boardId, Store.SELF, "meet_ended_time", store.get(boardId, Store.SELF, "meet_end_time"));
        for (String id : Lists.ids(store, boardId, ROSTERS)) {
            Lists.remove(c.sdk(), boardId, id);
        }
        copyToUserBoards(c.sdk(), boardId);
        c.reply();
    }

    // ---- helpers

    private static String createMeetBoard(BinderSdkImpl sdk, String hostId, String topic) {
        Store store = sdk.store();
        String boardId = store.newId("meet");
        Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", topic);
        b.put("meet_topic", topic);
        b.put("is_meet", Boolean.TRUE);
        b.put("host_id", hostId);
        b.put("owner_id", hostId);
        // meeting id: nine digits, unique in the store
        String key;
        do {
            key = String.valueOf(100000000L + (long) (Math.random() * 899999999L));
        } while (boardOfKey(store, key) != null);
        b.put("meet_session_key", key);
        return boardId;
    }

    /**
     * Meetings of seed.json: {"topic", "host" (user id), "invitees" (user ids), "agenda", "in_days" (the day: today + n),
     * "hour", "minutes" (its length), "enable_waiting_room"}, scheduled in the device's time zone as SCHEDULE_MEET + MEET_INVITE keep them.
     */
    public static void seed(BinderSdkImpl sdk, org.json.JSONArray meets) throws org.json.JSONException {
        for (int i = 0; i < meets.length(); i++) {
            org.json.JSONObject o = meets.getJSONObject(i);
            java.util.Calendar start = java.util.Calendar.getInstance();
            start.add(java.util.Calendar.DATE, o.optInt("in_days", 1));
            start.set(java.util.Calendar.HOUR_OF_DAY, o.optInt("hour", 10));
            start.set(java.util.Calendar.MINUTE, 0);
            start.set(java.util.Calendar.SECOND, 0);
            start.set(java.util.Calendar.MILLISECOND, 0);
            String boardId = createMeetBoard(sdk, o.getString("host"), o.getString("topic"));
            Store store = sdk.store();
            store.set(boardId, Store.SELF, "scheduled_start_time", start.getTimeInMillis());
            store.set(boardId, Store.SELF, "scheduled_end_time", start.getTimeInMillis() + o.optInt("minutes", 60) * 60000L);
            store.set(boardId, Store.SELF, "meet_timezone", java.util.TimeZone.getDefault().getID());
            store.set(boardId, Store.SELF, "meet_agenda", o.optString("agenda", ""));
            store.set(boardId, Store.SELF, "enable_waiting_room", o.optBoolean("enable_waiting_room"));
            addMeetUserBoard(sdk, o.getString("host"), boardId);
            for (int u = 0; o.optJSONArray("invitees") != null && u < o.getJSONArray("invitees").length(); u++) {
                addMeetUserBoard(sdk, o.getJSONArray("invitees").getString(u), boardId);
            }
        }
    }

    /** Copies the meeting fields the request carries onto the board. */
    private static void applyFields(Call c, String boardId) {
        Store store = c.store();
        String topic = c.param("topic");
        if (topic != null && !topic.isEmpty()) {
            store.set(boardId, Store.SELF, "meet_topic", topic);
            store.set(boardId, Store.SELF, "name", topic);
        }
        if (c.number("scheduled_start_time") > 0) {
            store.set(boardId, Store.SELF, "scheduled_start_time", c.number("scheduled_start_time"));
        }
        if (c.number("scheduled_end_time") > 0) {
            store.set(boardId, Store.SELF, "scheduled_end_time", c.number("scheduled_end_time"));
        }
        if (c.param("timezone") != null && !c.param("timezone").isEmpty()) {
            store.set(boardId, Store.SELF, "meet_timezone", c.param("timezone"));
        }
        if (c.param("agenda") != null) {
            store.set(boardId, Store.SELF, "meet_agenda", c.param("agenda"));
        }
        if (c.request().hasParam("rrule")) {
            String rrule = c.param("rrule");
            store.set(boardId, Store.SELF, "rrule", rrule);
            store.set(boardId, Store.SELF, "is_recurring_meet", rrule != null && !rrule.isEmpty());
        }
        if (c.request().hasParam("reminder_interval")) {
            store.set(boardId, Store.SELF, "meet_reminder_interval", c.number("reminder_interval"));
            store.set(boardId, Store.SELF, "has_meet_reminder_interval", Boolean.TRUE);
        }
        if (c.request().hasParam("auto_recording")) {
            store.set(boardId, Store.SELF, "is_auto_recording", "1".equals(c.param("auto_recording")));
        }
        if (c.param("original_board_id") != null && !c.param("original_board_id").isEmpty()) {
            store.set(boardId, Store.SELF, "meet_original_board_id", c.param("original_board_id"));
        }
        for (String flag : new String[]{"is_private", "is_password_protected", "enable_waiting_room",
                "host_video_on", "participant_video_on", "mute_participants_upon_entry", "is_flexible"}) {
            if (c.request().hasParam(flag)) {
                store.set(boardId, Store.SELF, flag, c.bool(flag));
            }
        }
        if (store.getBoolean(boardId, Store.SELF, "is_password_protected") && store.get(boardId, Store.SELF, "password") == null) {
            store.set(boardId, Store.SELF, "password", String.valueOf(100000 + (long) (Math.random() * 900000)));
        }
    }

    /** The meeting's properties every user board carries. */
    private static final String[] COPIED = {"name", "meet_topic", "is_meet", "meet_session_key", "scheduled_start_time",
            "scheduled_end_time", "meet_timezone", "meet_agenda", "rrule", "exdate", "is_recurring_meet",
            "meet_original_board_id", "is_private", "is_password_protected", "enable_waiting_room", "host_video_on",
            "participant_video_on", "mute_participants_upon_entry", "is_auto_recording", "host_id", "password",
            "is_meet_started", "is_meet_ended", "meet_start_time", "meet_end_time", "meet_started_time", "meet_ended_time",
            "is_host_joined", "host"};

    private static String addMeetUserBoard(BinderSdkImpl sdk, String userId, String boardId) {
        return addMeetUserBoard(sdk, userId, boardId, true);
    }

    private static String addMeetUserBoard(BinderSdkImpl sdk, String userId, String boardId, boolean member) {
        Store store = sdk.store();
        String ub = store.newId("ub");
        Map<String, Object> r = Lists.add(sdk, userId, MEETS, ub, "user_board");
        r.put("board_id", boardId);
        r.put("real_board_id", boardId);
        r.put("inner_board_id", boardId);
        r.put("rsvp_status", 0L);
        r.put("rsvp_status_ignore_dismiss", 0L);
        boolean host = userId.equals(store.getString(boardId, Store.SELF, "host_id"));
        r.put("status", host ? 10L : 20L);
        // the host owns the meeting; an invitee's join status stays 10 (invited) until the invitation is accepted
        r.put("is_owner", host);
        r.put("join_status", host ? 0L : 10L);
        if (store.getBoolean(boardId, Store.SELF, "has_meet_reminder_interval")) {
            r.put("meet_reminder_interval", store.getLong(boardId, Store.SELF, "meet_reminder_interval"));
            r.put("has_meet_reminder_interval", Boolean.TRUE);
        }
        if (member) {
            addBoardUser(sdk, boardId, userId);
        }
        copy(store, boardId, userId, ub);
        store.addToList(boardId, Store.SELF, "member_ids", userId);
        Lists.publish(sdk, userId, ub, "ADD");
        return ub;
    }

    /**
     * The meeting board holds its members as board users (host: owner access), as other boards do;
     * SUBSCRIBE_BOARD and the board's member reads go by them. The meeting stays off the timeline.
     */
    private static void addBoardUser(BinderSdkImpl sdk, String boardId, String userId) {
        Store store = sdk.store();
        if (ChatHandler.findMember(store, boardId, userId) != null) {
            return;
        }
        String memberId = store.newId("bu");
        Map<String, Object> m = Lists.add(sdk, boardId, ChatHandler.USERS, memberId, "board_user");
        m.put("user_id", userId);
        for (String field : new String[]{"name", "first_name", "last_name", "email", "org_id"}) {
            Object v = store.get(userId, Store.SELF, field);
            if (v != null) {
                m.put(field, v);
            }
        }
        m.put("access_type", userId.equals(store.getString(boardId, Store.SELF, "host_id")) ? 100L : 200L);
        m.put("status", 20L);
        if (userId.equals(store.getString(boardId, Store.SELF, "host_id"))) {
            store.set(boardId, Store.SELF, "host", memberId);
            // the board's owner (Binder.getOwner: a board user of this board) is the host
            store.set(boardId, Store.SELF, "owner", memberId);
        }
        Lists.publish(sdk, boardId, memberId, "ADD");
    }

    private static void copy(Store store, String boardId, String userId, String ub) {
        for (String name : COPIED) {
            Object v = store.get(boardId, Store.SELF, name);
            if (v != null) {
                store.set(userId, ub, name, v);
            }
        }
    }

    private static void copyToUserBoards(BinderSdkImpl sdk, String boardId) {
        Store store = sdk.store();
        for (String[] ub : userBoards(store, boardId)) {
            copy(store, boardId, ub[0], ub[1]);
            touch(sdk, ub[0], ub[1]);
        }
    }

    private static void touch(BinderSdkImpl sdk, String userId, String ub) {
        sdk.store().set(userId, ub, "updated_time", System.currentTimeMillis());
        Lists.publish(sdk, userId, ub, "UPDATE");
    }

    /** (user id, user board id) of each member of a meeting board. */
    private static List<String[]> userBoards(Store store, String boardId) {
        List<String[]> out = new ArrayList<>();
        for (String userId : store.getList(boardId, Store.SELF, "member_ids")) {
            String ub = findUserBoard(store, userId, boardId);
            if (ub != null) {
                out.add(new String[]{userId, ub});
            }
        }
        return out;
    }

    public static String findUserBoard(Store store, String userId, String boardId) {
        if (userId == null || boardId == null) {
            return null;
        }
        for (String id : Lists.ids(store, userId, MEETS)) {
            if (boardId.equals(store.get(userId, id, "board_id"))) {
                return id;
            }
        }
        return null;
    }

    private static String boardOfKey(Store store, String key) {
        return key == null ? null : store.findObject("board", "meet_session_key", key);
    }

    /** The meeting board the request addresses (its object id), or null after answering 404. */
    private static String meetBoard(Call c) {
        String boardId = c.request().getObjectId();
        if (boardId == null || !c.store().getBoolean(boardId, Store.SELF, "is_meet")) {
            c.fail(404, "Meet not found");
            return null;
        }
        return boardId;
    }

    /** The started meeting the request addresses (board id or session_key), or null after answering. */
    private static String liveBoard(Call c) {
        Store store = c.store();
        String key = firstParam(c, "meet_key", "session_key");
        String boardId = key != null ? boardOfKey(store, key) : c.request().getObjectId();
        if (boardId == null || !store.getBoolean(boardId, Store.SELF, "is_meet_started")) {
            c.fail(404, "Meet not found");
            return null;
        }
        return boardId;
    }

    private static void addRoster(BinderSdkImpl sdk, String boardId, String userId, boolean host) {
        Store store = sdk.store();
        if (!store.exists(boardId, userId)) {
            Map<String, Object> r = Lists.add(sdk, boardId, ROSTERS, userId, "roster");
            r.put("user_id", userId);
            r.put("name", store.getString(userId, Store.SELF, "name"));
            r.put("is_host", host || userId.equals(store.getString(boardId, Store.SELF, "host_id")));
            for (String field : new String[]{"first_name", "last_name", "email"}) {
                Object v = store.get(userId, Store.SELF, field);
                if (v != null) {
                    r.put(field, v);
                }
            }
            r.put("invite_response", 2L);
            r.put("isonline", Boolean.TRUE);
            Lists.publish(sdk, boardId, userId, "ADD");
        }
        if (userId.equals(store.getString(boardId, Store.SELF, "host_id"))) {
            store.set(boardId, Store.SELF, "is_host_joined", Boolean.TRUE);
        } else if (store.getBoolean(boardId, Store.SELF, "is_call")) {
            store.set(boardId, Store.SELF, "is_call_answered", Boolean.TRUE);
        }
    }

    private static ResponseData sessionData(Call c, String boardId) {
        Store store = c.store();
        return new ResponseData().put("board_id", boardId)
                .put("meet_key", store.getString(boardId, Store.SELF, "meet_session_key"))
                .put("session_key", store.getString(boardId, Store.SELF, "meet_session_key"))
                .put("topic", store.getString(boardId, Store.SELF, "meet_topic"))
                .put(ROSTERS, Lists.records(store, boardId, ROSTERS));
    }

    private static String firstParam(Call c, String... names) {
        for (String n : names) {
            String v = c.param(n);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    // ---- 1:1 calls: a call meeting (started with the tag API_MXCallFlag) rings its invitees through their
    // "call_logs" (type 20 incoming, 10 outgoing; status a CallState value: 100 initialized, 110 ringing, ...)

    public static final String CALL_LOGS = "call_logs";

    private static void ringCall(BinderSdkImpl sdk, String boardId, String calleeId) {
        Store store = sdk.store();
        String hostId = store.getString(boardId, Store.SELF, "host_id");
        if (!store.getBoolean(boardId, Store.SELF, "is_call") || calleeId.equals(hostId)) {
            return;
        }
        String callId = store.newId("call");
        addCallLog(sdk, calleeId, hostId, boardId, callId, 20L);
        addCallLog(sdk, hostId, calleeId, boardId, callId, 10L);
    }

    private static void addCallLog(BinderSdkImpl sdk, String userId, String peerId, String boardId, String callId, long type) {
        Store store = sdk.store();
        String id = store.newId("calllog");
        Map<String, Object> r = Lists.add(sdk, userId, CALL_LOGS, id, "call_log");
        long now = System.currentTimeMillis();
        r.put("call_id", callId);
        r.put("type", type);
        r.put("status", 100L);
        r.put("client_type", 10L);
        r.put("peer_client_type", 10L);
        r.put("peer_user_id", peerId);
        r.put("peer_first_name", store.getString(peerId, Store.SELF, "first_name"));
        r.put("peer_last_name", store.getString(peerId, Store.SELF, "last_name"));
        r.put("session_key", store.getString(boardId, Store.SELF, "meet_session_key"));
        r.put("board_id", boardId);
        r.put("sequence", store.nextSequence());
        r.put("created_time", now);
        r.put("start_time", now);
        Lists.publish(sdk, userId, id, "ADD");
    }

    /** A call over before anyone but its caller joined: its logs still initialized, ringing or connecting are
     *  cancelled (200) on both sides, and each side is told, so the callee's ring stops. */
    private static void cancelUnanswered(BinderSdkImpl sdk, String boardId) {
        Store store = sdk.store();
        String hostId = store.getString(boardId, Store.SELF, "host_id");
        for (String hostLog : Lists.ids(store, hostId, CALL_LOGS)) {
            if (!boardId.equals(store.getString(hostId, hostLog, "board_id"))) {
                continue;
            }
            String callId = store.getString(hostId, hostLog, "call_id");
            for (String owner : new String[]{hostId, store.getString(hostId, hostLog, "peer_user_id")}) {
                for (String logId : Lists.ids(store, owner, CALL_LOGS)) {
                    long status = store.getLong(owner, logId, "status");
                    if (callId.equals(store.getString(owner, logId, "call_id")) && status >= 100L && status <= 120L) {
                        store.set(owner, logId, "status", 200L);
                        Lists.publish(sdk, owner, logId, "UPDATE");
                    }
                }
            }
        }
    }

    /** USER_UPDATE_CALL_LOG (object = the user, item = the call log): the call's new status, on both sides. */
    private void updateCallLog(Call c) {
        Store store = c.store();
        String userId = c.objectId();
        String id = c.itemId();
        if (userId == null || id == null || !CALL_LOGS.equals(store.get(userId, id, "list"))) {
            c.fail(404, "Call log not found");
            return;
        }
        String callId = store.getString(userId, id, "call_id");
        String peerId = store.getString(userId, id, "peer_user_id");
        for (String[] side : new String[][]{{userId, id}, {peerId, null}}) {
            String owner = side[0];
            if (owner == null) {
                continue;
            }
            for (String logId : Lists.ids(store, owner, CALL_LOGS)) {
                if (side[1] != null ? !logId.equals(side[1]) : !callId.equals(store.getString(owner, logId, "call_id"))) {
                    continue;
                }
                store.set(owner, logId, "status", c.number("call_status"));
                if (c.param("session_key") != null) {
                    store.set(owner, logId, "session_key", c.param("session_key"));
                }
                if (c.param("board_id") != null) {
                    store.set(owner, logId, "board_id", c.param("board_id"));
                }
                Lists.publish(c.sdk(), owner, logId, "UPDATE");
            }
        }
        c.reply();
    }

    // ---- waiting room: a meeting with "enable_waiting_room" lists those asking to join under "waiting_users"
    // (user_id, name, email, waiting_user_status: 10 pending, 20 approved, 30 denied, 40 blocked); the host sets it

    public static final String WAITING_USERS = "waiting_users";

    private String waitingRecord(Store store, String boardId, String userId) {
        for (String id : Lists.ids(store, boardId, WAITING_USERS)) {
            if (userId != null && userId.equals(store.getString(boardId, id, "user_id"))) {
                return id;
            }
        }
        return null;
    }

    private void createWaitingUser(Call c) {
        String boardId = c.objectId();
        Store store = c.store();
        if (boardId == null || !store.getBoolean(boardId, Store.SELF, "is_meet")) {
            c.fail(404, "Meet not found");
            return;
        }
        String userId = c.userId();
        if (userId == null) { // a guest waits as a new anonymous user that the client's later requests act as
            userId = newGuest(c);
            c.sdk().guestUserId = userId;
        }
        String id = waitingRecord(store, boardId, userId);
        if (id == null) {
            id = store.newId("waiting");
            Map<String, Object> r = Lists.add(c.sdk(), boardId, WAITING_USERS, id, "waiting_user");
            r.put("user_id", userId);
            r.put("waiting_user_status", 10L);
        }
        store.set(boardId, id, "name", c.param("name"));
        store.set(boardId, id, "email", c.param("email"));
        publishToAll(boardId, id, "ADD");
        c.reply();
    }

    private void updateWaitingUsers(Call c) {
        String boardId = c.objectId();
        Store store = c.store();
        if (boardId == null || c.userId() == null || !c.userId().equals(store.getString(boardId, Store.SELF, "host_id"))) {
            c.fail(403, "Only the host admits waiting users");
            return;
        }
        for (String id : c.list(WAITING_USERS)) {
            if (WAITING_USERS.equals(store.get(boardId, id, "list"))) {
                store.set(boardId, id, "waiting_user_status", c.number("waiting_user_status"));
                publishToAll(boardId, id, "UPDATE");
            }
        }
        c.reply();
    }

    private void deleteWaitingUser(Call c) {
        String boardId = c.objectId();
        String id = boardId == null ? null : waitingRecord(c.store(), boardId, c.userId());
        if (id != null) {
            publishToAll(boardId, id, "DELETE");
            c.store().remove(boardId, id);
        }
        c.reply();
    }

    /** Tells every engine client subscribed to the meeting's waiting list (the host's, the guest's), as the server does. */
    private static void publishToAll(String boardId, String id, String operation) {
        for (BinderSdkImpl client : BinderSdkImpl.clients()) {
            Lists.publish(client, boardId, id, operation);
        }
    }

    // ---- roles in a live meeting: SET_HOST / SET_PRESENTER (roster_id) pass the role ("is_host" /
    // "is_presenter" of the rosters) to that roster; the host passes either, the presenter passes presenting

    private void passRole(Call c, String role) {
        Store store = c.store();
        String boardId = c.objectId(); // the meeting board (the request's target)
        if (!store.getBoolean(boardId, Store.SELF, "is_meet_started") || store.getBoolean(boardId, Store.SELF, "is_meet_ended")) {
            c.fail(404, "Meet not started");
            return;
        }
        String rosterId = c.param("roster_id");
        String userId = c.userId();
        boolean allowed = userId != null && ROSTERS.equals(store.get(boardId, userId, "list"))
                && (store.getBoolean(boardId, userId, "is_host")
                || ("is_presenter".equals(role) && store.getBoolean(boardId, userId, "is_presenter")));
        if (!allowed) {
            c.fail(403, "Only the host can pass this role");
            return;
        }
        if (rosterId == null || !ROSTERS.equals(store.get(boardId, rosterId, "list"))) {
            c.fail(404, "Roster not found");
            return;
        }
        for (String id : Lists.ids(store, boardId, ROSTERS)) {
            boolean has = id.equals(rosterId);
            if (store.getBoolean(boardId, id, role) != has) {
                store.set(boardId, id, role, has);
                Lists.publish(c.sdk(), boardId, id, "UPDATE");
            }
        }
        c.reply();
    }

    /**
     * SET_RECORDING_STATE (the meeting board; state 0 stopped, 10 started, 20 paused, 30 resumed): the host's
     * recorder; the board keeps "recording_status" and its subscribers get MEET_RECORDING_UPDATE (status).
     */
    private void setRecordingState(Call c) {
        Store store = c.store();
        String boardId = c.objectId();
        if (!store.getBoolean(boardId, Store.SELF, "is_meet_started") || store.getBoolean(boardId, Store.SELF, "is_meet_ended")) {
            c.fail(404, "Meet not started");
            return;
        }
        if (c.userId() == null || !store.getBoolean(boardId, c.userId(), "is_host")) {
            c.fail(403, "Only the host records");
            return;
        }
        long state = c.number("state");
        store.set(boardId, Store.SELF, "recording_status", state);
        List<ResponseData> events = new ArrayList<>();
        events.add(new ResponseData().put("name", "MEET_RECORDING_UPDATE").put("status", state));
        c.publish(BinderSdkImpl.objectTopic(boardId), new ResponseData().put("event", events));
        c.reply();
    }

    /**
     * QUERY_MEET_STATUS_BY_ACCOUNT (account_id: the user of another signed-in account, meet_key) -> {"board_id"} of
     * the meeting when that user is invited to it (has its user board).
     */
    private void queryByAccount(Call c) {
        String boardId = boardOfKey(c.store(), c.param("meet_key"));
        if (boardId == null || findUserBoard(c.store(), c.param("account_id"), boardId) == null) {
            c.fail(404, "Meet not found");
            return;
        }
        c.reply(new ResponseData().put("board_id", boardId));
    }

    /**
     * START_SCREEN_SHARE / STOP_SCREEN_SHARE (the meeting board): the host or presenter shares their screen as a page
     * of type 80 that the board shares; one share at a time (514), only the sharer or the host stops it.
     */
    private void screenShare(Call c, boolean start) {
        Store store = c.store();
        String boardId = c.objectId();
        String userId = c.userId();
        if (!store.getBoolean(boardId, Store.SELF, "is_meet_started") || store.getBoolean(boardId, Store.SELF, "is_meet_ended")) {
            c.fail(404, "Meet not started");
            return;
        }
        boolean host = userId != null && ROSTERS.equals(store.get(boardId, userId, "list")) && store.getBoolean(boardId, userId, "is_host");
        if (!host && (userId == null || !store.getBoolean(boardId, userId, "is_presenter"))) {
            c.fail(403, "Only the host or presenter shares");
            return;
        }
        String actor = store.getString(boardId, Store.SELF, "page_share_actor_id");
        boolean sharing = store.getBoolean(boardId, Store.SELF, "page_share_is_started");
        if (start && sharing) {
            c.fail(514, "ScreenShare already in progress");
            return;
        }
        if (!start && (!sharing || !(host || userId.equals(actor)))) {
            c.fail(519, "Not sharing");
            return;
        }
        String pageId = store.getString(boardId, Store.SELF, "page_share_sharing_page");
        if (start) {
            pageId = store.newId("page-");
            store.create(boardId, pageId, "page").put("page_type", 80L);
            store.set(boardId, Store.SELF, "page_share_sharing_page", pageId);
            store.set(boardId, Store.SELF, "page_share_actor_id", userId);
        } else {
            store.set(boardId, Store.SELF, "page_share_sharing_page", null);
            store.set(boardId, Store.SELF, "page_share_actor_id", null);
        }
        store.set(boardId, Store.SELF, "page_share_is_started", start);
        List<ResponseData> events = new ArrayList<>();
        events.add(new ResponseData().put("name", "MEET_DS_STATUS_UPDATED").put("status", start ? 10L : 0L).put("page_id", pageId));
        c.publish(BinderSdkImpl.objectTopic(boardId), new ResponseData().put("event", events));
        c.reply();
    }
}
