/*
 * Decides whether an incoming meet should ring and, when it should, opens the ring screen through
 * BinderNavigator with a UC or NORMAL call type taken from the meet. A single lazily created
 * instance also remembers the current meet and mirrors its key into NotificationController as the
 * selected binder id. Both ring entry points first check the ring-call setting, and when it is off
 * they log a warning and return without showing anything.
 */
package app.meet.incoming;

import androidx.annotation.NonNull;

import core.AppContext;
import app.callback.AccountListInteractor;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.util.Log;
import galdaza.MeetSettingsHolder;
import app.binder.model.MeetDetails;
import app.notify.NotificationController;

/**
 * Class that handles the ring call.
 */
public class RingCallManager {

    public enum CallType {
        NORMAL,
        UC
    }

    private static final String logTag = RingCallManager.class.getSimpleName();

    /**
     * Volatile so that, with the double-checked locking in getInstance, other threads never see a
     * partly built instance.
     */
    private static volatile RingCallManager instance;

    private volatile EntityBase currentMeet;

    private RingCallManager() {
    }

    /**
     * The unsynchronized first check keeps later calls free of locking, and the second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static RingCallManager getInstance() {
        if (instance == null) {
            synchronized (RingCallManager.class) {
                if (instance == null) {
                    instance = new RingCallManager();
                }
            }
        }
        return instance;
    }

    public EntityBase getCurrentMeet() {
        return currentMeet;
    }

    /**
     * The selected id follows the meet: a UserBinder supplies its meet session key, a MeetDetails
     * supplies its meet key, and null or any other entity clears the selection.
     */
    public void setCurrentMeet(EntityBase meet) {
        Log.i(logTag, "setLastRingCall: meet={}", meet);
        this.currentMeet = meet;
        if (meet instanceof UserBinder) {
            NotificationController.getInstance().setSelectedBinderId(((UserBinder) meet).getMeetSessionKey());
        } else if (meet instanceof MeetDetails) {
            NotificationController.getInstance().setSelectedBinderId(((MeetDetails) meet).getMeetKey());
        } else {
            // reset selected meet id
            NotificationController.getInstance().setSelectedBinderId(null);
        }
    }

    /**
     * start ring call for the specific meet
     * @param userBinder meet object
     */
    public void startRingForBinder(UserBinder userBinder, String userId, boolean isInMeetInstance) {
        // Guards run in order: disabled setting, then a null or non-meet binder, then a binder the
        // current user owns; any hit logs a warning and returns without navigating.
        if (!MeetSettingsHolder.getInstance().getSettings().ringCallEnabled) {
            Log.w(logTag, "startRing: ring call is disabled!");
            return;
        }
        if (userBinder == null || !userBinder.isMeet()) {
            Log.w(logTag, "startRing: not a meet");
            return;
        }
        if (userBinder.isOwner()) {
            Log.w(logTag, "startRing: you are meet host");
            return;
        }

        BinderNavigator.navigateToRingWithType(AppContext.getContext(), userBinder, userId,
                userBinder.isUCMeet() ? CallType.UC : CallType.NORMAL, isInMeetInstance);
    }

    /**
     * Same as startRingForBinder with no user id and isInMeetInstance set to false.
     */
    public void startRing(UserBinder userBinder) {
        startRingForBinder(userBinder, null, false);
    }

    /**
     * start a new ring with specific user
     */
    public void startRingForUser(MeetDetails meetDetails, @NonNull String userId, boolean autoAccept, boolean isFromNormalMIA) {
        Log.d(logTag, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}", userId, autoAccept, isFromNormalMIA);
        if (!MeetSettingsHolder.getInstance().getSettings().ringCallEnabled) {
            Log.w(logTag, "startRing: ring call is disabled!");
            return;
        }
        if (meetDetails == null) {
            Log.w(logTag, "startRing: invalid meet object");
            return;
        }
        // userId is resolved to an entity through a fresh AccountListInteractor, and only that
        // entity's object id is passed on; an id that resolves to nothing logs a warning and rings
        // nothing.
        AccountListInteractor accountListInteractor = new AccountListInteractor();
        EntityBase entityBase = accountListInteractor.findBinderById(userId);

        if (entityBase != null) {
            BinderNavigator.navigateToRing(AppContext.getContext(), meetDetails, null, entityBase.getObjectId(),
                    meetDetails.isUCMeet() ? CallType.UC : CallType.NORMAL, autoAccept, isFromNormalMIA);
        } else {
            Log.w(logTag, "startRing: invalid account!");
        }
    }
}
