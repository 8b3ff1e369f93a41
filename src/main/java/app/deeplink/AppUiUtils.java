/*
 * Static UI helpers: closing the other open activities, building the invitation text and a
 * time-of-day greeting from string resources, and checking phone numbers with libphonenumber. They
 * also open the help center, website and privacy policy pages in BrowserActivity through a
 * QuickLinkData, and show alert dialogs. Several public methods only forward to another one here,
 * so each pair behaves the same.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.board.SessionManager;
import app.callback.MxTag;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.util.AppManager;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class AppUiUtils {
    private static Properties properties=new Properties();
    /**
     * Walks AppManager's activity list and finishes each BaseActivity2 that is not the given
     * activity, comparing by reference. Activities of other types stay open, and a null or empty
     * list returns at once.
     */
    public static void finishOtherActivities(Activity activity) {
        List<Activity> activityList = AppManager.getInstance().getActivities();
        if (activityList == null || activityList.isEmpty()) {
            return;
        }

        for (Activity a : activityList) {
            if (a == activity) {
                continue;
            }

            if (a instanceof BaseActivity2) {
                a.finish();
            }
        }
    }

    /**
     * Returns null when the session's org has invitation messages turned off. If the profile has a
     * custom message, the value of the first tag keyed "invitation_message" is used. When there is
     * no custom flag, the tag list is null or no key matches, it falls through to the default
     * string resource.
     */
    public static String getInvitationMessage() {
        if (!SessionManager.getInstance().getSessionInfo().getOrg().isInvitationMessageEnabled()) {
            return null;
        }
        if (ProfileInteractorImpl.getInstance().getBinderInfo().hasCustomInvitationMessage()) {
            List<MxTag> tags = ProfileInteractorImpl.getInstance().getTags();
            if (tags != null) {
                for (MxTag t : tags) {
                    if ("invitation_message".equals(t.getKey())) {
                        return t.getValue();
                    }
                }
            }
        }
        // return default message
        return AppContext.getString(R.string.Welcome_Thank_you_for_accepting_my_invitation);
    }

    /**
     * Calendar.getInstance() uses the device's default time zone and locale. Hours 0–11 give
     * morning, 12–16 afternoon and 17–23 evening. For example 16:59 reads hour 16 and gives
     * afternoon, while 17:00 gives evening.
     */
    public static String getGreeting() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        int hourOfMorning = 12;
        int hourOfAfternoon = 17;
        if (hour >= 0 && hour < hourOfMorning) {
            return AppContext.getString(R.string.Good_Morning);
        } else if (hour >= hourOfMorning && hour < hourOfAfternoon) {
            return AppContext.getString(R.string.Good_Afternoon);
        } else {
            return AppContext.getString(R.string.Good_Evening);
        }
    }

    /**
     * The default region passed is null, so libphonenumber can only parse numbers written in
     * international form with a leading '+'. A national number without it throws, which is caught
     * here and gives false, like any other parse error.
     */
    public static boolean isPhoneNumberValid(@NonNull String number) {
        try {
            PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, null);
            return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The QuickLinkData takes identity "default", screenshot flag 1 and the help_center_link
     * resource as its URL, and is passed to BrowserActivity.createIntent. The activity is started
     * with the caller's context.
     */
    public static void openHelpCenter(Context context) {
        QuickLinkData quickLinkData = new QuickLinkData();
        quickLinkData.setIdentity("default");
        quickLinkData.setShowScreenshot(1);
        quickLinkData.setUrl(context.getString(R.string.help_center_link));

        Intent intent = BrowserActivity.createIntent(context, quickLinkData);
        context.startActivity(intent);
    }

    /**
     * Same steps as openHelpCenter, but the URL is AppContext's website Uri turned into a string.
     */
    public static void openWebsite(Context context) {
        QuickLinkData quickLinkData = new QuickLinkData();
        quickLinkData.setIdentity("default");
        quickLinkData.setShowScreenshot(1);
        quickLinkData.setUrl(AppContext.getInstance().getWebsiteUri().toString());

        Intent intent = BrowserActivity.createIntent(context, quickLinkData);
        context.startActivity(intent);
    }

    /**
     * True only for a non-null intent whose "from_tag" string extra is exactly "splash". A missing
     * extra gives false.
     */
    public static boolean isSplashLaunch(Intent intent) {
        return intent != null && "splash".equals(intent.getStringExtra("from_tag"));
    }

    public static void showSwitchMeetDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener listener) {
        // One listener is passed for both the Continue and Cancel buttons, so it must check the
        // button argument to tell them apart.
        UiUtils.showAlertDialog(context, R.string.title_end_current_meet, R.string.msg_switching_will_close_windows, R.string.Continue, listener, R.string.Cancel, listener, false);
    }

    /** A feature module could not be installed: the feature is unavailable. */
    public static void showModuleInstallError(Context context) {
        showFeatureUnavailable(context);
    }

    public static void showFeatureUnavailable(Context context) {
        // The alert's onClick is empty, so closing it does nothing more.
        MXAlertDialog.showAlert(context, context.getString(com.belrazo.mepsdk.R.string.feature_unavailable), new MXAlertDialog.AlertListener() {
            @Override
            public void onClick() {

            }
        });
    }

    public static boolean isValidPhoneNumber(@NonNull String phoneNumber) {
        // Same result as isPhoneNumberValid.
        return isPhoneNumberValid(phoneNumber);
    }

    public static void showHelpCenter(Context context) {
        // Same as openHelpCenter.
        openHelpCenter(context);
    }

    /**
     * Opens the privacy policy in the in-app browser, like openHelpCenter.
     */
    public static void showPolicies(Context context) {
        QuickLinkData quickLinkData = new QuickLinkData();
        quickLinkData.setIdentity("default");
        quickLinkData.setShowScreenshot(1);
        quickLinkData.setUrl(context.getString(R.string.privacy_policy_link));
        context.startActivity(BrowserActivity.createIntent(context, quickLinkData));
    }
}
