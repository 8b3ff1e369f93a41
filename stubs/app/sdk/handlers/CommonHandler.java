// Stand-in for the binder engine and its server: requests common to all areas.
package app.sdk.handlers;

import android.os.Handler;
import android.os.Looper;

import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

import api.ResponseData;

/**
 * RETRIEVE_LIST (the items of list "property" of the object, see {@link Lists}) and
 * RETRIEVE_PROPERTY (named properties of (object, item), answered as {"properties": {...}}; the thumbnail_path of a
 * page that has no picture, e.g. a text file's, is an error 404 as the server has no thumbnail to download).
 * READ_APP_CONFIG (webapp_id): the web app record (objects of kind "webapp": client_id, name, is_universal,
 * org_id) as {webapp_id, webapp_client_id, webapp_name, is_universal}; an org's computed property webapp_id
 * is the id of the web app whose org_id it is.
 * A user's computed property server_time is the server's clock (ms), which the client measures edit / delete
 * windows against.
 */
public class CommonHandler implements AreaHandler {

    @Override
    public void register(Dispatcher d) {
        d.on("RETRIEVE_LIST", this::retrieveList);
        d.on("RETRIEVE_PROPERTY", this::retrieveProperty);
        d.on("READ_APP_CONFIG", this::readAppConfig);
        d.property("webapp_id", (sdk, objectId, id) -> {
            if (!Store.SELF.equals(id) || !"org".equals(sdk.store().get(objectId, Store.SELF, "kind"))) {
                return Dispatcher.NOT_HANDLED;
            }
            String webapp = sdk.store().findObject("webapp", "org_id", objectId);
            return webapp == null ? Dispatcher.NOT_HANDLED : webapp;
        });
        d.property("server_time", (sdk, objectId, id) -> Store.SELF.equals(id)
                && "user".equals(sdk.store().get(objectId, Store.SELF, "kind"))
                ? (Object) System.currentTimeMillis() : Dispatcher.NOT_HANDLED);
    }

    private void readAppConfig(Call c) {
        String id = c.param("webapp_id");
        Store store = c.store();
        if (id == null || !"webapp".equals(store.get(id, Store.SELF, "kind"))) {
            c.fail(404, "Unknown web app");
            return;
        }
        c.reply(new ResponseData().put("webapp_id", id)
                .put("webapp_client_id", store.getString(id, Store.SELF, "client_id"))
                .put("webapp_name", store.getString(id, Store.SELF, "name"))
                .put("is_universal", store.getBoolean(id, Store.SELF, "is_universal")));
    }

    private void retrieveList(Call c) {
        String list = c.param("property");
        if (list == null) {
            c.fail(400, "property is required");
            return;
        }
        Dispatcher.RequestHandler special = c.sdk().dispatcher().listHandler(list);
        if (special != null) {
            special.handle(c);
            return;
        }
        String objectId = c.objectId();
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(objectId, list));
        }
        c.reply(new ResponseData().put(list, Lists.records(c.store(), objectId, list))
                .put("data", Lists.ids(c.store(), objectId, list)));
    }

    private void retrieveProperty(Call c) {
        ResponseData props = new ResponseData();
        for (String name : c.list("properties")) {
            Object value = c.sdk().property(c.objectId(), c.itemId(), name);
            if (value == null && "thumbnail_path".equals(name) && "page".equals(c.store().get(c.objectId(), c.itemId(), "kind"))) {
                c.fail(404, "The page has no thumbnail");
                return;
            }
            props.put(name, value);
        }
        c.reply(new ResponseData().put("properties", props));
    }

    // ---------------------------------------------------------------- data upgrade of a user

    /** How long the stand-in server takes to upgrade a user's data. */
    static final long DATA_UPGRADE_MILLIS = 3000;

    /**
     * A user whose data the server still has to upgrade carries "data_upgrade_pending" = true. When the
     * user's client subscribes to the user (SUBSCRIBE_USER), the server starts the upgrade: subscribers
     * hear USER_UPGRADING, the user is marked "is_upgrading", and when the upgrade is done the marks are
     * cleared and they hear USER_UPGRADE_COMPLETE.
     */
    public static void startPendingUpgrade(BinderSdkImpl sdk, String userId) {
        Store store = sdk.store();
        if (userId == null || !store.getBoolean(userId, Store.SELF, "data_upgrade_pending")
                || store.getBoolean(userId, Store.SELF, "is_upgrading")) {
            return;
        }
        store.set(userId, Store.SELF, "is_upgrading", Boolean.TRUE);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> sdk.publish(BinderSdkImpl.objectTopic(userId), BinderSdkImpl.event("USER_UPGRADING")));
        main.postDelayed(() -> {
            store.set(userId, Store.SELF, "data_upgrade_pending", Boolean.FALSE);
            store.set(userId, Store.SELF, "is_upgrading", Boolean.FALSE);
            sdk.publish(BinderSdkImpl.objectTopic(userId), BinderSdkImpl.event("USER_UPGRADE_COMPLETE"));
        }, DATA_UPGRADE_MILLIS);
    }
}
