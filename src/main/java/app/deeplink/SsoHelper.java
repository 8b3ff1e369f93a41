/*
 * Converts SSO identity-provider options to and from a JSON array of entries with title, url and
 * type. Type 1 marks the client provider, type 2 the internal one, and type 3 a single provider
 * shared by both. isSsoEnabled answers from the org's SSO URL in client-only builds. In other
 * builds it decodes the provider options stored in shared preferences under moxo_idps.
 */
package app.deeplink;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.board.SessionManager;
import config.AppConfig;
import core.AppContext;
import app.util.SharedPrefsUtils;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoHelper {
    public static String toJsonString(@NonNull SsoOption ssoOption) {
        JSONArray array = new JSONArray();

        try {
            // Equal, non-empty internal and client names collapse into one type 3 entry that uses
            // the internal id as its url, even if the client id differs. For example, both names
            // "idp" give a single entry with type 3.
            if (!TextUtils.isEmpty(ssoOption.internalIdpName) &&
                    ssoOption.internalIdpName.equals(ssoOption.clientIdpName)) {

                JSONObject object = new JSONObject();
                object.put("title", ssoOption.internalIdpName);
                object.put("url", ssoOption.internalIdpId);
                object.put("type", 3);
                array.put(object);
            } else {
                // Separate entries depend on the ids, not the names. When both ids are empty, the
                // result is "[]".
                if (!TextUtils.isEmpty(ssoOption.internalIdpId)) {
                    JSONObject object = new JSONObject();
                    object.put("title", ssoOption.internalIdpName);
                    object.put("url", ssoOption.internalIdpId);
                    object.put("type", 2);
                    array.put(object);
                }

                if (!TextUtils.isEmpty(ssoOption.clientIdpId)) {
                    JSONObject object = new JSONObject();
                    object.put("title", ssoOption.clientIdpName);
                    object.put("url", ssoOption.clientIdpId);
                    object.put("type", 1);
                    array.put(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If an exception occurs, whatever entries were already added are still returned.
        return array.toString();
    }

    public static boolean isSsoEnabled() {
        if (AppConfig.isClientOnly()) {
            return !TextUtils.isEmpty(
                    SessionManager.getInstance().getSessionInfo().getOrgSettings().getSsoUrl());
        } else {
            SsoOption option = new SsoOption();
            // When nothing is stored, the default empty option is used, so SSO reads as disabled.
            String options = (String) SharedPrefsUtils.get(AppContext.getContext(), "moxo_idps", "");
            if (!TextUtils.isEmpty(options)) {
                option = fromJsonString(options);
            }
            Log.i("SSOHelper", "readLocalSsoOptions(), {}", option);

            // Only a client provider id counts here. An internal provider alone does not enable
            // SSO.
            return !TextUtils.isEmpty(option.clientIdpId);
        }
    }

    /**
     * Later entries for the same role overwrite earlier ones. A missing title or url becomes null,
     * and malformed JSON yields an empty option. A type 3 entry fills both roles with the same
     * name and id, which toJsonString encodes back as type 3.
     */
    public static SsoOption fromJsonString(String content) {
        String internalIdpName = null;
        String internalIdpId = null;
        String clientIdpName = null;
        String clientIdpId = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String name = object.optString("title", null);
                    String id = object.optString("url", null);
                    int type = object.optInt("type", 0);
                    // Types other than 1, 2 and 3, including a missing type read as 0, are
                    // ignored.
                    switch (type) {
                        case 2:
                            internalIdpName = name;
                            internalIdpId = id;
                            break;
                        case 1:
                            clientIdpName = name;
                            clientIdpId = id;
                            break;
                        case 3:
                            internalIdpName = name;
                            clientIdpName = name;
                            internalIdpId = id;
                            clientIdpId = id;
                            break;
                    }
                }

                return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new SsoOption();
    }

    /**
     * Only delegates to fromJsonString.
     */
    public static SsoOption parseIdps(String content) {
        return fromJsonString(content);
    }
}
