/*
 * Handles a quick link click by choosing a provider from the link's identity, then either
 * launching the link directly or generating a link and opening it in QuickLinkBrowser. App links
 * go to their provider with no callback, and normal links flagged for the native browser open
 * there at once. Every other case shows a progress HUD and waits for the provider's callback, then
 * starts the browser from the fragment for a result or from the stored context. Errors dismiss the
 * HUD and post an alert dialog to the main thread. Before generation, JWT links have their section
 * title replaced with a JSON parameter string.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import app.callback.ProfileInteractorImpl;
import core.AppContext;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Handle QuickLink click in binder.
 */
public class QuickLinkClickHandler implements MepClientInternal.QuickLinkListener {
    /**
     * Starts the browser when no fragment is given, and opens the native browser for normal links.
     */
    private final Context context;

    public QuickLinkClickHandler(Context context) {
        this.context = context;
    }

    /**
     * Stores a JSON string in the link's section title, which JwtLinkProvider then reads as the
     * token content. Only the first non-empty value among email, unique id and phone number is
     * added, so a user with no email but a unique id gets "unique_id" only. On JSONException the
     * partly filled object is still stored.
     */
    private void buildRequestParams(String binderId, QuickLinkData data) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(binderId)) {
                jsonObject.put("binder_id", binderId);
            }
            // getBinderInfo must not return null here, because the user is read straight away.
            CurrentUser currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
            if (!TextUtils.isEmpty(currentUser.getEmail())) {
                jsonObject.put("email", currentUser.getEmail());
            } else if (!TextUtils.isEmpty(currentUser.getUniqueId())) {
                jsonObject.put("unique_id", currentUser.getUniqueId());
            } else if (!TextUtils.isEmpty(currentUser.getPhoneNumber())) {
                jsonObject.put("phone_number", currentUser.getPhoneNumber());
            }

            jsonObject.put("org_id", currentUser.getOrgId());
            String lang = LocaleManager.getAcceptLanguage(MepClientInternal.getApplication());
            jsonObject.put("app_language", lang);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.setSectionTitle(jsonObject.toString());
    }

    @Override
    public void onQuickLinkClick(String binderId, BinderFolder folder, final QuickLinkData data, final Fragment fragment) {
        // The identity must be non-null, since providerFor switches on it.
        QuickLinkProvider linkProvider = QuickLinkProviderFactory.providerFor(data);
        if (linkProvider == null)
            return;

        // handle App type
        if ("app".equals(data.getIdentity())) {
            // App links launch themselves, so no callback, progress HUD or browser screen is
            // involved.
            linkProvider.generateLink(data, null);
            return;
        } else if ("normal".equals(data.getIdentity())) {
            // if open in mobile browser
            if (data.isOpenInNativeBrowser() && !TextUtils.isEmpty(data.getUrl())) {
                // A malformed URL is only printed and the method still returns, so nothing opens
                // and no HUD appears.
                try {
                    Log.d("QuickLinkCallback", "onQuickLinkClick: open in mobile browser.");
                    DimenUtil.openInBrowser(context, new URL(data.getUrl()));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        // A JWT result is a token rather than a URL, so it travels as the "jwt" extra and the
        // link's URL stays as it is.
        final boolean isJwt = "JWT".equals(data.getIdentity());

        if (isJwt) {
            // This must run before generateLink, because JwtLinkProvider reads the section title
            // as its token content.
            buildRequestParams(binderId, data);
        }

        // A final copy lets the anonymous callback capture binderId, which may be null or empty.
        final String chatId = binderId;
        // Both callback paths dismiss this HUD with dismiss2.
        ProgressHudManager.showProgress(AppContext.getCurrentActivity());
        linkProvider.generateLink(data, new ApiCallback<String>() {
            @Override
            public void onCompleted(final String result) {
                ProgressHudManager.dismiss2();

                // update url with the generated link.
                if (!isJwt && !TextUtils.isEmpty(result)) {
                    data.setUrl(result);
                }

                // Uses the fragment's context when a fragment was given, and the handler's own
                // context otherwise.
                Intent intent = QuickLinkBrowser.createIntent(
                        fragment != null ? fragment.getContext() : context, data);

                intent.putExtra("chatId", chatId);

                // If it is JWT type, pass token to its UI for further usage.
                if (isJwt)
                    intent.putExtra("jwt", result);

                //If it is bundle create situation, pass folder info.
                if (folder != null) {
                    // The folder is copied into a view object and wrapped with Parceler so that it
                    // can travel in the intent.
                    BinderFolderVO vo = new BinderFolderVO();
                    vo.copyFrom(folder);
                    intent.putExtra("folder", Parcels.wrap(vo));
                }
                // With a fragment, the browser starts for a result with request code 301 and
                // carries the web clip action, so the outcome returns to that fragment.
                if (fragment != null) {
                    intent.putExtra("action", "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                    fragment.startActivityForResult(intent, 301);
                } else {
                    if (!(context instanceof android.app.Activity)) {
                        // the application's context starts it in a task of its own
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                Log.e("QuickLinkCallback", "onQuickLinkClick: errorCode={}, errorMsg={}", errorCode, errorMsg);
                ProgressHudManager.dismiss2();
                // Posting an empty message to a main-looper Handler makes the dialog code run on
                // the main thread, whatever thread reports the error.
                Handler mHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        // The dialog attaches to whichever activity is current when the message is
                        // handled, not when the error arrived.
                        final ColoredAlertDialogBuilder messageDlg = new ColoredAlertDialogBuilder(AppContext.getCurrentActivity());

                        // 2: no network connection
                        if (sdkErrorCode == 2) {
                            messageDlg.setTitle(AppContext.getString(R.string.No_Internet_Connection))
                                    .setMessage(AppContext.getString(R.string.Please_try_again_once_you_have_a_network_connection))
                                    .setNegativeButton(AppContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            // Any other SDK code, unknown ones included, gets the generic retry
                            // message.
                            messageDlg.setTitle(AppContext.getString(R.string.Something_went_wrong))
                                    .setMessage(AppContext.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue))
                                    .setNegativeButton(AppContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }

                        messageDlg.show();
                    }
                };
                mHandler.sendEmptyMessage(0);
            }
        });
    }
}
