package com.belrazo.sdk.common.repo;

import androidx.annotation.NonNull;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;
import app.binder.client.LoggerProvider;
import app.binder.model.ItemEntity;
import app.binder.model.TeamGroup;
import app.callback.Callback;
import app.callback.TeamProvider;
import app.callback.BoardService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Users known to the signed-in user.
 */
public interface UserRepo {

    void cleanup();

    void getUserList(ApiCallback<List<User>> apiCallback);

    void getTeamList(ApiCallback<List<Team>> apiCallback);
}
