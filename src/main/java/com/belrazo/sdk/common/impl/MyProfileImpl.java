/*
 * Extends UserImpl with two profile updates, avatar and name, both sent through a single
 * BinderController made at construction. Each reports to an ApiCallback, with internal errors
 * mapped to SDK codes and messages. Neither update changes this object's own fields.
 */
package com.belrazo.sdk.common.impl;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

import app.callback.BinderController;
import app.callback.Callback;

import app.util.ImageUtils;

public class MyProfileImpl extends UserImpl implements MyProfile {
    private static final String TAG = MyProfileImpl.class.getSimpleName();
    /**
     * One interactor per instance, shared by updateMyAvatar and updateMyProfile.
     */
    private final BinderController myProfileInteractor;

    public MyProfileImpl(UserBase userBase) {
        super(userBase);
        myProfileInteractor = InteractorFactory.getInstance().makeMyProfileInteractor();
    }

    @Override
    public void updateMyAvatar(Bitmap avatar, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateMyAvatar() called with: avatar = {}, apiCallback = {}", avatar, apiCallback);
        // A non-null bitmap is saved three times, at icon, medium and large size. The three
        // results are passed to updateSettings in that order.
        if (avatar != null) {
            String icon = ImageUtils.saveIconImage(avatar);
            String med = ImageUtils.saveMediumImage(avatar);
            String large = ImageUtils.saveLargeImage(avatar);

            myProfileInteractor.updateSettings(icon, med, large, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "updateMyAvatar: success");
                    apiCallback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateMyAvatar: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    // The message is derived from the mapped SDK code, not from errorMessage.
                    int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                    apiCallback.onError(code, message);
                }
            });
        } else {
            Log.e(TAG, "updateMyAvatar: avatar is null!");
            // A null avatar fails at once with code 7 and its SDK message, without calling the
            // interactor.
            apiCallback.onError(7, ErrorCodeUtils.convertToSDKErrorMessage(7));
        }
    }

    @Override
    public void updateMyProfile(String firstName, String lastName, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateMyProfile() called with: firstName = {}, lastName = {}, apiCallback = {}", firstName, lastName, apiCallback);
        // Null names become empty strings, so updateMyProfile(null, "X") sends "" and "X".
        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;
        // The third argument is always null here, and the callback's success log describes this as
        // an update without an avatar.
        myProfileInteractor.createPage(firstName,
                lastName, null, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void object) {
                        Log.i(TAG, "updateMyProfile: success without avatar");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateMyProfile: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                        apiCallback.onError(code, message);
                    }
                });
    }
}
