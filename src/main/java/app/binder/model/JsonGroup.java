/*
 * Builds an organization from an already fetched JSON object rather than from the SDK entity
 * store. Tags arrive as an array of name/string_value pairs and are flattened into one object for
 * the tags holder, while caps and settings are taken from their nested objects. Status, support
 * e-mails, name and id are read straight from the JSON, and integrations are parsed lazily.
 * Listener and id changes are ignored, so no subscription is ever opened and the instance stays a
 * fixed snapshot.
 */
package app.binder.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.board.helpers.JsonUtils;
import meeting.sdk.BinderSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonGroup extends Group2 {
    private final String groupId;
    private final JSONObject groupJson;
    private final JSONObject tags2;
    private final JSONArray integrations;
    private String webappId;
    private Boolean wechatIntegration = null;
    private Boolean whatsappIntegration = null;
    private Boolean lineIntegration = null;

    public JsonGroup(@NonNull BinderSdk client, @NonNull String orgId, @NonNull JSONObject json) {
        // An empty id is passed up. The super constructor calls the overridden getGroupTags,
        // getGroupCaps and getGroupSettings before this class's fields are assigned; at that point
        // they return "", so parseJson leaves the holders untouched, and they are filled directly
        // below.
        super(client, "");
        this.groupId = orgId;
        this.groupJson = json;
        this.integrations = JsonUtils.getJsonArrayOrEmpty(json, "integrations");
        // Must come after groupJson is assigned, because buildTags reads it.
        this.tags2 = buildTags();
        this.tags.setJson(tags2);
        this.caps.setJson(JsonUtils.getJsonObjectOrEmpty(json, "group_caps"));
        this.settings.setJson(JsonUtils.getJsonObjectOrEmpty(json, "group_settings"));
    }

    /**
     * Example: [{name: A, string_value: 1}, {name: B}] becomes {A: "1", B: ""}, because optString
     * gives "" for a missing value. A later entry with the same name overwrites an earlier one,
     * and entries that are not objects are skipped. A JSONException stops the loop but keeps the
     * tags already gathered.
     */
    private JSONObject buildTags() {
        JSONObject tags = new JSONObject();
        JSONArray arrayTags = JsonUtils.getJsonArrayOrEmpty(groupJson, "tags");
        for (int i = 0, len = arrayTags.length(); i < len; i++) {
            try {
                JSONObject obj = arrayTags.optJSONObject(i);
                if (obj != null) {
                    tags.putOpt(obj.optString("name"), obj.optString("string_value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return tags;
    }

    @Override
    public final int getSubscriptionStatus() {
        // Maps the status name to a numeric code: normal is 100, canceled 200, expired 300, and
        // anything else 0.
        String status_ = groupJson.optString("status");
        if ("GROUP_NORMAL_SUBSCRIPTION".equals(status_)) {
            return 100;
        } else if ("GROUP_CANCELED_SUBSCRIPTION".equals(status_)) {
            return 200;
        } else if ("GROUP_EXPIRED_SUBSCRIPTION".equals(status_)) {
            return 300;
        } else {
            return 0;
        }
    }

    @Override
    public String getSupportEmail() {
        // Walks support.user.email. A missing level is read as an empty object, so the result is
        // "" rather than an exception.
        JSONObject support = JsonUtils.getJsonObjectOrEmpty(groupJson, "support");
        JSONObject user = JsonUtils.getJsonObjectOrEmpty(support, "user");
        return user.optString("email");
    }

    @Override
    public String getGroupSettings() {
        // groupJson is still null when the super constructor calls this method, hence the empty
        // fallback.
        if (groupJson == null) {
            return "";
        }
        return JsonUtils.getJsonObjectOrEmpty(groupJson, "group_settings").toString();
    }

    @Override
    public String getGroupTags() {
        // tags2 is still null during the super constructor, so "" is returned and nothing is
        // parsed.
        if (tags2 == null) {
            return "";
        }
        return tags2.toString();
    }

    @Override
    public String getWebappId() {
        // Integrations are parsed again while the id is empty, so an org with no local webapp
        // integration reparses on every call.
        if (TextUtils.isEmpty(webappId)) {
            parseIntegrations();
        }
        return webappId;
    }

    private void parseIntegrations() {
        // All three flags are reset first, so after any parse they are non-null and the has*
        // getters stop reparsing. Type matching is case-insensitive. With several local
        // integrations, the last one that has a webapp object sets webappId.
        wechatIntegration = false;
        whatsappIntegration = false;
        lineIntegration = false;

        for (int i = 0, len = integrations.length(); i < len; i++) {
            JSONObject obj = integrations.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            String type = obj.optString("type");
            if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                wechatIntegration = true;
            } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                whatsappIntegration = true;
            } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                lineIntegration = true;
            } else if ("GROUP_INTEGRATION_LOCAL".equalsIgnoreCase(type)) {
                JSONObject webapp = obj.optJSONObject("webapp");
                if (webapp != null) {
                    webappId = webapp.optString("id");
                }
            }
        }
    }

    @Override
    public boolean hasWechatIntegration() {
        if (wechatIntegration == null) {
            parseIntegrations();
        }
        return wechatIntegration;
    }

    @Override
    public boolean hasWhatsappIntegration() {
        if (whatsappIntegration == null) {
            parseIntegrations();
        }
        return whatsappIntegration;
    }

    @Override
    public boolean hasLineIntegration() {
        if (lineIntegration == null) {
            parseIntegrations();
        }
        return lineIntegration;
    }

    @Override
    public String getGroupCaps() {
        if (groupJson == null) {
            return "";
        }
        return JsonUtils.getJsonObjectOrEmpty(groupJson, "group_caps").toString();
    }

    @Override
    public String getClientSupportEmail() {
        JSONObject support = JsonUtils.getJsonObjectOrEmpty(groupJson, "client_support");
        JSONObject user = JsonUtils.getJsonObjectOrEmpty(support, "user");
        return user.optString("email");
    }

    @Override
    public void addListener(GroupListener listener) {
        // ignored.
    }

    @Override
    public void removeListener(GroupListener listener) {
        // ignored.
    }

    @Override
    public String getName() {
        return groupJson.optString("name");
    }

    @Override
    public String getId2() {
        return groupJson.optString("id");
    }

    @Override
    public void changeId(@NonNull String orgId) {
        // ignored.
    }
}
