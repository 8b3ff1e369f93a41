package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Category;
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

/**
 * The user's chat categories.
 */
public interface CategoryRepo extends BaseRepo<Category> {

    void createCategory(String name, ApiCallback<Category> callback);

    void deleteCategory(Category category, ApiCallback<Void> callback);

    void fetchCategories(ApiCallback<List<Category>> callback);

    void updateCategoryName(Category category, String name, ApiCallback<Void> callback);
}
