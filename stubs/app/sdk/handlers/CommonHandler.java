// Stand-in for the binder engine and its server: requests common to all areas.
package app.sdk.handlers;

import app.sdk.AreaHandler;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;

import api.ResponseData;

/**
 * RETRIEVE_LIST (the items of list "property" of the object, see {@link Lists}) and
 * RETRIEVE_PROPERTY (named properties of (object, item), answered as {"properties": {...}}).
 */
public class CommonHandler implements AreaHandler {

    @Override
    public void register(Dispatcher d) {
        d.on("RETRIEVE_LIST", this::retrieveList);
        d.on("RETRIEVE_PROPERTY", this::retrieveProperty);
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
            props.put(name, c.sdk().property(c.objectId(), c.itemId(), name));
        }
        c.reply(new ResponseData().put("properties", props));
    }
}
