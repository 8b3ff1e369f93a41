// Stand-in for the binder engine and its server: contact-us messages, feedback, the engine's logs and quick-link tokens.
package app.sdk.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.Call;
import app.sdk.Dispatcher;

/**
 * Messages to support are kept as records of object {@link #INBOX} (readable by tests as
 * (INBOX, id, property)).
 * <ul>
 * <li>CONTACT_US (email, name, message, domain): record kind "contact_us"; 400 without a message.</li>
 * <li>USER_SEND_FEEDBACK (subject, message, name, email, attachment_name, attachment_path): record
 * kind "feedback" with "user_id" = the signed-in user; 401 when signed out, 400 without a message.</li>
 * <li>Live chat: see {@link #createLiveChat}, {@link #readOfficeHour}, {@link #leaveMessage}.</li>
 * <li>GET_LOG: {"files": []} — the stand-in engine writes no log files.</li>
 * <li>CREATE_JWT (expire ms, payload): {"token": a JWT (HS256, key kept by the server) whose claims are the
 * payload (a JSON object, else {"data": payload}) plus "sub" = user id and "exp"}; 401 signed out, 400 no payload.</li>
 * </ul>
 */
public class SupportHandler implements AreaHandler {

    public static final String INBOX = "support_inbox";

    @Override
    public void register(Dispatcher d) {
        d.on("CONTACT_US", this::contactUs);
        d.on("USER_SEND_FEEDBACK", this::sendFeedback);
        d.on("CREATE_JWT", this::createJwt);
        d.on("GET_LOG", c -> c.reply(new ResponseData().put("files", new ArrayList<String>())));
        d.onList("routing_channels", this::routingChannels);
        d.on("CREATE_LOCAL_BOARD", this::createLiveChat);
        d.on("READ_OFFICE_HOUR", this::readOfficeHour);
        d.on("ACD_SR_LEAVE_MESSAGE", this::leaveMessage);
    }

    // ---- live chat: the org's routing (ACD) channels and a client's live-chat conversation in one of them ----

    /** RETRIEVE_LIST routing_channels of an org, answered on the caller's thread (the chat opener waits for it there). */
    void routingChannels(Call c) {
        String orgId = c.objectId();
        if (c.request().isSubscribe()) {
            c.subscribe(app.sdk.Lists.topic(orgId, "routing_channels"));
        }
        c.replyNow(new ResponseData().put("routing_channels", app.sdk.Lists.records(c.store(), orgId, "routing_channels")));
    }

    /**
     * CREATE_LOCAL_BOARD (is_acd, name, routing_channel = the channel's sequence): a live-chat board of the
     * signed-in client in a channel of the client's org ("is_acd", "routing_channel", "acd_sr_status" 10, or 60
     * while the org's office is closed, copied to the user board) -> {id: user board id, board_id}. Other local boards are not kept by this stand-in (501).
     */
    void createLiveChat(Call c) {
        if (c.userId() == null) {
            c.fail(401, "not signed in");
            return;
        }
        if (!c.bool("is_acd")) {
            c.fail(501, "only live-chat boards are supported");
            return;
        }
        app.sdk.Store store = c.store();
        String orgId = store.getString(c.userId(), app.sdk.Store.SELF, "org_id");
        String channel = null;
        for (String id : orgId == null ? new ArrayList<String>() : app.sdk.Lists.ids(store, orgId, "routing_channels")) {
            if (store.getLong(orgId, id, "sequence") == c.number("routing_channel")) {
                channel = id;
            }
        }
        if (channel == null) {
            c.fail(404, "unknown routing channel");
            return;
        }
        String name = c.param("name");
        String boardId = store.newId("board");
        Map<String, Object> b = store.create(boardId, app.sdk.Store.SELF, "board");
        b.put("name", name == null || name.isEmpty() ? store.getString(orgId, channel, "name") : name);
        b.put("owner", c.userId());
        b.put("is_conversation", Boolean.FALSE);
        b.put("is_acd", Boolean.TRUE);
        b.put("routing_channel", c.number("routing_channel"));
        b.put("acd_sr_status", isOfficeClosed(store, orgId) ? 60L : 10L);
        ChatHandler.addMember(c.sdk(), boardId, c.userId(), 100);
        String userBoardId = HomeHandler.findUserBoard(store, c.userId(), boardId);
        for (String key : new String[]{"is_acd", "acd_sr_status", "routing_channel"}) {
            store.set(c.userId(), userBoardId, key, b.get(key));
        }
        ChatHandler.addFeed(c.sdk(), boardId, ChatHandler.FEED_CHAT_CREATED, ChatHandler.findMember(store, boardId, c.userId()), null);
        c.reply(new ResponseData().put("id", userBoardId).put("board_id", boardId));
    }

    /**
     * READ_OFFICE_HOUR (object = the org) -> {status}: 60 while the org's office is closed (see
     * {@link #isOfficeClosed}), else 0.
     */
    void readOfficeHour(Call c) {
        String orgId = c.objectId();
        if (!"org".equals(c.store().get(orgId, app.sdk.Store.SELF, "kind")) && c.userId() != null) {
            orgId = c.store().getString(c.userId(), app.sdk.Store.SELF, "org_id");
        }
        c.reply(new ResponseData().put("status", isOfficeClosed(c.store(), orgId) ? 60L : 0L));
    }

    /**
     * Whether now is outside the org's office hours: org property "office_hour" {"weekdays": [{"day_of_week"
     * ("0" = Sunday), "is_close", "start_time", "end_time" ("HH:mm")}], "special_days": [{"date" ("yyyy-MM-dd"),
     * "is_close", "start_time", "end_time"}]} in the org's "timezone" (the app's default: America/Los_Angeles).
     * A special day of today wins over its weekday; a day not listed is closed; an org without office hours is open.
     */
    static boolean isOfficeClosed(app.sdk.Store store, String orgId) {
        String hours = orgId == null ? null : store.getString(orgId, app.sdk.Store.SELF, "office_hour");
        if (hours == null || hours.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(hours);
            String tz = store.getString(orgId, app.sdk.Store.SELF, "timezone");
            java.util.TimeZone zone = java.util.TimeZone.getTimeZone(tz == null || tz.isEmpty() ? "America/Los_Angeles" : tz);
            java.util.Calendar now = java.util.Calendar.getInstance(zone);
            java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            day.setTimeZone(zone);
            String today = day.format(now.getTime());
            String weekday = String.valueOf(now.get(java.util.Calendar.DAY_OF_WEEK) - 1);
            JSONObject rule = null;
            org.json.JSONArray specials = json.optJSONArray("special_days");
            for (int i = 0; specials != null && i < specials.length() && rule == null; i++) {
                rule = today.equals(specials.getJSONObject(i).optString("date")) ? specials.getJSONObject(i) : null;
            }
            org.json.JSONArray week = json.optJSONArray("weekdays");
            for (int i = 0; week != null && i < week.length() && rule == null; i++) {
                rule = weekday.equals(week.getJSONObject(i).optString("day_of_week")) ? week.getJSONObject(i) : null;
            }
            if (rule == null || rule.optBoolean("is_close")) {
                return true;
            }
            int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
            return minute < minuteOfDay(rule.optString("start_time")) || minute >= minuteOfDay(rule.optString("end_time"));
        } catch (JSONException | NumberFormatException e) {
            return false;
        }
    }

    private static int minuteOfDay(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    /**
     * ACD_SR_LEAVE_MESSAGE (temp_board_id, todo_sequence, routing_channel): the client's message (the to-do she made
     * in her temporary board: topic = name, her details and text = note) is left in a channel of her org: a new
     * live-chat board of hers in that channel ("is_acd", "routing_channel", "acd_sr_status" 60)
     * holding a copy of the to-do -> {board_id, todo_sequence (of the copy)}.
     */
    void leaveMessage(Call c) {
        if (c.userId() == null) {
            c.fail(401, "not signed in");
            return;
        }
        app.sdk.Store store = c.store();
        String tempBoard = c.param("temp_board_id");
        String todo = null;
        for (String id : tempBoard == null ? new ArrayList<String>() : app.sdk.Lists.ids(store, tempBoard, ActionsHandler.TODOS)) {
            if (store.getLong(tempBoard, id, "sequence") == c.number("todo_sequence")) {
                todo = id;
            }
        }
        if (todo == null || ChatHandler.findMember(store, tempBoard, c.userId()) == null) {
            c.fail(404, "no such message");
            return;
        }
        String orgId = store.getString(c.userId(), app.sdk.Store.SELF, "org_id");
        String channel = null;
        for (String id : orgId == null ? new ArrayList<String>() : app.sdk.Lists.ids(store, orgId, "routing_channels")) {
            if (store.getLong(orgId, id, "sequence") == c.number("routing_channel")) {
                channel = id;
            }
        }
        if (channel == null) {
            c.fail(404, "unknown routing channel");
            return;
        }
        String name = store.getString(tempBoard, todo, "name");
        String boardId = store.newId("board");
        Map<String, Object> b = store.create(boardId, app.sdk.Store.SELF, "board");
        b.put("name", name);
        b.put("owner", c.userId());
        b.put("is_conversation", Boolean.FALSE);
        b.put("is_acd", Boolean.TRUE);
        b.put("routing_channel", c.number("routing_channel"));
        b.put("acd_sr_status", 60L);
        ChatHandler.addMember(c.sdk(), boardId, c.userId(), 100);
        String userBoardId = HomeHandler.findUserBoard(store, c.userId(), boardId);
        for (String key : new String[]{"is_acd", "acd_sr_status", "routing_channel"}) {
            store.set(c.userId(), userBoardId, key, b.get(key));
        }
        String copy = ActionsHandler.addTodo(c.sdk(), boardId, c.userId(), name, store.getString(tempBoard, todo, "note"));
        c.reply(new ResponseData().put("board_id", boardId).put("todo_sequence", store.getLong(boardId, copy, "sequence")));
    }

    void contactUs(Call c) {
        String message = c.param("message");
        if (message == null || message.trim().isEmpty()) {
            c.fail(400, "message is required");
            return;
        }
        String id = c.store().newId("contact");
        Map<String, Object> r = c.store().create(INBOX, id, "contact_us");
        r.put("email", c.param("email"));
        r.put("name", c.param("name"));
        r.put("message", message);
        r.put("domain", c.param("domain"));
        c.reply(new ResponseData().put("id", id));
    }

    void sendFeedback(Call c) {
        if (c.userId() == null) {
            c.fail(401, "not signed in");
            return;
        }
        String message = c.param("message");
        if (message == null || message.trim().isEmpty()) {
            c.fail(400, "message is required");
            return;
        }
        String id = c.store().newId("feedback");
        Map<String, Object> r = c.store().create(INBOX, id, "feedback");
        r.put("user_id", c.userId());
        r.put("subject", c.param("subject"));
        r.put("message", message);
        r.put("name", c.param("name"));
        r.put("email", c.param("email"));
        r.put("attachment_name", c.param("attachment_name"));
        c.reply(new ResponseData().put("id", id));
    }

    void createJwt(Call c) {
        if (c.userId() == null) {
            c.fail(401, "not signed in");
            return;
        }
        String payload = c.param("payload");
        if (payload == null || payload.isEmpty()) {
            c.fail(400, "invalid payload");
            return;
        }
        try {
            JSONObject claims;
            try {
                claims = new JSONObject(payload);
            } catch (JSONException e) {
                claims = new JSONObject().put("data", payload);
            }
            claims.put("sub", c.userId());
            claims.put("exp", (System.currentTimeMillis() + c.number("expire")) / 1000);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
            String key = c.store().getString(INBOX, "jwt_key", "value");
            if (key == null) {
                key = UUID.randomUUID().toString();
                c.store().set(INBOX, "jwt_key", "value", key);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            c.reply(new ResponseData().put("token", token));
        } catch (Exception e) {
            c.fail(500, e.getMessage());
        }
    }
}
