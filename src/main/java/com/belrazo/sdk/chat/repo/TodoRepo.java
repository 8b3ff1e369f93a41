package com.belrazo.sdk.chat.repo;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;
import com.belrazo.binder.model.entity.BaseTaskEntity;
import app.callback.Callback;
import app.callback.TaskRepository;
import java.util.ArrayList;
import java.util.List;

/**
 * The to-dos of a chat.
 */
public interface TodoRepo extends BaseRepo<Todo> {

    void fetchTodos(ApiCallback<List<Todo>> callback);
}
