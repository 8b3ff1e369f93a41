package core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.databinding.ObservableInt;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.binder.client.LoggerProvider;
import app.callback.ProfileInteractorImpl;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.R;
import meeting.sdk.BinderSdk;

/**
 * The application's context and shared state: the Application, the activity in front, resource
 * lookups, app directories and preferences, and the values the app shares between screens.
 * {@link #prepare(Context)} or {@link #setApplication(Application)} must run first.
 */
public class AppContext {

    private static final String PREFS_NAME = "belrazo_cfg";

    private static final AppContext INSTANCE = new AppContext();

    private static volatile Application sApplication;
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);
    private static boolean sCoreInitialized;

    /** The Application; set by setApplication / prepare. */
    public Application application;
    /** Ids of the default and the high-priority notification channel. */
    public String notificationChannelID;
    public String highPriorityNotificationChannelID;

    private final State state = new State();
    private final Config config = new Config();
    private final Prefs prefs = new Prefs();
    private final UserContext userContext = new UserContext();
    private final ObservableInt officeStatus = new ObservableInt();
    private final MeetConfig meetConfig = new MeetConfig(officeStatus);
    private final Map<String, Object> cachedInputs = new HashMap<>();
    private final List<Activity> activityStack = new ArrayList<>();

    private static String sPushServiceClass;
    private static String sBaseDomain;
    private static String sHttpsDomain;
    private static String sWssDomain;

    private SessionMonitor sessionMonitor;
    private y9.BizServerFactory bizServerFactory;
    private y9.VersionFactory versionFactory;
    private com.belrazo.isdk.BinderSdkCertConfig certConfig;
    private factory.ServiceFactoryImpl serviceFactory;
    private app.core.MapProvider mapProvider;
    private core.PageView pageView;
    private boolean editing;
    private boolean processingProxy;
    private boolean upgradeRequired;
    private boolean chatSyncEnabled = true;
    private String clientName;
    private long clientMaxBodySize;
    private long userCloudMax;
    private List<Uri> pendingUris;
    private UserBinder currentBinder;
    private final List<String> reviewedIds = new ArrayList<>();

    public static AppContext getInstance() {
        return INSTANCE;
    }

    // ---- set-up ----

    public void setApplication(Application application) {
        sApplication = application;
        this.application = application;
        if (application != null) {
            notificationChannelID = application.getString(R.string.notification_channel_id);
            highPriorityNotificationChannelID = notificationChannelID + "(HIGH)";
        }
    }

    /** Takes the Application from the context. */
    public void prepare(Context context) {
        if (context != null) {
            setApplication((Application) context.getApplicationContext());
        }
    }

    public void init() {
        initCore();
    }

    public void initialize() {
        initCore();
    }

    public void initCore() {
        sCoreInitialized = sApplication != null;
        // the engine works against the server the set-up chose
        if (sCoreInitialized && bizServerFactory != null) {
            com.belrazo.isdk.BinderSdkConfig config = new com.belrazo.isdk.BinderSdkConfig();
            config.domain = bizServerFactory.getProvider().getHost();
            LoggerProvider.getInstance().initialize(sApplication, config);
        }
    }

    /** The server, version, certificate and service settings the SDK set-up hands over. */
    public void setBizServerFactory(y9.BizServerFactory factory) {
        this.bizServerFactory = factory;
    }

    public void setVersionFactory(y9.VersionFactory factory) {
        this.versionFactory = factory;
    }

    public void setCertConfig(com.belrazo.isdk.BinderSdkCertConfig certConfig) {
        this.certConfig = certConfig;
    }

    public void setServiceFactory(factory.ServiceFactoryImpl factory) {
        this.serviceFactory = factory;
    }

    /** The map module of the share-a-location screen (ChatConfigHelper.setMapType); null when none is installed. */
    public app.core.MapProvider getMapProvider() {
        return mapProvider;
    }

    public void setMapProvider(app.core.MapProvider mapProvider) {
        this.mapProvider = mapProvider;
    }

    /** The host app's page view hook; null unless a host app sets one. */
    public core.PageView getPageView() {
        return pageView;
    }

    public void setPageView(core.PageView pageView) {
        this.pageView = pageView;
    }

    /** Drops the state of the signed-in user; keepApplication keeps the Application. */
    public void cleanup(boolean keepApplication) {
        pendingUris = null;
        cachedInputs.clear();
        activityStack.clear();
        currentBinder = null;
        reviewedIds.clear();
        editing = false;
        state.reset();
        officeStatus.set(0);
        if (!keepApplication) {
            sApplication = null;
            application = null;
            sCoreInitialized = false;
        }
    }

    public static void reset() {
        INSTANCE.cleanup(true);
    }

    public static boolean isInitialized() {
        return sApplication != null;
    }

    public static boolean isReady() {
        return sApplication != null && sCoreInitialized;
    }

    /** True when the app's engine is set up (the core was initialised), signed in or not: the screens that
     *  check it (BaseActivity2, BaseFragment, CallStatusFragment) also serve a signed-out user (sign-up,
     *  forgot password, a guest joining a meeting by its link); only a process without its core closes them. */
    public static boolean isLoggedIn() {
        return isReady() && LoggerProvider.getInstance() != null;
    }

    // ---- contexts and activities ----

    public static Context getContext() {
        return sApplication;
    }

    public static Context getAppContext() {
        return sApplication;
    }

    public static Context getApplicationContext() {
        return sApplication;
    }

    public static Context get() {
        return sApplication;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static AppContext getApp() {
        return INSTANCE;
    }

    public static AppContext getAppManager() {
        return INSTANCE;
    }

    public static AppContext getAppDelegate() {
        return INSTANCE;
    }

    /** Holder of the application context: {@code getContextHolder().getContext()}. */
    public static AppContext getContextHolder() {
        return INSTANCE;
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
    }

    public static Activity getTopActivity() {
        return getCurrentActivity();
    }

    /** The activity in front, else the application context. */
    public static Context getCurrentContext() {
        Activity activity = getCurrentActivity();
        return activity != null ? activity : sApplication;
    }

    public static String getPackageName() {
        return sApplication.getPackageName();
    }

    /** The key the app registers push tokens under: its package name, as registerDevice sends it. */
    public static String getAppKey() {
        return sApplication.getPackageName();
    }

    /** Prefix of the app's notification channel ids. */
    public static String getChannelPrefix() {
        return sApplication.getPackageName();
    }

    public static String getAppName() {
        return sApplication.getString(R.string.app_name);
    }

    // ---- resources ----

    public static String getString(int resId, Object... formatArgs) {
        if (formatArgs == null || formatArgs.length == 0) {
            return sApplication.getString(resId);
        }
        return sApplication.getString(resId, formatArgs);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String formatString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String getStringFormatted(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String getResString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public static String getStringRes(int resId) {
        return getString(resId);
    }

    /** The string formatted with value; an empty value is formatted as "". */
    public static String getStringOrDefault(int resId, String value) {
        return getString(resId, value == null ? "" : value);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        return sApplication.getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static String getPluralString(int resId, int quantity, Object... formatArgs) {
        return getQuantityString(resId, quantity, formatArgs);
    }

    public static String getQuantityText(int resId, int quantity, Object... formatArgs) {
        return getQuantityString(resId, quantity, formatArgs);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(sApplication, resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(sApplication, resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return sApplication.getResources().getDimensionPixelSize(resId);
    }

    public static int getDimenPx(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getDimensionPixels(int resId) {
        return getDimensionPixelSize(resId);
    }

    /** The dimension in pixels, truncated. */
    public static int getDimension(int resId) {
        return (int) sApplication.getResources().getDimension(resId);
    }

    public static int getInteger(int resId) {
        return sApplication.getResources().getInteger(resId);
    }

    // ---- directories (created on demand) ----

    private static String dir(File base, String name) {
        File dir = name == null ? base : new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getTempDir() {
        return dir(sApplication.getCacheDir(), "temp");
    }

    public static String getTempPath() {
        return getTempDir();
    }

    public static String getCacheDirPath() {
        return dir(sApplication.getCacheDir(), null);
    }

    public String getCacheDir() {
        return getCacheDirPath();
    }

    /** Ends with a separator. */
    public static String getSignatureDir() {
        return dir(sApplication.getFilesDir(), "signature") + File.separator;
    }

    public static String getStorageDir() {
        return dir(sApplication.getFilesDir(), null);
    }

    public static String getDataDir() {
        return dir(sApplication.getFilesDir(), "data");
    }

    public static String getPictureDir() {
        return dir(sApplication.getFilesDir(), "pictures");
    }

    public static String getExternalFilesPath() {
        File external = sApplication.getExternalFilesDir(null);
        return dir(external != null ? external : sApplication.getFilesDir(), null);
    }

    public static String getDownloadsPath() {
        return dir(sApplication.getFilesDir(), "downloads");
    }

    // ---- preferences ----

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return sApplication.getSharedPreferences(name, mode);
    }

    public static Prefs getPrefs() {
        return INSTANCE.prefs;
    }

    /** String values in the app's preferences file. */
    public static class Prefs {
        private SharedPreferences sp() {
            return sApplication.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        public String getString(String key) {
            return sp().getString(key, null);
        }

        public void putString(String key, String value) {
            sp().edit().putString(key, value).apply();
        }
    }

    // ---- signed-in user ----

    public static String getCurrentUserId() {
        BinderSdk sdk = LoggerProvider.getInstance();
        return sdk == null ? null : sdk.getUserId();
    }

    /** Organisation of the signed-in user; null before sign-in. */
    public static String getOrgId() {
        CurrentUser user = ProfileInteractorImpl.getInstance().getBinderInfo();
        return user == null ? null : user.getOrgId();
    }

    /** Preference key of values kept per signed-in user. */
    public String getCurrentUserKey() {
        return "current_user_" + getCurrentUserId();
    }

    public static UserContext getUserContext() {
        return INSTANCE.userContext;
    }

    /** Values of the signed-in user. */
    public static class UserContext {
        /** Preference key of the user's "video on when joining" choice. */
        public String getVideoOnPrefKey() {
            return "video_on_" + getCurrentUserId();
        }
    }

    // ---- server ----

    public static Config getConfig() {
        return INSTANCE.config;
    }

    public static Config getServerConfig() {
        return INSTANCE.config;
    }

    public Config getSessionConfig() {
        return config;
    }

    public Config getSdkInfo() {
        return config;
    }

    public String getServerUrl() {
        return config.getServerUrl();
    }

    public String getBaseUrl() {
        return config.getBaseUrl();
    }

    /** Address of the server the set-up chose (https://host). */
    public String getBaseDomain() {
        return bizServerFactory != null ? bizServerFactory.getProvider().getBaseUrl() : config.getServerUrl();
    }

    /** Host name of the server. */
    public String getDomain() {
        String url = getServerUrl();
        return url == null ? null : Uri.parse(url).getHost();
    }

    public Uri getWebsiteUri() {
        return Uri.parse(getServerUrl());
    }

    /** The server the engine talks to, and who provides it. */
    public static class Config {
        private final Provider provider = new Provider();
        private FileSourceSettings fileSourceSettings;
        private LocationProvider locationProvider;

        /** The host app's file-source plug-in; null unless a host app sets one. */
        public FileSourceSettings getFileSourceSettings() {
            return fileSourceSettings;
        }

        public void setFileSourceSettings(FileSourceSettings settings) {
            this.fileSourceSettings = settings;
        }

        /** The host app's location plug-in; null unless a host app sets one. */
        public LocationProvider getLocationProvider() {
            return locationProvider;
        }

        public void setLocationProvider(LocationProvider provider) {
            this.locationProvider = provider;
        }

        public String getServerUrl() {
            return INSTANCE.bizServerFactory == null ? null : provider.getBaseUrl();
        }

        public String getBaseUrl() {
            return getServerUrl();
        }

        public String getDownloadsPath() {
            return AppContext.getDownloadsPath();
        }

        public Provider getProvider() {
            return provider;
        }
    }

    public static class Provider {
        public String getName() {
            return getAppName();
        }

        public String getBaseUrl() {
            return INSTANCE.bizServerFactory.getProvider().getBaseUrl();
        }
    }

    // ---- state shared between screens ----

    public static State getAppState() {
        return INSTANCE.state;
    }

    public static State getState() {
        return INSTANCE.state;
    }

    /** What the app is doing now (playing audio, recording, capturing media) and live counts. */
    public static class State {
        private boolean audioPlaying;
        private boolean recording;
        private boolean capturingMedia;
        private final ObservableInt onlineStatus = new ObservableInt();
        private app.core.Config config;

        /** The host app's configuration (its action launcher); null unless a host app sets one. */
        public app.core.Config getConfig() {
            return config;
        }

        public void setConfig(app.core.Config config) {
            this.config = config;
        }

        public boolean isAudioPlaying() {
            return audioPlaying;
        }

        public void setAudioPlaying(boolean audioPlaying) {
            this.audioPlaying = audioPlaying;
        }

        public boolean isRecording() {
            return recording;
        }

        public void setRecording(boolean recording) {
            this.recording = recording;
        }

        public boolean isCapturingMedia() {
            return capturingMedia;
        }

        public void setCapturingMedia(boolean capturingMedia) {
            this.capturingMedia = capturingMedia;
        }

        /** A meet preview can't take the camera or microphone while these are in use. */
        public boolean isPreviewBlocked() {
            return recording || capturingMedia;
        }

        /** Count of online agents of the user's channels. */
        public ObservableInt getOnlineStatus() {
            return onlineStatus;
        }

        public ObservableInt getCount() {
            return onlineStatus;
        }

        public String getDownloadsPath() {
            return AppContext.getDownloadsPath();
        }

        void reset() {
            audioPlaying = false;
            recording = false;
            capturingMedia = false;
            onlineStatus.set(0);
        }
    }

    public ObservableInt getAcdCount() {
        return state.onlineStatus;
    }

    /** Office-hours status of the user's organisation. */
    public ObservableInt getOfficeStatus() {
        return officeStatus;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isProcessingProxy() {
        return processingProxy;
    }

    public void setProcessingProxy(boolean processingProxy) {
        this.processingProxy = processingProxy;
    }

    public boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    public void setUpgradeRequired(boolean upgradeRequired) {
        this.upgradeRequired = upgradeRequired;
    }

    public boolean isChatSyncEnabled() {
        return chatSyncEnabled;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public long getClientMaxBodySize() {
        return clientMaxBodySize;
    }

    public void setClientMaxBodySize(long clientMaxBodySize) {
        this.clientMaxBodySize = clientMaxBodySize;
    }

    public long getUserCloudMax() {
        return userCloudMax;
    }

    public void setUserCloudMax(long userCloudMax) {
        this.userCloudMax = userCloudMax;
    }

    // ---- session timeout ----

    /** Tells whether the session timed out. */
    public interface SessionMonitor {
        boolean isTimedOut();
    }

    public void setSessionTimeoutChecker(SessionMonitor monitor) {
        this.sessionMonitor = monitor;
    }

    public SessionMonitor getSessionMonitor() {
        return sessionMonitor;
    }

    // ---- shared content and current binder ----

    /** Content shared into the app, waiting for the binder it goes to. */
    public List<Uri> getPendingUris() {
        return pendingUris;
    }

    public void setPendingUris(List<Uri> uris) {
        this.pendingUris = uris == null ? null : new ArrayList<>(uris);
    }

    public void setSharedUris(List<Uri> uris) {
        setPendingUris(uris);
    }

    public static AppContext getShareManager() {
        return INSTANCE;
    }

    public static AppContext getBinderManager() {
        return INSTANCE;
    }

    public static AppContext getSessionManager() {
        return INSTANCE;
    }

    /** The binder open on screen. */
    public UserBinder getCurrentBinder() {
        return currentBinder;
    }

    public void setCurrentBinder(UserBinder binder) {
        this.currentBinder = binder;
    }

    /** The binder the pending content goes to: the one opened after sharing. */
    public UserBinder getPendingBinder() {
        return currentBinder;
    }

    /** Ids of the attachments the user has reviewed in this session. */
    public List<String> getReviewedIds() {
        return reviewedIds;
    }

    public BinderNavigator.LaunchCallback getMeetDetailLauncher() {
        return meetConfig.getLaunchCallback();
    }

    /** Inputs the user typed in the steps of a transaction, kept while moving between steps. */
    public Map<String, Object> getCachedInputs() {
        return cachedInputs;
    }

    /** Activities stacked by a flow of screens. */
    public List<Activity> getActivityStack() {
        return activityStack;
    }

    // ---- meetings ----

    public static MeetConfig getGaldaZa() {
        return INSTANCE.meetConfig;
    }

    public static AppContext getConfigManager() {
        return INSTANCE;
    }

    public static AppContext getGaldaZaHolder() {
        return INSTANCE;
    }

    // ---- push and server domains ----

    /** The push service class and the domains it connects to. */
    public static void setPushConfig(Context context, String serviceClassName, String baseDomain,
                                     String httpsDomain, String wssDomain) {
        sPushServiceClass = serviceClassName;
        sBaseDomain = baseDomain;
        sHttpsDomain = httpsDomain;
        sWssDomain = wssDomain;
    }

    /** Replaces the given (non-null) parts of the push domain settings. */
    public static void resetDomainSettings(Context context, String serviceClassName, String baseDomain,
                                           String httpsDomain, String wssDomain) {
        if (serviceClassName != null) {
            sPushServiceClass = serviceClassName;
        }
        if (baseDomain != null) {
            sBaseDomain = baseDomain;
        }
        if (httpsDomain != null) {
            sHttpsDomain = httpsDomain;
        }
        if (wssDomain != null) {
            sWssDomain = wssDomain;
        }
    }

    public static String getPushServiceClass() {
        return sPushServiceClass;
    }

    public static String getPushBaseDomain() {
        return sBaseDomain;
    }

    public static String getPushHttpsDomain() {
        return sHttpsDomain;
    }

    public static String getPushWssDomain() {
        return sWssDomain;
    }
}
