/*
 * Routes incoming share and view intents to the right screen, then finishes itself, so this
 * activity only passes work on. handleIntent runs once posted from onCreate and again from
 * onNewIntent, and decides whether to finish at once or leave finishing to a later callback. Https
 * links go through createLinkHandler, which maps the URL path to a BaseLinkHandler paired with one
 * of the callback inner classes; processLink checks the network, the handler, the host and domain
 * support, and runLinkHandler then runs it now, on a later looper pass, or once the session is
 * ready. Callbacks check isActivityAlive before touching the UI. The static helpers start
 * follow-up screens from whatever activity ActivityTracker reports on top, so they keep working
 * after this one has finished.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.binder.model.AccountEntity;
import app.binder.model.FeedItem;
import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.board.SessionManager;
import app.callback.Callback;
import app.deeplink.DelayedReadyTask;
import app.deeplink.GroupJoinLinkHandler;
import app.deeplink.LoginNavigator;
import app.deeplink.SessionUtils;
import app.deeplink.UriUtil;
import app.util.AppManager;
import deeplink.InvalidLinkFragment;
import config.AppConfig;
import link.BaseLinkHandler;
import navigation.AppNavigator;
import setup.DomainOptions;
import passwordreset.InvalidResetPasswordLinkFragment;
import permission.PermissionRequester;
import meet.session.ActivityTracker;
import sharing.ShareIntentHandler;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class MoxoSchemeActivity extends AppCompatActivity {
    /**
     * The same code starts the share flow in handleSendAction2 and picks out its result in
     * onActivityResult, so both places must keep using this constant.
     */
    private static final int MOXO_WHITE_LABEL_REQUEST_CODE = 9;
    private static final String TAG = "MoxoSchemeActivity";

    /**
     * Callback for group-join links. clearTask is chosen in createLinkHandler from
     * GroupJoinLinkHandler.isQrInviteAction and is passed on to both business-card intents and to
     * the invalid-link dialog.
     */
    private final class GroupJoinCallback extends ActivityLinkCallback implements GroupJoinLinkHandler.GroupJoinView {
        private final boolean clearTask;

        GroupJoinCallback(boolean clearTask) {
            this.clearTask = clearTask;
        }

        @Override
        public void showJoinInvite(@NonNull String domain, @NonNull String chatId) {
            if (!isActivityAlive()) return;

            // Opens sign-up for the given domain and chat, then finishes, because this activity
            // only routes and must not stay in the back stack.
            startActivity(OnBoardingActivity.createSignupIntent(MoxoSchemeActivity.this, domain, chatId, true));
            finish();
        }

        @Override
        public void showJoinWithMember(@NonNull String domain, @Nullable String chatId, @Nullable GroupMember createdBy) {
            if (!isActivityAlive()) return;

            Intent intent = null;
            // A linked client always gets BusinessCardActivity. An unlinked client gets it only in
            // domain mode with domain switching allowed; every other unlinked case uses the
            // onboarding business-card intent. For example, unlinked in domain mode with switching
            // not allowed goes to onboarding.
            if (MepClient.isLinked()) {
                intent = BusinessCardActivity.createIntent(MoxoSchemeActivity.this, domain, chatId, createdBy, clearTask);
            } else {
                if (AppConfig.isDomainMode()) {
                    if (AppConfig.isDomainSwitchAllowed()) {
                        intent = BusinessCardActivity.createIntent(MoxoSchemeActivity.this, domain, chatId, createdBy, clearTask);
                    }
                    else {
                        intent = OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this, domain, chatId, createdBy, clearTask);
                    }
                }
                else {
                    intent = OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this, domain, chatId, createdBy, clearTask);
                }
            }

            startActivity(intent);
            finish();
        }

        @Override
        public void showLoginRequired() {
            // The activity finishes only when the dialog is dismissed, so the user sees the
            // message before the routing screen closes.
            GroupJoinLinkHandler.showInvalidLinkDialog(MoxoSchemeActivity.this, clearTask, new MXAlertDialog.OnButtonClickListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        }
    }

    /**
     * Shared base for every link callback. Each method returns early once the activity is
     * finishing or destroyed, because handlers may report back after async work. Invalid-link and
     * session-expired reports show dialogs whose dismissal finishes the activity.
     */
    private class ActivityLinkCallback implements BaseLinkHandler.LinkCallback {
        @Override
        public void onInvalidLink() {
            if (!isActivityAlive()) return;

            showInvalidLinkDialog();
        }

        @Override
        public void showProgress() {
            if (!isActivityAlive()) return;

            ProgressHudManager.showProgress(MoxoSchemeActivity.this);
        }

        @Override
        public void hideProgress() {
            if (!isActivityAlive()) return;

            // Hides the progress HUD raised by showProgress above; the alive check keeps a late
            // callback from acting on a dead screen.
            ProgressHudManager.dismiss2();
        }

        @Override
        public void onFinish() {
            if (!isActivityAlive()) return;

            MoxoSchemeActivity.this.finish();
        }

        @Override
        public void onSessionExpired() {
            if (!isActivityAlive()) return;

            showSessionExpiredDialog();
        }
    }

    /**
     * Callback for the group app link; when the handler resolves a chat id, the chat opens through
     * MepClient and this activity finishes.
     */
    private final class GroupLinkCallback extends ActivityLinkCallback implements SignupLinkHandler.ChatCallback {

        @Override
        public void openChatById(@NonNull String chatId) {
            if (!isActivityAlive()) return;
            MepClient.openChat(chatId, 0L, null);
            finish();
        }

    }

    /**
     * HomeLinkHandler calls onSuccess directly from handle, so this callback only finishes and
     * leaves whatever screen lies below in front.
     */
    private class HomeLinkCallback extends ActivityLinkCallback implements HomeLinkHandler.HomeLinkListener {

        @Override
        public void onSuccess() {
            Log.d(TAG, "onSuccess: ");
            finish();
        }
    }

    /**
     * Used by both the "/orgjoin" and "/applink/binder" handlers, so any change here affects both
     * link types.
     */
    private class BinderLinkCallback extends ActivityLinkCallback implements SchemeLinkHandler.SchemeLinkCallback {
        @Override
        public void openSecondaryUri(@NonNull Uri uri, @NonNull Uri secondaryUri) {
            // First tries the fixed browser package. If no activity resolves, the package is
            // cleared and matching activities are queried, and the first one whose package is not
            // this app is chosen. If none is found, the secondary uri is opened with no package
            // set.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.android.chrome");
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                Log.i(TAG, "Use chrome open link");
                startActivity(intent);
            } else {
                intent.setPackage(null);
                String packageName = null;
                int flags = 0;
                // MATCH_SYSTEM_ONLY exists only from API 24; on older versions flags stay 0 and
                // any installed app can match.
                if (Build.VERSION.SDK_INT >= 24) {
                    flags = PackageManager.MATCH_SYSTEM_ONLY;
                }
                List<ResolveInfo> resultInfos = getPackageManager().queryIntentActivities(
                        intent, flags);
                if (resultInfos != null) {
                    for (ResolveInfo info : resultInfos) {
                        // Skipping this app's own package keeps the view intent from landing back
                        // in this activity, which itself accepts https links.
                        if (!info.activityInfo.packageName.equals(getPackageName())) {
                            packageName = info.activityInfo.packageName;
                            break;
                        }
                    }
                }

                if (!TextUtils.isEmpty(packageName)) {
                    intent.setPackage(packageName);
                    startActivity(intent);
                } else {
                    Log.i(TAG, "Intent not found: {}, use secondary uri {}",
                            intent.toString(), secondaryUri);
                    // The package is still null here, so the system picks a handler for the
                    // secondary uri instead of the original one.
                    intent.setData(secondaryUri);
                    startActivity(intent);
                }
            }

            // Runs after every branch, so the activity always closes once a browser or the
            // fallback has been launched.
            finish();
        }

        @Override
        public void onPendingAction(FeedItem feedItem) {
            // Opens the flow for the pending feed item with the keyboard flag false; this path
            // does not finish the activity.
            BinderNavigator.navigateToFlowWithKeyboard(MoxoSchemeActivity.this, feedItem, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share flow's result is handled. The activity finishes for any result code of
        // that request, cancel included, so it never stays open after sharing.
        if (requestCode == MOXO_WHITE_LABEL_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // Share text defaults to an empty string and the binder is unwrapped through
                // Parceler; the chat opens only when a binder came back.
                String shareText = data.getExtras().getString("extra_open_in_share_text", "");
                UserBinderVO binderVO = Parcels.unwrap(data.getParcelableExtra("extra_open_in_binder"));
                if (binderVO != null) {
                    startActivity(OpenChat.ChatActivity.createIntent(this, binderVO, shareText));
                }
            }
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moxo_scheme);

        // The client session is reset on every creation, before any intent is looked at.
        MepClientInternal.resetSession();
        // Posting runs handleIntent on a later pass of the main looper, after onCreate and the
        // layout setup have returned.
        new Handler().post(() -> handleIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any progress HUD tied to this activity, since async callbacks may still have one
        // showing when it is destroyed.
        ProgressHudManager.dismissForContext(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Store the new intent.
        setIntent(intent);

        // setIntent must come first because handleIntent reads getIntent; otherwise the intent
        // that first launched the activity would be handled again.
        handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the transition animation as this routing screen leaves, so its brief
        // appearance is not animated.
        overridePendingTransition(0, 0);
    }

    /**
     * finish starts true, and each branch that hands off to async work clears it so the activity
     * stays alive until a callback finishes it. For example, an https link that passes
     * isSupportedLink sets it false, while an https link with an unknown path, or any other
     * action, finishes at once.
     */
    private void handleIntent() {
        boolean finish = true;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // The permission request has no result callback, and the share handling below
                // continues without waiting for the user's answer.
                PermissionRequester.forActivity(this).requestPermissionsById(this, 20220, null);
                // On API 30 and later, shared uris are first copied to scratch space on an IO
                // thread behind a progress HUD, so handleSendAction2 sees the rewritten
                // EXTRA_STREAM values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    finish = false;
                    ProgressHudManager.showProgress(this);
                    ThreadUtils.executeByIo(new ThreadUtils.Task<Boolean>() {
                        @Override
                        public Boolean doInBackground() throws Throwable {
                            // ACTION_SEND carries one Uri and ACTION_SEND_MULTIPLE a list. A
                            // missing Uri, or a missing or empty list, leaves the intent
                            // unchanged.
                            if (Intent.ACTION_SEND.equals(action)) {
                                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                                if (uri != null) {
                                    Uri newUri = UriUtil.persistToScratchSpace(uri);
                                    intent.putExtra(Intent.EXTRA_STREAM, newUri);
                                }
                            }
                            else {
                                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                                if (uris != null && uris.size() > 0) {
                                    uris = (ArrayList<Uri>) UriUtil.persistAllToScratchSpace(uris);
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                }
                            }
                            return true;
                        }

                        @Override
                        public void onSuccess(Boolean data) {
                            ProgressHudManager.dismiss2();
                            // Runs back on the main thread after the copy, so the HUD can be
                            // dismissed and the share handled with the updated intent.
                            handleSendAction2(intent);
                        }

                        @Override
                        public void onFail(Throwable e) {
                            ProgressHudManager.dismiss2();
                            e.printStackTrace();
                            // A failed copy finishes the activity without sharing anything;
                            // onCancel below does nothing.
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                else {
                    // Below API 30 the original uris go through as they are. handleSendAction2
                    // either finishes itself or leaves that to the share flow, so finish must be
                    // false.
                    handleSendAction2(intent);
                    finish = false;
                }

            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    // Both scheme checks ignore case. handleMoxoScheme2 returns whether to finish
                    // now. An https link that fails isSupportedLink falls through and the activity
                    // finishes.
                    if ("moxo".equalsIgnoreCase(scheme)) {
                        finish = handleMoxoScheme2(uri);
                    } else if ("https".equalsIgnoreCase(scheme) && isSupportedLink(uri)) {
                        finish = false;
                        processLink(uri);
                    }
                }
            }
        }
        if (finish) {
            finish();
        }
    }

    /**
     * Checks host support by mode, then requires createLinkHandler to recognise the path. The
     * handler built here is only tested for null; processLink builds its own again.
     */
    private boolean isSupportedLink(Uri uri) {
        if (AppConfig.isDomainMode()) {
            if (!AppConfig.isSupportedForDomain(this, uri)) return false;
        } else {
            if (!AppConfig.isSupportedUri(uri)) return false;
        }

        BaseLinkHandler linkHandler = createLinkHandler(uri);
        return linkHandler != null;
    }

    private void runLinkHandler(@NonNull BaseLinkHandler linkHandler) {
        // Connected: deferred handlers are posted to a later looper pass and the rest run at once.
        // Not connected: a progress HUD shows until DelayedReadyTask reports ready, then it is
        // hidden and the handler runs.
        if (SessionManager.getInstance().isConnected()) {
            if (linkHandler.isDeferred()) {
                new Handler().post(new Runnable() {
                    public void run() {
                        linkHandler.handle();
                    }
                });
            } else {
                linkHandler.handle();
            }
        } else {
            ProgressHudManager.showProgress(MoxoSchemeActivity.this);
            new DelayedReadyTask() {
                protected void onReady() {
                    ProgressHudManager.dismiss2();
                    linkHandler.handle();
                }
            }.runWhenReady();
        }
    }

    private void processLink(@NonNull Uri uri) {
        // Runs before the network check, so stale login or root tasks are cleared even when the
        // link fails afterwards.
        prepareLinkState();
        if (!UiUtils.isNetworkConnected(this)) {
            Log.d(TAG, "process link failed, network unavailable");
            showNetworkUnavailableDialog();
            return;
        }

        BaseLinkHandler linkHandler = createLinkHandler(uri);
        if (linkHandler == null) {
            Log.d(TAG, "process link failed, unsupported link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        if (!linkHandler.isValid()) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        // The host is later passed to setupDomain2 in domain mode, so a link without one is
        // rejected here.
        String domain = uri.getHost();
        if (TextUtils.isEmpty(domain)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        // In domain mode, uris that pass isSupportedUri run directly. Others must pass
        // isSupportedForDomain and then resolve through BaseLinkHandler.resolve, and a resolve
        // error shows page-not-found. Outside domain mode, only isSupportedUri decides.
        if (AppConfig.isDomainMode()) {
            if (AppConfig.isSupportedUri(uri)) {
                runLinkHandler(linkHandler);
            } else {
                if (!AppConfig.isSupportedForDomain(this, uri))  {
                    showPageNotFoundDialog();
                    return;
                }
                ProgressHudManager.showProgress(this);
                BaseLinkHandler.resolve(uri, new Callback<Group2>() {
                    @Override
                    public void onCompleted(Group2 group2) {
                        // The link's domain is set up only when switching is not allowed; when
                        // switching is allowed, the current domain is left as it is before the
                        // handler runs.
                        if (!AppConfig.isDomainSwitchAllowed()) {
                            MepClient.setupDomain2(domain, DomainOptions.create());
                        }
                        ProgressHudManager.dismiss2();
                        runLinkHandler(linkHandler);
                    }

                    @Override
                    public void onError(int i, String s) {
                        ProgressHudManager.dismiss2();
                        showPageNotFoundDialog();
                    }
                });
            }
        }
        else {
            if (AppConfig.isSupportedUri(uri)) {
                runLinkHandler(linkHandler);
            }
            else {
                showPageNotFoundDialog();
            }
        }
    }

    /**
     * A linked client clears any login task. An unlinked client clears the root task, unless
     * domain mode allows domain switching. For example, unlinked in domain mode with switching
     * allowed clears nothing.
     */
    private void prepareLinkState() {
        if (MepClient.isLinked()) {
            if (AppNavigator.hasLoginTask(this)) {
                AppNavigator.clearLoginTask(this);
            }
        } else {
            if (AppConfig.isDomainMode()) {
                if (!AppConfig.isDomainSwitchAllowed()) {
                    if (AppNavigator.hasRootTask(this)) {
                        AppNavigator.clearRootTask(this);
                    }
                }
            } else {
                if (AppNavigator.hasRootTask(this)) {
                    AppNavigator.clearRootTask(this);
                }
            }
        }
    }

    private void openOnBoarding(Uri uri) {
        startActivity(OnBoardingActivity.createUriIntent(this, uri));
    }

    private void openBinderFromLink(Uri url) {
        LoginNavigator.startLoginWithUri(this, url);
    }

    /**
     * An optional "/universal" prefix is removed, then the path must match exactly. For example,
     * "/universal/meet" becomes "/meet" and gives SessionJoinLinkHandler, while "/meet/" matches
     * nothing and returns null. "/groupjoin" with action=timeline, in any case, gives
     * BasicLinkHandler instead of the group-join handler.
     */
    private BaseLinkHandler createLinkHandler(@NonNull Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            return null;
        }

        if (path.startsWith("/universal")) {
            path = path.substring("/universal".length());
        }

        if ("/meet".equals(path)) {
            return new SessionJoinLinkHandler(uri, new ActivityLinkCallback());
        } else if ("/groupjoin".equals(path)) {
            String action = uri.getQueryParameter("action");
            if ("timeline".equalsIgnoreCase(action)) {
                return new BasicLinkHandler(uri, new ActivityLinkCallback());
            } else {
                boolean clearTask = GroupJoinLinkHandler.isQrInviteAction(uri);
                return new GroupJoinLinkHandler(uri, new GroupJoinCallback(clearTask));
            }
        } else if ("/orgjoin".equals(path)) {
            return new RegisterLinkHandler(uri, new BinderLinkCallback());
        } else if ("/applink/group".equals(path)) {
            return new SignupLinkHandler(uri, new GroupLinkCallback());

        } else if ("/applink/user".equals(path)) {
            return new PasswordResetLinkHandler(uri, new ActivityLinkCallback());
        } else if ("/applink/binder".equals(path)) {
            return new SchemeLinkHandler(uri, new BinderLinkCallback());
        } else if ("/applink/home".equals(path)) {
            return new HomeLinkHandler(uri, new HomeLinkCallback());
        }

        return null;
    }

    private void showInvalidLinkDialog() {
        // Each of these dialogs finishes the activity from its dismiss action, so a failed link
        // never leaves this screen open.
        MXAlertDialog.show(this, getString(R.string.Invalid_Link), getString(R.string.We_could_not_recognize_this_link), R.string.Dismiss, () -> finish());
    }

    private void showPageNotFoundDialog() {
        MXAlertDialog.show(this, getString(R.string.This_page_doesnt_exist), getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again), R.string.OK, () -> finish());
    }

    private void showNetworkUnavailableDialog() {
        UiUtils.showNoConnectionAlert(this, () -> finish());
    }

    private void showSessionExpiredDialog() {
        UiUtils.showSomethingWentWrongAlert(this, () -> finish());
    }

    private boolean isActivityAlive() {
        // Used by the callbacks to ignore reports that arrive after finish() or destruction.
        return !isDestroyed() && !isFinishing();
    }

    private boolean handleMoxoScheme2(Uri uri) {
        Log.d(TAG, "handleMoxoScheme(), encodedUri={}", uri);
        // The whole uri string is decoded once and parsed again, so a query encoded inside it,
        // such as %3Faction%3Dlogin, becomes readable by getQueryParameter. Only action=login is
        // acted on; other actions just return true.
        Uri decodeUri = Uri.parse(Uri.decode(uri.toString()));
        boolean finish = true;

        String action = decodeUri.getQueryParameter("action");
        if ("login".equalsIgnoreCase(action)) {
            if (AppConfig.isDomainMode()) {
                // openBinderFromLink receives the decoded uri, while the openOnBoarding calls
                // below pass the original encoded one.
                if (MepClient.isLinked()) {
                    openBinderFromLink(decodeUri);
                }
                else {
                    // Domain mode without a link: AddAccountActivity on top gets the login.
                    // Otherwise onboarding is used if it is on top or anywhere in the stack. If it
                    // is neither, onboarding is opened with the link as well.
                    Activity activity = AppManager.getInstance().currentActivity();
                    if (activity instanceof AddAccountActivity) {
                        openBinderFromLink(decodeUri);
                    }
                    else if (activity instanceof OnBoardingActivity) {
                        openOnBoarding(uri);
                    }
                    else {
                        if (AppManager.getInstance().findActivity(OnBoardingActivity.class) != null) {
                            openOnBoarding(uri);
                        } else {
                            openOnBoarding(uri);
                        }
                    }
                }
            } else {
                // Outside domain mode, a linked client is unlinked first; onboarding opens and the
                // activity finishes in both the success and the error callback. Returning false
                // stops handleIntent from finishing before that.
                if (MepClient.isLinked()) {
                    MepClient.unlink(new ApiCallback<Void>() {

                        @Override
                        public void onCompleted(Void aVoid) {
                            openOnBoarding(uri);
                            finish();
                        }

                        @Override
                        public void onError(int i, String s) {
                            openOnBoarding(uri);
                            finish();
                        }
                    });
                    finish = false;
                } else {
                    openOnBoarding(uri);
                }
            }
        }

        return finish;
    }

    /**
     * Linked: after a 100 ms delay the share goes to ShareIntentHandler, and the activity finishes
     * only if it returns false; otherwise the result arrives in onActivityResult. Unlinked: either
     * a session-timeout check or the login page is chosen, and the activity finishes right away.
     */
    private void handleSendAction2(Intent intent) {
        Log.d(TAG, "handleSendAction()");
        if (MepClient.isLinked()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ShareIntentHandler.handleShareIntent(MoxoSchemeActivity.this, MOXO_WHITE_LABEL_REQUEST_CODE, intent)) {
                        finish();
                    }
                }
            }, 100);
        } else {
            if (AppConfig.isDomainMode()) {
                Log.d(TAG, "handleSendAction: not linked in M0 case");
                // Only domain mode with a timed-out session for the base domain tries to carry on.
                // The stored user id is attached to this activity's intent before the timeout
                // check; a missing account or an empty user id falls back to the login page.
                if (AccountManager.isSessionTimedOut(ChatClientDelegateImpl.getInstance().getBaseDomain())) {
                    boolean canShare = true;
                    Intent toStartIntent = getIntent();
                    if (toStartIntent != null) {
                        AccountEntity accountEntity = AccountManager.getInstance().getAccountByDomain(ChatClientDelegateImpl.getInstance().getBaseDomain());
                        if (accountEntity != null && !TextUtils.isEmpty(accountEntity.getUserId())) {
                            Log.d(TAG, "handleSendAction: valid account");
                            toStartIntent.putExtra("user_id", accountEntity.getUserId());
                        } else {
                            canShare = false;
                        }
                    }
                    Log.d(TAG, "handleSendAction: success={}", canShare);
                    if (canShare) {
                        SessionUtils.sendSessionTimeoutCheck(toStartIntent);
                    }
                    else {
                        showLoginPage();
                    }
                }
                else {
                    showLoginPage();
                }
            } else {
                showLoginPage();
            }

            finish();
        }
    }

    private void showLoginPage() {
        Log.d(TAG, "showLoginPage: ");

        // Onboarding receives this activity's current intent, including any stream uris rewritten
        // on API 30 and later.
        Intent intent = OnBoardingActivity.createSavedIntent(this, getIntent());
        startActivity(intent);
    }

    /**
     * Each static helper looks up the top activity from ActivityTracker and does nothing when
     * there is none. It starts screens from that activity rather than from this one, so it still
     * works after this activity has finished.
     */
    public static void startOnBoardingWithAppLink(@NonNull String domain, @Nullable String chatId, @Nullable String userToken, @Nullable String appLink) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        Intent intent = OnBoardingActivity.createSimpleLoginIntent(activity, domain, chatId, userToken, false);
        if (!TextUtils.isEmpty(appLink)) {
            // The app link is attached as a bundle only when it is not empty.
            intent.putExtra("app_link", AppConfig.bundleFromString(appLink));
        }
        activity.startActivity(intent);
    }

    public static void startOnBoardingWithLink(@NonNull String domain, @NonNull Uri uri, @Nullable String chatId, @Nullable String userToken) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        Intent intent = OnBoardingActivity.createSimpleLoginIntent(activity, domain, chatId, userToken, false);
        if (uri != null) {
            intent.putExtra("app_link", AppConfig.bundleFromUri(uri));
        }
        activity.startActivity(intent);
    }

    static void startOnBoardingWithNullUri(@NonNull String domain, @NonNull String chatId, @NonNull GroupMember createdBy, String passcode) {
        // Passing null means the signup intent gets no app-link bundle, because of the null check
        // in startOnBoardingWithUri.
        startOnBoardingWithUri(domain, chatId, createdBy, passcode, null);
    }

    static void startOnBoardingFromLink(@NonNull Uri uri) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        // The link's host serves as the domain, with no chat id or token.
        Intent intent = OnBoardingActivity.createSimpleLoginIntent(activity, uri.getHost(), null, null, false);
        intent.putExtra("app_link", AppConfig.bundleFromUri(uri));
        activity.startActivity(intent);
    }

    static void startOnBoardingWithUri(@NonNull String domain, @NonNull String chatId, @NonNull GroupMember createdBy, String passcode, @NonNull Uri uri) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        activity.startActivity(OnBoardingActivity.createSignupIntentWithBundle(activity, domain, chatId, createdBy, passcode, uri != null ? AppConfig.bundleFromUri(uri) : null));
    }

    static void openTransactionDetail(@NonNull String domain, @NonNull String transactionId) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        activity.startActivity(TransactionDetailActivity.createIntent(activity, domain, transactionId));
    }

    static void openBinderList() {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        BinderNavigator.navigateToFragment(activity, InvalidResetPasswordLinkFragment.class, null);
    }

    static void openContactList() {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        BinderNavigator.navigateToFragment(activity, InvalidLinkFragment.class, null);
    }

    static void openUriInBinder(@NonNull Uri uri, boolean clearTask) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        Bundle bundle = uri != null ? AppConfig.bundleFromUri(uri) : null;
        // The uri's host is used as the domain, and no chat id or passcode is passed.
        LoginNavigator.startLoginWithContact(activity, uri.getHost(), null, null, bundle, clearTask);
    }

    public static void openBinder(@NonNull String domain, @Nullable String chatId, @Nullable String passcode, @Nullable String appLink, boolean clearTask) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;

        // A null or empty appLink gives a null bundle, so no app link is forwarded.
        Bundle bundle = !TextUtils.isEmpty(appLink) ? AppConfig.bundleFromString(appLink) : null;
        LoginNavigator.startLoginWithContact(activity, domain, chatId, passcode, bundle, clearTask);
    }

    public static void openBinderWithUri(@NonNull String domain, @Nullable String chatId, @Nullable String passcode, boolean clearTask, @Nullable Uri uri) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        Bundle bundle = uri != null ? AppConfig.bundleFromUri(uri) : null;
        LoginNavigator.startLoginWithContact(activity, domain, chatId, passcode, bundle, clearTask);
    }

    static void openSetNewPassword(@NonNull String domain, @NonNull String chatId) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        SetNewPasswordActivity.launch(activity, domain, chatId);
    }

    static void openMeetJoin(@NonNull Uri uri, String passcode) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        // HandleJoinMeetActivity receives only the meet uri.
        HandleJoinMeetActivity.start(activity, uri);
    }

    public static void showAlreadyLoggedInDialog(@Nullable DialogInterface.OnClickListener listener) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (activity == null) return;
        // The same listener is set for both buttons, so the caller tells Log Out and Cancel apart
        // by the which argument.
        UiUtils.showAlertDialog(activity, R.string.You_Are_Already_Logged_In, R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account,
                R.string.Log_Out, listener, R.string.Cancel, listener, false);
    }

    public static Intent createIntent(Context context, Uri uri, boolean clearTask) {
        Intent intent = new Intent(context, MoxoSchemeActivity.class);
        // With clearTask, CLEAR_TOP and CLEAR_TASK are both added so the activity opens above a
        // cleared task.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // A non-activity context needs a new task to start an activity.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setData(uri);
        return intent;
    }

}
