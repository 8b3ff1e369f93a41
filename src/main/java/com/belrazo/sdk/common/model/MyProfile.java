package com.belrazo.sdk.common.model;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;

/**
 * A User that can also change its own first and last name and its avatar. Results come back
 * through the given callback.
 */
public interface MyProfile extends User {
    /**
     * Update my profile.
     *
     * @param firstName   first name
     * @param lastName    last name
     * @param apiCallback callback
     */
    void updateMyProfile(String firstName, String lastName, @NonNull ApiCallback<Void> apiCallback);

    /**
     * Replaces the avatar with the given bitmap. Success or failure is reported through
     * apiCallback.
     */
    void updateMyAvatar(Bitmap bitmap, @NonNull ApiCallback<Void> apiCallback);
}
