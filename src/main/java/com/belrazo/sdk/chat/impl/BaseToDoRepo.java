package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import app.binder.model.FeedItem;
import com.belrazo.binder.model.entity.BaseTaskEntity;

import app.callback.BinderApi2;
import app.callback.BinderInteractor;
import app.callback.BinderFlowInteractor;
import app.callback.Callback;

public class BaseToDoRepo {
    private static final String TAG = MyTodoRepoImpl.class.getSimpleName();

    /**
     * Shared by all three operations to load the chat binder, and used by deleteTodo for the
     * FeedItem update. It is nulled by cleanup().
     */
    private BinderApi2 binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
    /**
     * Protected so subclasses can use it. It carries the FeedItem branch of flagTodo and
     * completeTodo.
     */
    protected BinderFlowInteractor binderFlowInteractor = InteractorFactory.getInstance().makeBinderFlowInteractor();

    /**
     * Each interactor is cleaned up and then nulled, so a second cleanup() call finds both fields
     * null and does nothing.
     */
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (binderFlowInteractor != null) {
            binderFlowInteractor.cleanup();
            binderFlowInteractor = null;
        }
    }

    public void flagTodo(Todo todo, boolean flag, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "flagTodo() called with: isFlagged = {}, apiCallback = {}", flag, apiCallback);

        // A new profile interactor is created for each call and owned by it: every success and
        // error callback below calls its cleanup() before reporting to apiCallback.
        BinderInteractor profileInteractor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        BaseTaskEntity absTodo = ((TodoImpl) todo).getAbsTodo();
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Callback<Void> interactorCallback = new Callback<Void>() {

                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "flagTodo: success");
                        profileInteractor.cleanup();
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "flagTodo: marFlagged onError() called with: errorCode = {}, message = {}",
                                errorCode, message);
                        // The raw interactor code is mapped to an SDK code, and the message is
                        // then derived from that SDK code, so the interactor's own message text is
                        // only logged and never passed on.
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        profileInteractor.cleanup();
                        apiCallback.onError(errorCode, errorMessage);
                    }
                };

                // Any entity that is not a BinderTodo is cast to FeedItem, so another
                // BaseTaskEntity subtype would throw ClassCastException inside this callback.
                if (absTodo instanceof BinderTodo) {
                    profileInteractor.registerListener((BinderTodo) absTodo, null);
                    profileInteractor.setSyncEnabled(flag, interactorCallback);
                } else {
                    final FeedItem feedItem = (FeedItem) absTodo;
                    // Details are loaded with null callbacks, so nothing waits for them. The next
                    // call is issued right away with the item's name, its description and flag.
                    binderFlowInteractor.loadBinderDetails(feedItem, null, null);
                    binderFlowInteractor.inviteMembers(feedItem.getName(), null, feedItem.getDescription(), flag, interactorCallback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "flagTodo: loadBinder onError() called with: errorCode = {}, errorMsg = {}",
                        errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                // The profile interactor was created before the load, so it is released here as
                // well even though nothing was registered on it.
                profileInteractor.cleanup();
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    public void completeTodo(Todo todo, boolean complete, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "completeTodo() called with: isCompleted = {}, apiCallback = {}",
                complete, apiCallback);
        BinderInteractor profileInteractor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        BaseTaskEntity absTodo = ((TodoImpl) todo).getAbsTodo();
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Callback<Void> interactorCallback = new Callback<Void>() {

                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "completeTodo success");
                        profileInteractor.cleanup();
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "completeTodo: onError() called with: errorCode = {}, message = {}",
                                errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        profileInteractor.cleanup();
                        apiCallback.onError(errorCode, errorMessage);
                    }
                };
                // This uses the same two-way split as flagTodo, with different calls: complete
                // goes to setNotificationsEnabled for a BinderTodo and to setMuted for a FeedItem.
                if (absTodo instanceof BinderTodo) {
                    profileInteractor.registerListener((BinderTodo) absTodo, null);
                    profileInteractor.setNotificationsEnabled(complete, interactorCallback);
                } else {
                    final FeedItem feedItem = (FeedItem) absTodo;
                    binderFlowInteractor.loadBinderDetails(feedItem, null, null);
                    binderFlowInteractor.setMuted(complete, interactorCallback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "completeTodo: onError() called with: errorCode = {}, errorMsg = {}",
                        errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                profileInteractor.cleanup();
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    public void deleteTodo(Todo todo, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteTodo() called with apiCallback = {}", apiCallback);
        BinderInteractor profileInteractor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        BaseTaskEntity absTodo = ((TodoImpl) todo).getAbsTodo();
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Callback<Void> interactorCallback = new Callback<Void>() {

                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "deleteTodo success");
                        profileInteractor.cleanup();
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteTodo: onError() called with: errorCode = {}, message = {}",
                                errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        profileInteractor.cleanup();
                        apiCallback.onError(errorCode, errorMessage);
                    }
                };

                // A BinderTodo goes through refreshBinders, and a FeedItem goes through
                // updateSettings on the shared interactor. The FeedItem branch runs only while
                // binderInteractor has not been nulled by cleanup().
                if (absTodo instanceof BinderTodo) {
                    profileInteractor.registerListener((BinderTodo) absTodo, null);
                    profileInteractor.refreshBinders(interactorCallback);
                } else if (binderInteractor != null) {
                    binderInteractor.updateSettings((FeedItem) absTodo, interactorCallback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteTodo: onError() called with: errorCode = {}, errorMsg = {}",
                        errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                profileInteractor.cleanup();
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }


    /**
     * Package-private access to the shared interactor; it returns null after cleanup().
     */
    BinderApi2 getBinderInteractor() {
        return binderInteractor;
    }
}
