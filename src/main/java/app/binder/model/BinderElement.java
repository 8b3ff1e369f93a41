/*
 * Wraps one binder element record and reads its properties by key through the inherited entity
 * accessors. The creator is exposed as a cached UserBase, which is rebuilt whenever the stored
 * creator id changes. fetchResourcePath asks the client for a resource path asynchronously and
 * reports the result through a Callback. toSignature turns the element into a SignatureElement
 * that shares its identity.
 */
package app.binder.model;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;

import app.callback.Callback;

import meeting.sdk.BinderSdk;

import util.StringUtils;

import java.util.UUID;

public class BinderElement extends EntityBase {
    private UserBase           creatorUser;

    public BinderElement() {}

    /**
     * Returns null when the creator key is empty. Otherwise it reuses the cached user while that
     * user's id still matches, so repeated calls return the same object until the stored id
     * changes.
     */
    public UserBase getCreator() {
        String creatorId = super.getString2("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (this.creatorUser == null || !StringUtils.isEqual(this.creatorUser.getId(), creatorId)) {
                this.creatorUser = new UserBase(this.objectId, creatorId);
            }
        } else {
            this.creatorUser = null;
        }

        return this.creatorUser;
    }

    public String getSvgTag() {
        return super.getString2("svg_tag");
    }

    public int getSvgTagType() {
        return (int) super.getLong("svg_tag_type");
    }

    public String getCurrentSignaturePage() {
        return this.getString2("element_current_signature_page");
    }

    /**
     * When resourceName is empty, nothing is sent and the callback is never called. Each call
     * sends a GET_RESOURCE_PATH request tagged with a fresh random request id and with this
     * element's id and object id.
     */
    public void fetchResourcePath(String resourceName, final Callback<String> callback) {
        if (!StringUtils.isEmpty(resourceName)) {
            ApiRequest request = new ApiRequest("GET_RESOURCE_PATH");
            request.setRequestId(UUID.randomUUID().toString());
            request.setItemId(this.id);
            request.setObjectId(this.objectId);
            request.addParam("resource_name", resourceName);
            this.client.sendRequest(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String id) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        // On success, missing content or a missing properties object is not
                        // treated as an error: the callback then receives null.
                        String resourcePath = null;
                        ResponseData responseData = response.getContent();
                        if (responseData != null) {
                            ResponseData propertiesData = responseData.getObject("properties");
                            if (propertiesData != null) {
                                resourcePath = propertiesData.getString("resource_path");
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(resourcePath);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }

    }

    /**
     * The new element carries only the id and object id copied here.
     */
    public SignatureElement toSignature() {
        SignatureElement element = new SignatureElement();
        element.setId(this.getId());
        element.setObjectId(this.getObjectId());
        return element;
    }
}
