// Stand-in for the binder engine and its server: the signed-in user's profile and org at startup.
package app.sdk.handlers;

import org.json.JSONException;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * SUBSCRIBE_USER and SUBSCRIBE_GROUP (events of the user / org object: USER_LOCAL_UPDATED,
 * GROUP_SUBSCRIBED, GROUP_UPDATED), GET_USER_ROLE (the user's "role" JSON, empty when none),
 * READ_APP_RESOURCE (app resources are records of kind "app_resource" under the user object, keyed
 * by url), UPDATE_ME (changes profile properties), USER_CREATE_TAG / USER_UPDATE_TAG (the user's
 * list "tags", key -> value: the default notification level, ...), and the computed properties
 * "is_myself" and "is_email_updates_enabled".
 */
public class ProfileHandler implements AreaHandler {

    private static final String[] PROFILE_FIELDS = {
            "first_name", "last_name", "title", "phone_number", "extension_phone_number", "work_phone_number",
            "enable_digest_email", "initials_text", "timezone", "display_id"
    };

    @Override
    public void register(Dispatcher d) {
        d.on("SUBSCRIBE_USER", this::subscribeUser);
        d.on("SUBSCRIBE_GROUP", this::subscribeGroup);
        d.on("GET_USER_ROLE", this::userRole);
        d.on("READ_APP_RESOURCE", this::readAppResource);
        d.on("UPDATE_ME", this::updateMe);
        d.on("USER_CREATE_TAG", this::createTags);
        d.on("USER_UPDATE_TAG", this::updateTag);
        d.property("is_myself", (sdk, objectId, id) -> Store.SELF.equals(id)
                ? (Object) (objectId != null && objectId.equals(sdk.getUserId())) : Dispatcher.NOT_HANDLED);
        // The user's digest email choice (UPDATE_ME enable_digest_email) as the user object reads it.
        d.property("is_email_updates_enabled", (sdk, objectId, id) -> Store.SELF.equals(id)
                && "user".equals(sdk.store().get(objectId, Store.SELF, "kind"))
                ? (Object) sdk.store().getBoolean(objectId, Store.SELF, "enable_digest_email") : Dispatcher.NOT_HANDLED);
        // The name of the user's org (a client's: the org it is a client of), as the user object reads it.
        d.property("org_name", (sdk, objectId, id) -> Store.SELF.equals(id)
                && "user".equals(sdk.store().get(objectId, Store.SELF, "kind"))
                && sdk.store().getString(objectId, Store.SELF, "org_id") != null
                ? (Object) sdk.store().getString(sdk.store().getString(objectId, Store.SELF, "org_id"), Store.SELF, "name") : Dispatcher.NOT_HANDLED);
    }

    private void subscribeUser(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        c.subscribe(BinderSdkImpl.objectTopic(c.userId()));
        // the session's user: it hears when the session goes on as another user (BinderSdkImpl.useDomain)
        c.subscribe(BinderSdkImpl.SESSION_TOPIC);
        c.reply(new ResponseData().put("event", new java.util.ArrayList<>()));
        CommonHandler.startPendingUpgrade(c.sdk(), c.userId());
    }

    private void subscribeGroup(Call c) {
        String orgId = c.request().getObjectId();
        if (orgId == null || orgId.isEmpty() || !c.store().exists(orgId, Store.SELF)) {
            c.fail(404, "No such org");
            return;
        }
        c.subscribe(BinderSdkImpl.objectTopic(orgId));
        c.reply(BinderSdkImpl.event("GROUP_SUBSCRIBED"));
    }

    private void userRole(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String role = c.store().getString(c.userId(), Store.SELF, "role");
        try {
            c.reply(role == null ? new ResponseData() : new ResponseData(role));
        } catch (JSONException e) {
            c.fail(500, "Malformed role");
        }
    }

    private void readAppResource(Call c) {
        String url = c.param("url");
        String objectId = c.objectId();
        for (String id : c.store().itemIds(objectId, "app_resource")) {
            if (url != null && url.equals(c.store().getString(objectId, id, "url"))) {
                c.reply(new ResponseData().put("properties", c.data(objectId, id)));
                return;
            }
        }
        c.fail(404, "No app resource " + url);
    }

    private void updateMe(Call c) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "Not signed in");
            return;
        }
        Store store = c.store();
        for (String field : PROFILE_FIELDS) {
            if (c.request().hasParam(field)) {
                store.set(userId, Store.SELF, field, c.raw(field));
            }
        }
        Map<String, Object> u = store.record(userId, Store.SELF);
        u.put("name", ((u.get("first_name") == null ? "" : u.get("first_name")) + " "
                + (u.get("last_name") == null ? "" : u.get("last_name"))).trim());
        c.changed(userId, "USER_LOCAL_UPDATED");
        c.reply();
    }

    /** USER_CREATE_TAG "tags" [{key, value}]: each joins the user's list "tags" (a key already there takes the value). */
    private void createTags(Call c) {
        String userId = c.userId();
        Object tags = c.raw("tags");
        if (userId == null || !(tags instanceof Collection)) {
            c.fail(userId == null ? 401 : 400, userId == null ? "Not signed in" : "No tags");
            return;
        }
        Store store = c.store();
        for (Object o : (Collection<?>) tags) {
            JSONObject t;
            try {
                t = o instanceof JSONObject ? (JSONObject) o : new JSONObject(String.valueOf(o));
            } catch (JSONException e) {
                c.fail(400, "Malformed tag");
                return;
            }
            String key = t.optString("key");
            String id = null;
            for (String tagId : Lists.ids(store, userId, "tags")) {
                if (key.equals(store.getString(userId, tagId, "key"))) {
                    id = tagId;
                }
            }
            boolean added = id == null;
            if (added) {
                id = store.newId("tag");
                Lists.add(c.sdk(), userId, "tags", id, "tag").put("key", key);
            }
            store.set(userId, id, "value", t.optString("value"));
            store.set(userId, id, "updated_time", System.currentTimeMillis());
            Lists.publish(c.sdk(), userId, id, added ? "ADD" : "UPDATE");
        }
        c.reply();
    }

    /** USER_UPDATE_TAG: the tag (item id) of the user's list "tags" takes the new "value". */
    private void updateTag(Call c) {
        String userId = c.userId();
        String id = c.itemId();
        if (userId == null || id == null || !"tags".equals(c.store().get(userId, id, "list"))) {
            c.fail(userId == null ? 401 : 404, userId == null ? "Not signed in" : "No such tag");
            return;
        }
        c.store().set(userId, id, "value", c.param("value"));
        c.store().set(userId, id, "updated_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), userId, id, "UPDATE");
        c.reply();
    }
}
