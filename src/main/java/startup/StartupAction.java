package startup;

import android.content.Intent;

import com.belrazo.mepsdk.MepClient;

/**
 * Push work that runs at app start and when accounts come and go: keeps this device registered
 * for push messages of the signed-in account(s). A push provider (the FCM push manager) supplies
 * the registering itself; it is set with MepClientInternal.setMeetEventListener.
 */
public abstract class StartupAction {
    /**
     * The push token last received; empty until the provider has one.
     */
    protected String token;

    protected void setToken(String token) {
        this.token = token;
    }

    /**
     * Registers the device for push for the account (null: the current session).
     */
    public abstract void register(String accountId);

    public abstract void unregister();

    /**
     * Cancels a held-back meet notification; returns its intent, or null if none was held.
     */
    public abstract Intent cancelNormalMia(int notifyId);

    /**
     * Holds back a meet notification for a while before showing it.
     */
    public abstract void scheduleNormalMia(int notifyId, Intent intent);

    /**
     * Runs when the first screen starts: a signed-in user's device is registered again.
     */
    public void execute() {
        if (MepClient.isLinked()) {
            register(null);
        }
    }

    /**
     * The user has agreed to the privacy policy: the start work runs now.
     */
    public void onPolicyAgreed() {
        execute();
    }

    public void handleAccountAdded(String accountId) {
        register(accountId);
    }

    public void onUserOnline(String accountId) {
        register(accountId);
    }

    public void updateToken(String token) {
        setToken(token);
    }

    /**
     * Registers again, so the server gets the token last set.
     */
    public void reset(String accountId) {
        register(accountId);
    }
}
