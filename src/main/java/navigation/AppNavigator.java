package navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.util.AppManager;

/**
 * Where the app goes from its first screens: onboarding (welcome and sign-in) for a user who is not
 * signed in, home for one who is. Activity key 1001 is the onboarding activity; other keys are
 * resolved by BinderNavigator. The "login task" is a running onboarding activity, the "root task"
 * a running home activity.
 */
public final class AppNavigator {
    public static final int ACTIVITY_ONBOARDING = 1001;

    private AppNavigator() {
    }

    public static Class getActivityClass(int key) {
        if (key == ACTIVITY_ONBOARDING) {
            return OnBoardingActivity.class;
        }
        return BinderNavigator.getActivityClass(key);
    }

    /**
     * Opens onboarding with its welcome screen; registerUri, when given, is handed over as the
     * intent data. fromTag names the screen it came from.
     */
    public static void startOnboarding(Activity activity, Uri registerUri, String fromTag, boolean noAnimation) {
        Intent intent = OnBoardingActivity.createTaggedUriIntent(activity, registerUri, fromTag);
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens home for the signed-in user; nextIntent, when given, is started on top of it.
     */
    public static void startMain(Activity activity, Intent nextIntent, String fromTag) {
        openHome(activity);
        if (nextIntent != null) {
            activity.startActivity(nextIntent);
        }
    }

    /**
     * Continues after sign-in: home opens and the hosting (onboarding) activity is finished.
     */
    public static void start(Activity activity, Intent launchData) {
        startMain(activity, null, null);
        activity.finish();
    }

    public static void navigate(Context context, Intent intent) {
        MepClientInternal.showMEPWindow(context);
    }

    public static void openHome(Activity activity) {
        MepClientInternal.showMEPWindow(activity);
    }

    public static boolean isOnboardingRequired(Context context) {
        return AppManager.getInstance().findActivity(OnBoardingActivity.class) == null;
    }

    public static boolean isMainViewAbsent(Context context) {
        return !hasRootTask(context);
    }

    public static boolean hasLoginTask(Context context) {
        return AppManager.getInstance().findActivity(OnBoardingActivity.class) != null;
    }

    public static void clearLoginTask(Context context) {
        AppManager.getInstance().finishActivitiesOf(OnBoardingActivity.class);
    }

    public static boolean hasRootTask(Context context) {
        AppManager manager = AppManager.getInstance();
        return manager.findActivity(MainActivity.class) != null || manager.findActivity(DashboardActivity.class) != null;
    }

    public static void clearRootTask(Context context) {
        AppManager.getInstance().finishActivitiesOf(MainActivity.class);
        AppManager.getInstance().finishActivitiesOf(DashboardActivity.class);
    }
}
