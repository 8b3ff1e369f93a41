/*
 * Static helpers for user binders, mostly thin wrappers over the user-binders interactor.
 * getAllUserBinders and getUserBinder return at once, with only what the callbacks supplied before
 * returning. loadBinder waits for a repository event and then reports the current binder. Error
 * paths that reach an ApiCallback convert codes through ErrorCodeUtils first.
 */
package com.belrazo.sdk.common.impl;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.ApiCallback;

import app.callback.BinderApi2;
import app.callback.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserBinderUtils {

    /**
     * Passes false as the first argument. A failed fetch or a null collection both leave the list
     * empty, because errors are ignored.
     */
    public static List<UserBinder> getAllUserBinders() {
        final List<UserBinder> result = new ArrayList<>();
        // Only results delivered before the call returns are included.
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchAllUserBinders(false, new Callback<Collection<UserBinder>>() {

            @Override
            public void onCompleted(Collection<UserBinder> userBinders) {
                if (userBinders != null) {
                    result.addAll(userBinders);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        return result;
    }

    /**
     * Checks the session cache first, calling findBinder twice on a hit. On a miss it falls back
     * to an interactor fetch and returns the first binder delivered, which may itself be null.
     * Otherwise it returns null. Errors are ignored.
     */
    public static UserBinder getUserBinder(String binderId) {
        // the binder the session already holds; the engine answers only later
        app.board.BinderCache held = app.board.SessionManager.getInstance().getSyncManager();
        if (held != null && held.findBinder(binderId) != null) {
            return held.findBinder(binderId);
        }
        final List<UserBinder> result = new ArrayList<>();

        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinderById(binderId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                result.add(userBinder);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        if (!result.isEmpty()) {
            return result.get(0);
        } else {
            return null;
        }
    }

    public static void loadBinder(final BinderApi2 binderApi, String binderId,
            final ApiCallback<Binder2> callback) {
        // The listener is registered before the fetch starts so the online change it triggers is
        // not missed. Completion fires on any online change, whatever its value. The repository
        // holds one listener, so the listener is cleared (set to null) after its first report.
        binderApi.addEventListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onBinderLoadSuccess(boolean online) {
                binderApi.addEventListener(null);
                if (callback != null) {
                    // The binder delivered is whatever getCurrentBinder holds when the load event
                    // arrives.
                    callback.onCompleted(binderApi.getCurrentBinder());
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                binderApi.addEventListener(null);
                if (callback != null) {
                    int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                    callback.onError(code, message);
                }
            }
        });

        // The null second argument is passed through as is.
        binderApi.fetchBinderInfo(binderId, null);
    }

    /**
     * True only when the binder is none of the five kinds checked, so a plain conversation, or a
     * binder flagged by isRelation, isAcd, isSr or isSubscription, all return false.
     */
    public static boolean isProjectConversation(UserBinder binder) {
        return !binder.isConversation() && !binder.isRelation() && !binder.isAcd() && !binder.isSr()
                && !binder.isSubscription();
    }

    public static void queryMeetByMeetId(@NonNull String sessionKey,
            @NonNull final ApiCallback<UserBinder> callback) {
        // Looks up by session key with an empty string as the second argument. The binder is
        // delivered unchanged, with no null check.
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(sessionKey, "", new Callback<UserBinder>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                callback.onError(code, message);
            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                callback.onCompleted(userBinder);
            }
        });
    }

    /**
     * Forwards the binder and time to setExpiration. The internal callback is passed straight
     * through, so error codes reach it without conversion.
     */
    public static void setEnabledTime(UserBinder binder, long time, Callback<Void> callback) {
        InteractorFactory.getInstance().makeUserBindersInteractor().setExpiration(binder, time, callback);
    }
}
