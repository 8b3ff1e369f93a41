/*
 * Serves the user and team lists by adapting two backend interactors from InteractorFactory to the
 * SDK's ApiCallback. The constructor creates both but initializes only the contacts interactor.
 * Each list call wraps backend entities in UserImpl or TeamImpl and converts backend error codes
 * to SDK codes and messages. cleanup releases and nulls both interactors, so list calls must come
 * before it, or they dereference null.
 */
package com.belrazo.sdk.common.impl;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.common.repo.UserRepo;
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
 * This class implement UserRepo
 */
public class UserRepoImpl implements UserRepo {

    private static final String TAG = "UserRepoImpl";

    // API interactor
    private BoardService contactsInteractor;
    /**
     * Unlike the contacts interactor, this one gets no initialize call in the constructor.
     */
    private TeamProvider teamsInteractor;

    /**
     * Constructor
     */
    public UserRepoImpl() {
        contactsInteractor = InteractorFactory.getInstance().makeUserContactsInteractor();
        // Initialized with the shared logger and a null second argument before any list call can
        // use it.
        contactsInteractor.initialize(LoggerProvider.getInstance(), null);
        teamsInteractor = InteractorFactory.getInstance().makeUserTeamsInteractor();
    }

    @Override
    public void cleanup() {
        // The null checks let a repeated cleanup call do nothing instead of cleaning up twice.
        if (contactsInteractor != null) {
            contactsInteractor.cleanup();
            contactsInteractor = null;
        }
        if (teamsInteractor != null) {
            teamsInteractor.cleanup();
            teamsInteractor = null;
        }
    }

    @Override
    public void getUserList(@NonNull final ApiCallback<List<User>> apiCallback) {
        Log.i(TAG, "getUserList() called with: apiCallback = {}", apiCallback);
        contactsInteractor.loadBoardList(new Callback<Collection<ItemEntity>>() {
            @Override
            public void onCompleted(Collection<ItemEntity> items) {
                Log.i(TAG, "getUserList: onCompleted with User size = {}", items.size());
                List<User> userList = new ArrayList<User>();
                for (ItemEntity item : items) {
                    // ItemEntity is passed to the UserImpl(UserBase) constructor, so it must be a
                    // UserBase type. The list keeps the collection's iteration order and is empty
                    // when the collection is.
                    UserImpl user = new UserImpl(item);
                    userList.add(user);
                }
                apiCallback.onCompleted(userList);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getUserList: onError() called with: errCode = {}, errMsg = {}",
                        errorCode, errorMsg);
                // Callers see only SDK codes and the message looked up from the converted code,
                // never the backend's errorMsg.
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                final String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                apiCallback.onError(code, message);
            }
        });
    }

    @Override
    public void getTeamList(@NonNull final ApiCallback<List<Team>> apiCallback) {
        Log.i(TAG, "getTeamList() called with: apiCallback = {}", apiCallback);
        // Each TeamGroup becomes one TeamImpl in iteration order, and errors follow the same
        // conversion as getUserList.
        teamsInteractor.subscribeTeams(new Callback<Collection<TeamGroup>>() {
            @Override
            public void onCompleted(Collection<TeamGroup> teamGroups) {
                Log.i(TAG, "getTeamList: onCompleted with User size = {}", teamGroups.size());
                List<Team> teamList = new ArrayList<Team>();
                for (TeamGroup teamGroup : teamGroups) {
                    TeamImpl team = new TeamImpl(teamGroup);
                    teamList.add(team);
                }
                apiCallback.onCompleted(teamList);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getUserList: onError() called with: errCode = {}, errMsg = {}",
                        errorCode, errorMsg);
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                final String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                apiCallback.onError(code, message);
            }
        });
    }
}
