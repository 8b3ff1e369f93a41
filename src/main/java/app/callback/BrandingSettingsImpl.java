/*
 * Reads organization branding settings for the current session. Simple values come from a JSON
 * copy of the session's BinderController, cached on first use until cleanup clears it. Image paths
 * and the hide-logo flag are queried from the store obtained from LoggerProvider, keyed by the
 * session's org id. The load methods send a RETRIEVE_PROPERTY request for one property key through
 * retrieveProperty and report back through a TransferCallback that wraps the listener. Each load
 * method and its matching path getter use the same property key.
 */
package app.callback;

import app.binder.client.LoggerProvider;
import app.binder.client.TransferCallback;
import api.ApiRequest;
import api.ApiResponse;
import util.TextUtil;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.UUID;

import meeting.sdk.BinderSdk;

import org.json.JSONObject;

public class BrandingSettingsImpl implements BrandingSettings {
  /**
   * Log tag for the warning in downloadLogo.
   */
  private static final String TAG = "b1";
  /**
   * Set once in the constructor. retrieveProperty and getProperties check it for null, but the
   * path getters and isDefaultLogoHidden call it without that check, so they rely on it being set.
   */
  private final BinderSdk propertyStore;
  /**
   * Filled lazily by getProperties and reset to null by cleanup, so the next read rebuilds it from
   * whatever session is current then.
   */
  private JSONObject cachedProperties;

  public BrandingSettingsImpl() {
    propertyStore = LoggerProvider.getInstance();
  }

  /**
   * Null when SessionManager2 has no controller. downloadLogo, getBrandingPath, uploadCoverImage
   * and isDefaultLogoHidden test the result with TextUtil.isEmpty before using it.
   */
  private String getCurrentOrgId() {
    BinderController currentOrg = SessionManager2.getInstance();
    if (currentOrg != null) {
      return currentOrg.getOrgId();
    }
    return null;
  }

  /**
   * Without a store, this returns a fresh empty JSONObject, so every lookup falls back to its
   * default. Otherwise the first call with a session caches that session's JSON. With no session
   * it returns null and tries again on the next call, which is why the getters check for null.
   */
  private JSONObject getProperties() {
    if (propertyStore == null) {
      return new JSONObject();
    }
    if (cachedProperties == null) {
      BinderController org = SessionManager2.getInstance();
      if (org != null) {
        cachedProperties = org.toJson();
      }
    }
    return cachedProperties;
  }

  @Override
  public int getIntProperty(String key, int defaultValue) {
    JSONObject properties = getProperties();
    // optInt also falls back to defaultValue when the key is missing or its value is not a number.
    return properties != null ? properties.optInt(key, defaultValue) :
        defaultValue;
  }

  @Override
  public void uploadCoverImage(EntityBase.PropertyListener listener) {
    // A fresh random id tags each request; the same id is passed to the listener when no org is
    // set.
    final String requestId = UUID.randomUUID().toString();
    final String orgId = getCurrentOrgId();
    if (!TextUtil.isEmpty(orgId)) {
      retrieveProperty("branding_binder_cover_path", requestId, orgId,
          new TransferCallback("branding_binder_cover_path", listener) {
            @Override
            public void onResponse(ApiResponse response, String properties) {
              super.onResponse(response, properties);
              // The response is recycled only after super.onResponse has handled it, so the parent
              // callback still reads a live response.
              response.recycle();
            }
          });
    } else if (listener != null) {
      // Without an org, the listener completes at once with an empty value, whereas downloadLogo
      // reports an error in the same case.
      listener.onCompleted(requestId, "");
    }
  }

  @Override
  public boolean isDefaultLogoHidden() {
    String orgId = getCurrentOrgId();
    if (!TextUtil.isEmpty(orgId)) {
      // The store answers from the org id, an empty second argument and the property key; with no
      // org the result is false.
      return propertyStore.verifyCredentials(orgId, "", "org_is_hide_belrazo_logo");
    }
    return false;
  }

  @Override
  public String getString(String key, String defaultValue) {
    JSONObject properties = getProperties();
    return properties != null ? properties.optString(key, defaultValue) :
        defaultValue;
  }

  public void downloadLogo(final String key, EntityBase.PropertyListener listener) {
    final String orgId = getCurrentOrgId();
    final String requestId = UUID.randomUUID().toString();
    if (!TextUtil.isEmpty(orgId)) {
      retrieveProperty(key, requestId, orgId, new TransferCallback(key, listener));
    } else if (listener != null) {
      // With no org, this logs a warning and reports error code -1 with empty strings; a null
      // listener gets nothing.
      Log.w(TAG, "downloadMainLogo: org id is empty!!");
      listener.onError("", -1, "");
    }
  }

  public String getBrandingPath(String key) {
    String orgId = getCurrentOrgId();
    // Null when no org is set; otherwise the store's value for the key under this org.
    return TextUtil.isEmpty(orgId) ? null :
        propertyStore.getAccessToken(orgId, "", key);
  }

  protected void retrieveProperty(String property, String uuid, String objectId,
                                  BinderSdk.ResponseCallback responseCallback) {
    // Does nothing without a store, so the callback is then never invoked.
    if (propertyStore == null) {
      return;
    }
    ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
    request.setRequestId(uuid);
    request.setObjectId(objectId);
    // Asks for just one property per request, wrapped in a single-element list.
    request.addArgument("properties", Arrays.asList(property));
    // A response is requested only when a callback exists to receive it.
    if (responseCallback != null) {
      request.setExpectResponse(true);
    }
    propertyStore.createBinder(request, responseCallback);
  }

  @Override
  public void loadMainColorRectangleLogo(EntityBase.PropertyListener listener) {
    downloadLogo("branding_main_color_rectangle_logo_path", listener);
  }

  @Override
  public String getCoverPath() {
    return propertyStore.getAccessToken(getCurrentOrgId(), "", "branding_binder_cover_path");
  }

  @Override
  public void cleanup() {
    // Only drops the cached JSON, so the next getString or getIntProperty call rebuilds it from
    // the current session.
    cachedProperties = null;
  }

  @Override
  public String getMainWhiteSquareLogoPath() {
    return getBrandingPath("branding_main_white_square_logo_path");
  }

  @Override
  public void loadMainColorRectangleLeftLogo(EntityBase.PropertyListener listener) {
    downloadLogo("branding_main_color_rectangle_logo_left_path", listener);
  }

  @Override
  public void loadMainWhiteSquareLogo(EntityBase.PropertyListener listener) {
    downloadLogo("branding_main_white_square_logo_path", listener);
  }

  @Override
  public void loadMainWhiteRectangleLogo(EntityBase.PropertyListener listener) {
    downloadLogo("branding_main_white_rectangle_logo_path", listener);
  }

  @Override
  public String getMainWhiteRectangleLogoPath() {
    return getBrandingPath("branding_main_white_rectangle_logo_path");
  }

  @Override
  public String getMainColorRectangleLeftLogoPath() {
    return getBrandingPath("branding_main_color_rectangle_logo_left_path");
  }

  @Override
  public void loadMainColorSquareLogo(EntityBase.PropertyListener listener) {
    downloadLogo("branding_main_color_square_logo_path", listener);
  }

  @Override
  public String getRecordWaterMarkPath() {
    return propertyStore.getAccessToken(getCurrentOrgId(), "", "branding_record_water_mark_path");
  }

  @Override
  public String getWhitePoweredByLogoPath() {
    return getBrandingPath("branding_white_powerby_logo_path");
  }

  @Override
  public String getMainColorSquareLogoPath() {
    return getBrandingPath("branding_main_color_square_logo_path");
  }

  @Override
  public void loadWhitePoweredByLogo(EntityBase.PropertyListener listener) {
    downloadLogo("branding_white_powerby_logo_path", listener);
  }
}
