/*
 * Exposes the user's call categories through the SDK repository interface. Each request is
 * forwarded to the user-categories interactor, which is fetched from InteractorFactory on every
 * call. Results are wrapped as CategoryImpl on the way out, and interactor error codes become SDK
 * codes and messages before reaching the caller. Change events flow from the interactor's change
 * listener into the caller's repo listener, and cleanup() detaches them.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.model.CallCategory;

import app.callback.Callback;
import app.callback.ContentRepository;

import java.util.ArrayList;
import java.util.List;

public class CategoryRepoImpl implements CategoryRepo {
    private static final String TAG = "CategoryRepoImpl";

    /**
     * Wraps each interactor category in a new CategoryImpl, keeping the order. A null list yields
     * an empty list rather than null, so listeners and fetchCategories receive a list either way.
     */
    private List<Category> toCategories(List<CallCategory> categories) {
        List<Category> resultList = new ArrayList<>();
        if (categories == null) return resultList;

        for (CallCategory category : categories) {
            resultList.add(new CategoryImpl(category));
        }

        return resultList;
    }

    @Override
    public void cleanup() {
        // The factory is asked once for the null check and again for the call. The
        // setOnChangedListener(null) that follows takes its else branch, which calls the
        // interactor's cleanup() again.
        if (InteractorFactory.getInstance().makeUserCategoriesInteractor() != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }
        setOnChangedListener(null);
    }

    @Override
    public void createCategory(final String name, final ApiCallback<Category> callback) {
        Log.i(TAG, "createCategory() called with name = {}, callback = {}",
                name, callback);
        // The caller gets the category the interactor returns, wrapped, so its id comes from the
        // returned sequence rather than from anything passed in.
        InteractorFactory.getInstance().makeUserCategoriesInteractor().createCategory(name, new Callback<CallCategory>() {

            @Override
            public void onCompleted(CallCategory response) {
                Log.i(TAG, "createCategory() success.");
                callback.onCompleted(new CategoryImpl(response));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createCategory() failed with errorCode = {}, errorMessage = {}",
                        errorCode, message);
                // The outgoing message is derived from the converted code; the interactor's own
                // message is only logged.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void deleteCategory(final Category category, final ApiCallback<Void> callback) {
        // category must be non-null, since its name is read for the log line.
        Log.i(TAG, "deleteCategory() called with category = {}, callback = {}",
                category.getName(), callback);
        // category must be a CategoryImpl; any other implementation throws ClassCastException
        // before a request is sent.
        CallCategory todoCategory = ((CategoryImpl) category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().remove(todoCategory, new Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteCategory() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteCategory() failed with errorCode = {}, errorMessage = {}",
                        errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void fetchCategories(final ApiCallback<List<Category>> callback) {
        Log.i(TAG, "getCategories() called");
        // This list is filled only inside the success callback and handed to the caller; it is
        // empty when the interactor reports null.
        final List<Category> categories = new ArrayList<>();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().fetchAll(new Callback<List<CallCategory>>() {

            @Override
            public void onCompleted(List<CallCategory> response) {
                Log.i(TAG, "getCategories() success");
                categories.addAll(toCategories(response));
                callback.onCompleted(categories);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getCategories() failed with errorCode = {}, errorMessage = {}",
                        errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }


    @Override
    public List<Category> getList() {
        // No category list is cached here, so synchronous reads are refused and results only
        // arrive through fetchCategories().
        throw new UnsupportedOperationException("Use API fetchCategories() instead.");
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Category> listener) {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", listener);
        // Each non-null call registers a new ChangeListener with the interactor.
        if (listener != null) {
            InteractorFactory.getInstance().makeUserCategoriesInteractor().addListener(new ContentRepository.ChangeListener() {
                // The interactor's added, updated and removed events map to the repo's created,
                // updated and deleted callbacks, with each list converted through toCategories.
                @Override
                public void onAdded(List<CallCategory> items) {
                    Log.i(TAG, "CategoryEventListener onCategoriesCreated()");
                    listener.onCreated(toCategories(items));
                }

                @Override
                public void onUpdated(List<CallCategory> items) {
                    Log.i(TAG, "CategoryEventListener onCategoriesUpdated()");
                    listener.onUpdated(toCategories(items));
                }

                @Override
                public void onRemoved(List<CallCategory> items) {
                    Log.i(TAG, "CategoryEventListener onCategoriesDeleted()");
                    listener.onDeleted(toCategories(items));
                }
            });
        } else {
            // A null listener is handled by calling the interactor's cleanup(), and this is also
            // the path this repo's cleanup() takes.
            InteractorFactory.getInstance().makeUserCategoriesInteractor().cleanup();
        }

    }

    @Override
    public void updateCategoryName(final Category category, final String name, final ApiCallback<Void> callback) {
        Log.i(TAG, "updateCategoryName() called with new name = {}, callback = {}", name, callback);
        // Same CategoryImpl requirement as deleteCategory. The wrapper's own name field is final,
        // so this CategoryImpl still reports the old name after a successful rename.
        final CallCategory userCategory = ((CategoryImpl) category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().rename(userCategory, name, new Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateCategoryName() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateCategoryName() failed with errorCode = {}, errorMessage = {}",
                        errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}
