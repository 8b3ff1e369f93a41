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
