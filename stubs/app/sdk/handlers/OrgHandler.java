// Stand-in for the binder engine and its server: the org ("group") a domain serves.
package app.sdk.handlers;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import api.ResponseData;
import app.sdk.Accounts;
import app.sdk.AreaHandler;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Store;

/**
 * SEND_HTTP_REQUEST to "&lt;domain&gt;/group" with payload GROUP_REQUEST_READ: answers
 * {"content": "{\"object\":{\"group\":{...}}}"} built from the org record (id, name, status,
 * group_tags / group_caps / group_settings JSON strings) of the org at the URL's host; a host that names no org
 * gets the org of the domain the engine is set up for, else the first org. Other URLs answer 404.
 * READ_ORG_BY_DOMAIN (param domain): {"org_id"} of the org that the domain serves, 404 if none.
 */
public class OrgHandler implements AreaHandler {

    @Override
    public void register(Dispatcher d) {
        d.on("SEND_HTTP_REQUEST", this::sendHttpRequest);
        d.on("READ_ORG_BY_DOMAIN", this::readOrgByDomain);
    }

    private void readOrgByDomain(Call c) {
        String domain = c.param("domain");
        String host = domain == null ? null : (domain.contains("://") ? Uri.parse(domain).getHost() : domain);
        String orgId = orgAt(c.store(), host);
        if (orgId == null) {
            c.fail(404, "No org at " + domain);
        } else {
            c.reply(new ResponseData().put("org_id", orgId));
        }
    }

    /** The org whose domain is the host or its first label; without a host, the only org. */
    private static String orgAt(Store store, String host) {
        String orgId = host == null ? null : store.findObject("org", "domain", host);
        if (orgId == null && host != null && host.contains(".")) {
            orgId = store.findObject("org", "domain", host.substring(0, host.indexOf('.')));
        }
        return orgId != null || host != null ? orgId : Accounts.findOrg(store, null);
    }

    private void sendHttpRequest(Call c) {
        String url = c.param("url");
        String payload = c.param("payload");
        if (url == null || !url.endsWith("/group") || payload == null || !payload.contains("GROUP_REQUEST_READ")) {
            c.fail(404, "Not found: " + url);
            return;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        Store store = c.store();
        String orgId = host == null ? null : store.findObject("org", "domain", host);
        if (orgId == null && host != null && host.contains(".")) {
            orgId = store.findObject("org", "domain", host.substring(0, host.indexOf('.')));
        }
        if (orgId == null) {
            // a host that names no org (the engine's own session): the org of the server the engine is set up for
            orgId = orgAt(store, c.sdk().getSetupDomain());
        }
        if (orgId == null) {
            orgId = Accounts.findOrg(store, null);
        }
        if (orgId == null) {
            c.fail(404, "No org at " + url);
            return;
        }
        try {
            JSONObject group = new JSONObject();
            group.put("id", orgId);
            group.put("name", store.getString(orgId, Store.SELF, "name"));
            group.put("status", store.getString(orgId, Store.SELF, "status"));
            JSONArray tags = new JSONArray();
            JSONObject tagValues = json(store.getString(orgId, Store.SELF, "group_tags"));
            for (Iterator<String> it = tagValues.keys(); it.hasNext(); ) {
                String name = it.next();
                tags.put(new JSONObject().put("name", name).put("string_value", tagValues.optString(name)));
            }
            group.put("tags", tags);
            group.put("group_caps", json(store.getString(orgId, Store.SELF, "group_caps")));
            group.put("group_settings", json(store.getString(orgId, Store.SELF, "group_settings")));
            String content = new JSONObject().put("object", new JSONObject().put("group", group)).toString();
            c.reply(new ResponseData().put("content", content));
        } catch (JSONException e) {
            c.fail(500, "Malformed org settings");
        }
    }

    private static JSONObject json(String s) throws JSONException {
        return s == null || s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }
}
