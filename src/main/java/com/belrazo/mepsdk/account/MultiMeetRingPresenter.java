/*
 * Presents an incoming meet ring for one account and turns meet status reports into view actions.
 * The constructor creates a MeetStatusPoller for the account and meet key, with this presenter as
 * its callback, and looks up the account; setData then subscribes the poller. attachView starts a
 * 30-second auto-dismiss, detachView drops the view and any pending handler tasks, and cleanup
 * releases the poller and handler. Accepting goes through acceptToJoinMeet. Declining goes through
 * dismissCall, which records a response against the meet that depends on the meet type and on
 * whether the account isMyself.
 */
package com.belrazo.mepsdk.account;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;
import app.binder.model.MeetDetails;
import app.callback.AccountListInteractor;
import app.callback.BinderManager;
import app.callback.Callback;
import app.callback.MeetStatusManager;
import app.callback.MeetStatusPoller;
import app.deeplink.MeetUtils;
import app.meet.incoming.IncomingMeetPresenter;
import app.meet.incoming.MeetView;
import app.util.MeetNavigator;

import core.AppContext;

public class MultiMeetRingPresenter implements IncomingMeetPresenter, MeetStatusManager.MeetStatusCallback {
    private static final String TAG = "MultiMeetRingPresenter";

    private final String accountId;
    private final AccountEntity account;
    private MeetView view;
    private MeetDetails meet;
    /**
     * Runs the auto-dismiss posted in attachView; cleanup sets it to null.
     */
    private Handler handler = new Handler();
    private MeetStatusManager ringListener;
    private Runnable dismissTask = null;
    private BinderManager accountManager;
    /**
     * Set by onUserJoined and cleared by cleanup. When true, dismissCall on a UC meet sends no
     * response.
     */
    private boolean joinedFromAnotherDevice;
    /**
     * Update time of the last RSVP report from the poller. The value -1 means there has been none
     * yet, so the first report only records its time.
     */
    private long rsvpUpdatedTime = -1;

    public MultiMeetRingPresenter(String accountId, @NonNull MeetDetails meet) {
        this.accountId = accountId;
        this.meet = meet;

        // The poller is bound to this account and meet key and reports back to this presenter; its
        // subscribe call happens later, in setData.
        ringListener = new MeetStatusPoller(accountId);
        ringListener.initialize(meet.getMeetKey(), this);
        accountManager = new AccountListInteractor();

        // Looked up once and may be null; every method that reads this field checks it for null
        // first.
        account = accountManager.findBinderByKey(accountId);

        Log.d(TAG, "MultiMeetRingPresenterImpl: mSessionKey={}", meet.getMeetKey());
    }

    /**
     * Statuses 10, 20 and 30 close the ring; any other status leaves it open.
     */
    private void dismissOnFinalRsvp(int rsvpStatus) {
        // Final
        if (rsvpStatus == 10 ||
                rsvpStatus == 20 ||
                rsvpStatus == 30) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    /**
     * Queries the meet binder, starts the meet, then either hands it to MeetNavigator or joins it
     * as a scheduled meet. When MeetNavigator opens the binder, the method returns without calling
     * the callback. Otherwise join success or failure, and a failed binder query, reach the
     * callback when it is not null.
     */
    static void acceptToJoinMeet(String accountId, String meetKey, final ApiCallback<Void> callback) {
        Log.d(TAG, "acceptToJoinMeet: accountId={}, meetKey={}", accountId, meetKey);
        LiveMeetManager.getInstance().queryMeetBinder(meetKey, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                MeetUtils.startMeet(binder);
                if (MeetNavigator.openMeetBinder(binder, AppContext.getContext())) {
                    return;
                }
                LiveMeetManager.getInstance().joinScheduledMeet(binder, new LiveMeetManager.MeetJoinListener() {
                    @Override
                    public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus meet) {
                    }

                    @Override
                    public void onJoinSucceeded(String meetKey) {
                        Log.i(TAG, "joinScheduledMeet: meetId={}", meetKey);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onJoinFailed(int errCode, String errMsg) {
                        Log.e(TAG, "joinScheduledMeet: errCode={}, errMsg={}", errCode, errMsg);
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                    }

                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    private void dismissRing() {
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void attachView(MeetView view) {
        this.view = view;

        if (account != null) {
            view.setBrandName(account.getAccountName());
        }

        // The task is kept in dismissTask so cleanup can remove it; detachView also removes it by
        // clearing all handler messages. 30 * 1000 ms is 30 seconds.
        handler.postDelayed(dismissTask = () -> dismissRing(), 30 * 1000);
    }

    @Override
    public boolean isHiddenCaller(@NonNull UserBase caller) {
        // Hides the caller only when the account is known and either is a guest, the caller is an
        // admin type, or the account's organization hides callers.
        return account != null && (account.isGuestUser() || caller.isAdminType() || account.getOrgInfo().isHideCaller());
    }

    @Override
    public void setData(UserBinder caller) {
        ringListener.subscribe();

        if (account != null) {
            Log.d(TAG, "initialize: read group data for account");
            account.readGroupObject(null);
        }
    }

    @Override
    public void checkAndJoin(String meetKey) {
        Log.d(TAG, "acceptToJoinMeet: ");

        // The view joins on success and closes on any error, including a failed binder query.
        acceptToJoinMeet(accountId, meetKey, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (view != null) {
                    view.joinMeet();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "checkAndJoin: errCode={}, errMsg={}", errorCode, message);
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }


    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");

        // Once this is set, a later dismissCall on a UC meet skips sending a response.
        joinedFromAnotherDevice = true;
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public boolean canShowDisplayId() {
        boolean ret = account != null && account.isGuestUser();

        Log.d(TAG, "canShowDisplayID: ret={}", ret);
        return ret;
    }

    @Override
    public void detachView() {
        this.view = null;
        // Passing null removes every pending callback, including the auto-dismiss task.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void cleanup() {
        // Resets the ring state; after this, the poller and handler are both null.
        joinedFromAnotherDevice = false;
        if (ringListener != null) {
            ringListener.cleanup();
            ringListener = null;
        }

        if (handler != null) {
            handler.removeCallbacks(dismissTask);
            handler = null;
            dismissTask = null;
        }

        rsvpUpdatedTime = -1;
    }

    @Override
    public void onUserDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onUserNotJoined(int rsvpStatus, long updateTime) {
        Log.i(TAG, "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", rsvpStatus, rsvpUpdatedTime, updateTime);

        // Status 20 closes the ring at once. Any other status reaches onRsvpUpdated only when an
        // earlier report exists and its time differs. For example, reports at times 100, 100 and
        // 150 give no call, no call, then one call.
        if (rsvpStatus == 20) {
            if (view != null) {
                view.dismiss();
            }
        } else {
            if (rsvpUpdatedTime != -1 && rsvpUpdatedTime != updateTime) {
                onRsvpUpdated(rsvpStatus);
            }
        }

        // Recorded on every report, including status 20.
        rsvpUpdatedTime = updateTime;
    }

    @Override
    public void dismissCall(boolean dismissImmediate) {
        boolean isUCMeet = meet.isUCMeet();

        Log.d(TAG, "dismiss: mIsUCMeet={}, closeImmediately={}, mIsJoinedFromAnotherDevice={}", isUCMeet, dismissImmediate, joinedFromAnotherDevice);

        // The account is looked up again here rather than taken from the field.
        final BinderManager manager = new AccountListInteractor();
        AccountEntity account = manager.findBinderByKey(accountId);

        // A UC meet joined from another device sends nothing. Otherwise the response is 20 for a
        // UC meet and 30 for any other. It goes through addMember with the queried binder when the
        // account isMyself, or through setMemberRole with the account's meet details for any other
        // account; a null account sends nothing.
        if (isUCMeet && !joinedFromAnotherDevice) {

            if (account != null && account.isMyself()) {
                Log.d(TAG, "dismiss: current account");
                LiveMeetManager.getInstance().queryMeetBinder(meet.getMeetKey(), true, new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            manager.addMember(accountId, binder, 20, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);


                    }
                });
            } else if (account != null) {
                Log.d(TAG, "dismiss: background account");
                LiveMeetManager.getInstance().retrieveMeetBinderByAccount(account.getUserId(), meet.getMeetKey(),
                        new Callback<MeetDetails>() {
                            @Override
                            public void onCompleted(MeetDetails meet) {
                                if (meet != null) {
                                    Log.d(TAG, "dismiss: applied to this meet");
                                    manager.setMemberRole(accountId, meet, 20, null);
                                } else {
                                    Log.w(TAG, "dismiss: invalid meet!");
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);

                            }
                        });
            }
        } else if (!isUCMeet) {
            if (account != null && account.isMyself()) {
                Log.d(TAG, "dismiss: current account");
                LiveMeetManager.getInstance().queryMeetBinder(meet.getMeetKey(), true, new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            manager.addMember(accountId, binder, 30, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "dismiss: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            } else if (account != null) {
                Log.d(TAG, "dismiss: background account");
                LiveMeetManager.getInstance().retrieveMeetBinderByAccount(account.getUserId(), meet.getMeetKey(),
                        new Callback<MeetDetails>() {
                            @Override
                            public void onCompleted(MeetDetails meet) {
                                if (meet != null) {
                                    Log.d(TAG, "dismiss: applied to this meet");
                                    manager.setMemberRole(accountId, meet, 30, null);
                                } else {
                                    Log.w(TAG, "dismiss: invalid meet!");
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                Log.e(TAG, "dismiss: errCode={}, errMsg={}", errCode, errMsg);
                            }
                        });
            }
        }

        // The view closes here only when asked to close immediately. The response requests above
        // finish asynchronously, and their results are only logged.
        if (view != null && dismissImmediate) {
            view.dismiss();
        }
    }

    @Override
    public boolean isPrivacyPushAllowed() {
        // Allowed only when the account is known and active.
        boolean allowed = account != null && account.isActive();

        Log.d(TAG, "isPrivacyPushEnabled: ret={}", allowed);
        return allowed;
    }

    @Override
    public void onRsvpUpdated(int rsvpStatus) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", rsvpStatus);

        dismissOnFinalRsvp(rsvpStatus);
    }

    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        if (view != null) {
            view.onMeetEnded();
        }
    }
}
