package com.belrazo.sdk;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.MyProfile;

/**
 * The ChatClient for SDK user
 */
public class ChatClient {

    /**
     * Link SDK with the server with access token.
     *
     * @param accessToken your access token.
     * @param baseDomain  the base domain of the server
     * @param callback    link result callback
     * @see ChatClientDelegate
     */
    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String baseDomain,
                                           @NonNull ApiCallback<ChatClientDelegate> callback) {
        // Passes only baseDomain; the https and wss domains and the cert config go in as null. A
        // non-empty baseDomain picks the single-domain server factory and is stored on the
        // delegate after login.
        ChatClientInternal.linkWithAccessToken(accessToken, baseDomain, callback);
    }

    /**
     * Link SDK with the server with unique id.
     *
     * @param clientId the client ID
     * @param uniqueId the unique ID of this SDK user.
     * @param orgId    the organization ID
     * @param email    optional email of this SDK user.
     * @param baseDomain  the base domain of the server
     * @param callback link result callback.
     * @see ChatClientDelegate
     */
    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String uniqueId,
                                        @NonNull String orgId, @Nullable String email, @NonNull String baseDomain,
                                        @NonNull ApiCallback<ChatClientDelegate> callback){
        // The uniqueId variant with a single domain. The email may be null, and no cert config is
        // set.
        ChatClientInternal.linkWithUniqueId(clientId, uniqueId, orgId, email, baseDomain, callback);
    }

    /**
     * Link SDK with the server with access token.
     *
     * @param accessToken your access token.
     * @param httpsDomain the https domain of the server
     * @param wssDomain   the wss domain of the server
     * @param callback    link result callback
     * @see ChatClientDelegate
     */
    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String httpsDomain,
                                           @NonNull String wssDomain, @NonNull ApiCallback<ChatClientDelegate> callback) {
        // baseDomain goes in as null, so the server factory and the delegate's stored domains both
        // come from this https/wss pair.
        ChatClientInternal.linkWithAccessToken(accessToken, httpsDomain, wssDomain, callback);
    }

    /**
     * Link SDK with the server with unique id.
     *
     * @param clientId the client ID
     * @param uniqueId the unique ID of this SDK user.
     * @param orgId    the organization ID
     * @param email    optional email of this SDK user.
     * @param httpsDomain  the https domain of the server
     * @param wssDomain   the wss domain of the server
     * @param callback link result callback.
     * @see ChatClientDelegate
     */
    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String uniqueId,
                                        @NonNull String orgId, @Nullable String email, @NonNull String httpsDomain,
                                        @NonNull String wssDomain, @NonNull ApiCallback<ChatClientDelegate> callback) {
        // Same as the access-token variant with an https/wss pair, but logs in with uniqueId,
        // orgId, email and clientId.
        ChatClientInternal.linkWithUniqueId(clientId, uniqueId, orgId, email, httpsDomain, wssDomain, callback);
    }

    /**
     * Link SDK with the server with access token.
     *
     * @param accessToken your access token.
     * @param httpsDomain the https domain of the server
     * @param wssDomain   the wss domain of the server
     * @param linkConfig  the SDK configuration for certification
     * @param callback    link result callback
     * @see ChatClientDelegate
     */
    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String httpsDomain, @NonNull String wssDomain,
                                           @Nullable LinkConfig linkConfig, @NonNull ApiCallback<ChatClientDelegate> callback) {
        // A null linkConfig still clears the cert config, so certificate settings from an earlier
        // link are not carried over.
        ChatClientInternal.linkWithAccessToken(accessToken, httpsDomain, wssDomain, linkConfig, callback);
    }

    /**
     * Link SDK with the server with unique id.
     *
     * @param clientId   the client ID
     * @param uniqueId   the unique ID of this SDK user.
     * @param orgId      the organization ID
     * @param email      optional email of this SDK user.
     * @param httpsDomain    the https domain of the server
     * @param wssDomain      the wss domain of the server
     * @param linkConfig the SDK configuration for certification
     * @param callback   link result callback.
     * @see ChatClientDelegate
     */
    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String uniqueId,
                                        @NonNull String orgId, @Nullable String email, @NonNull String httpsDomain, @NonNull String wssDomain,
                                        @Nullable LinkConfig linkConfig, @NonNull ApiCallback<ChatClientDelegate> callback) {
        // If a user is already linked, that user is unlinked first. If that unlink fails, the
        // callback gets its error and no login is tried.
        ChatClientInternal.linkWithUniqueId(clientId, uniqueId, orgId, email, httpsDomain, wssDomain, linkConfig, callback);
    }

    /**
     * Get the chat client delegate. The client delegate will return
     * null if calling isLinked() methods return false, so you need to check isLinked() before.
     *
     * @return the instance of ChatClientDelegate. Will return null if user is not linked.
     * @see ChatClient#isLinked()
     */
    public static ChatClientDelegate getClientDelegate() {
        // Null unless isLinked() is true at the time of the call.
        return ChatClientInternal.getClientDelegate();
    }

    /**
     * Gets the user's profile.
     *
     * @return profile of current user
     */
    public static MyProfile getMyProfile() {
        // Null when not linked; otherwise a new wrapper around the current user on each call.
        return ChatClientInternal.getMyProfile();
    }

    /**
     * Returns SDK Version
     *
     * @return returns SDK Version String
     */
    public static String getVersion() {
        return ChatClientInternal.getVersion();
    }

    /**
     * Initialize the SDK.
     *
     * @param application Application instance
     */
    public static void initialize(Application application) {
        // In a remote service process this skips starting the sync manager.
        ChatClientInternal.initialize(application);
    }

    /**
     * Is SDK linked with the server.
     *
     * @return true if a user is linked
     * @see ChatClientDelegate
     */
    public static boolean isLinked() {
        return ChatClientInternal.isLinked();
    }

    /**
     * Unlink from the SDK.
     *
     * @param callback unlink callback
     */
    public static void unlink(@NonNull ApiCallback<Void> callback) {
        // Any live meet is ended first, whether ending it succeeds or fails, and then the server
        // logout runs.
        ChatClientInternal.unlink(callback);
    }

}
