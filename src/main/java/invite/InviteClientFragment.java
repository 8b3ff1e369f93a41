/*
 * Builds the invite screen, which shows a shareable invite link with a tappable refresh label
 * below it, a grid of share targets, a row that opens a send-invitation form and, when enabled and
 * not internal, a QR code card. onCreate reads the internal flag and creates the presenter.
 * onViewCreated binds the views and then attaches to the presenter, which starts loading and calls
 * back through showLoading, showInviteLink, onInviteLinkRefreshed and showInviteLinkError. The
 * isLoading flag, set through setLoading, makes share taps do nothing while it is on. From
 * onCreate to onDestroy, a local broadcast with action action_close_activity finishes the host
 * activity.
 */
package invite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.util.DateUtil;
import app.util.SnackbarUtil;

import app.core.QuickConnectFragment;

import app.board.SessionManager;

import core.AppContext;

/**
 * Serves as the click listener for the copy button, the QR card and the send-invitation row, and
 * as the InviteLinkView that the presenter drives.
 */
public class InviteClientFragment
        extends PresenterFragment<InviteLinkPresenter>
        implements View.OnClickListener, InviteLinkView {

    private static final String TAG = InviteClientFragment.class.getSimpleName();

    private View rootLayout;
    private View linkCard;
    private View qrCodeCard;
    private View sendInvitationLayout;
    private Button copyButton;
    private TextView linkText;
    private TextView linkSubtitle;
    private TextView refreshText;
    private RecyclerView shareList;
    private ProgressBar progressBar;
    private TextView sendInvitationSubtitle;

    /**
     * Read once in onCreate from arg_invite_is_internal, and false when there are no arguments. It
     * selects the team wording, shows the subtitle and refresh label, hides the QR card and
     * switches the presenter to group tokens.
     */
    private boolean isInternal;
    /**
     * Set by showLoading and cleared by showInviteLink through setLoading. Share grid taps are
     * ignored while it is true.
     */
    private boolean isLoading;

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager, so it
     * only receives broadcasts sent inside this process.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activity".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                getHostActivity().finish();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_client_index, container, false);
    }

    /**
     * Render the specified View to Bitmap
     */
    private Bitmap renderViewToBitmap(View view) {
        // Measuring with UNSPECIFIED in both directions lets the view take its natural text size.
        // The layout call then gives it the width and height that the drawing cache bitmap is
        // built at, which a view never attached to a window would otherwise lack.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * build invite message
     */
    private String buildInviteMessage() {
        // Picks one of four templates: team wording or client wording, each with or without a
        // portal URL. The org name is used only when the URL is empty. The link is read back from
        // linkText, so the message carries whatever showInviteLink last put there.
        String portalName = presenter.getOrgName();
        String portalUrl = presenter.getPortalUrl();
        String inviteMessage = null;
        if(isInternal){
            if (TextUtils.isEmpty(portalUrl)) {
                inviteMessage = getString(R.string.Click_below_to_join_the_rest_of_your_team_on_the_x_Portal_y, portalName, linkText.getText());
            } else {
                inviteMessage = getString(R.string.Click_below_to_join_the_rest_of_your_team_on_x_y, portalUrl, linkText.getText());
            }
        }else{
            if (TextUtils.isEmpty(portalUrl)) {
                inviteMessage = getString(R.string.Click_the_link_below_to_join_me_on_the_x_Portal_for_dedicated_support_and_service_y, portalName, linkText.getText());
            } else {
                inviteMessage = getString(R.string.Click_the_link_below_to_join_me_on_x_for_dedicated_support_and_service_y, portalUrl, linkText.getText());
            }
        }

        return inviteMessage;
     }

    /**
     * build invite subject
     */
    private String buildInviteSubject() {
        // Uses the same four-way choice as buildInviteMessage. Internal subjects name the org and
        // add the URL when present. Client subjects name the inviter plus either the org name or,
        // when present, the URL.
        String portalName = presenter.getOrgName();
        String portalUrl = presenter.getPortalUrl();
        String inviteSubject = null;
        if(isInternal){
            if (TextUtils.isEmpty(portalUrl)) {
                inviteSubject = getString(R.string.Join_the_rest_of_your_team_on_the_x_Portal, portalName);
            } else {
                inviteSubject = getString(R.string.Join_the_rest_of_your_team_at_x_on_y, portalName, portalUrl);
            }
        }else{
            if (TextUtils.isEmpty(portalUrl)) {
                inviteSubject = getString(R.string.x_has_invited_you_to_join_them_on_the_y_Portal, presenter.getInviterName(), portalName);
            } else {
                inviteSubject = getString(R.string.x_has_invited_you_to_join_them_on_y, presenter.getInviterName(), portalUrl);
            }
        }
        return inviteSubject;
    }

    /**
     * Entry of a shared app
     */
    static class ShareApp {
        private String name;
        private int iconRes;
        /**
         * The tag, not the localized label, decides which share action ShareAdapter runs on tap.
         */
        private String tag;

        public ShareApp(String name, int iconRes, String tag) {
            this.name = name;
            this.iconRes = iconRes;
            this.tag = tag;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return name;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Display the sharing application list
     */
    private void setupShareApps() {
        // The email and SMS entries are added only when some app handles that URI scheme, and the
        // two messaging entries only when their package is installed. The more-options entry is
        // always appended last, so the grid holds one to five items laid out three per row.
        List<ShareApp> shareApps = new ArrayList<>();
        if (UiUtils.canSendTo(getContext(), "mailto:")) {
            shareApps.add(new ShareApp(AppContext.getString(R.string.Email), R.drawable.ic_share_mail, "email"));
        }

        if (UiUtils.canSendTo(getContext(), "smsto:")) {
            shareApps.add(new ShareApp(AppContext.getString(R.string.SMS), R.drawable.ic_share_sms, "sms"));
        }

        if (UiUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
            shareApps.add(new ShareApp(AppContext.getString(R.string.social_whatsapp), R.drawable.ic_share_whatsapp, "whatsapp"));
        }

        if (UiUtils.isPackageInstalled(getContext(), "com.tencent.mm")) {
            shareApps.add(new ShareApp(AppContext.getString(R.string.social_wechat), R.drawable.ic_share_wechat, "wechat"));
        }

        shareApps.add(new ShareApp(AppContext.getString(R.string.More_Options), R.drawable.ic_share_more, "more_options"));
        shareList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        ShareAdapter shareAdapter = new ShareAdapter();
        shareAdapter.setItems(shareApps);
        shareList.setAdapter(shareAdapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_close_activity");
        // Paired with the unregister in onDestroy, so the receiver stays active for the whole
        // fragment lifetime.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.closeReceiver, filter);
        if (getArguments() != null) {
            isInternal = getArguments().getBoolean("arg_invite_is_internal", false);
        }
        // The presenter must exist and know isInternal before onViewCreated, because
        // updateLinkText and the visibility checks there already call it.
        presenter = new InviteLinkPresenterImpl();
        presenter.setData(isInternal);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.closeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the back button, and returning true stops any further
        // handling of the item.
        if (item.getItemId() == android.R.id.home) {
            Activity activity = getHostActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(isInternal ? R.string.Menu_Invite_Internal_User : R.string.Menu_Invite_Client);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when an action bar was installed, which is what
                // routes the home item to onOptionsItemSelected.
                setHasOptionsMenu(true);
            }
        }
        rootLayout = view.findViewById(R.id.root_layout);
        linkCard = view.findViewById(R.id.card_share_link_layout);
        // Visibility is set again below after shareList is found, and both settings follow
        // isInviteLinkEnabled.
        linkCard.setVisibility(this.presenter.isInviteLinkEnabled() ? View.VISIBLE : View.GONE);
        copyButton = view.findViewById(R.id.tv_invite_link_copy);
        copyButton.setOnClickListener(this);
        linkText = view.findViewById(R.id.tv_invite_link);
        linkSubtitle = view.findViewById(R.id.tv_share_invite_link_subtitle);
        linkSubtitle.setVisibility(isInternal ? View.VISIBLE : View.GONE);

        progressBar = view.findViewById(R.id.pb_refresh);
        refreshText = view.findViewById(R.id.tv_refresh);
        refreshText.setVisibility(isInternal? View.VISIBLE : View.GONE);

        // refreshText must already be bound here, since showLinkText writes into it. The label is
        // drawn enabled, so it is clickable and in the primary color before any link has loaded.
        updateLinkText(true);

        shareList = view.findViewById(R.id.rc_share_invite_link);
        if (this.presenter.isInviteLinkEnabled()) {
            linkCard.setVisibility(View.VISIBLE);
            // The share grid is built only when link invites are enabled. Otherwise shareList
            // never gets an adapter.
            setupShareApps();
        } else {
            linkCard.setVisibility(View.GONE);
        }
        sendInvitationLayout = view.findViewById(R.id.send_invitation_layout);
        sendInvitationLayout.setOnClickListener(this);
        sendInvitationSubtitle = view.findViewById(R.id.tv_send_invitation_subtitle);
        sendInvitationSubtitle.setText(AppContext.getString(R.string.Enter_user_details_and_send_invitation_from_app));

        qrCodeCard = view.findViewById(R.id.card_share_qr_code);
        // Both the group's QR flag and a non-internal invite are required to show this card.
        qrCodeCard.setVisibility(this.presenter.isQrCodeEnabled() && !isInternal ? View.VISIBLE : View.GONE);
        qrCodeCard.setOnClickListener(this);

        // Attaching comes last because attachView immediately calls loadInviteLink, which can call
        // showLoading or showInviteLink back on this fragment, so every view must already be
        // bound.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Toggle the loading state of the invite link
     */
    private void setLoading(boolean loading) {
        // While loading, the link and copy button are hidden, the progress bar is shown and the
        // refresh label is redrawn disabled, grey and ignoring taps. Clearing the flag reverses
        // all of these. The null checks skip views that are not yet bound.
        isLoading = loading;
        updateLinkText(!loading);
        if (linkText != null) {
            linkText.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        if (copyButton != null) {
            copyButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show refresh confirm
     */
    private void showRefreshConfirm() {
        // Only the positive button acts: it calls refreshInviteLink, which shows loading and
        // requests a new token. The negative button has a null listener and just dismisses the
        // dialog.
        new ColoredAlertDialogBuilder(getContext())
                .setTitle(AppContext.getString(R.string.Refresh_Invite_Link))
                .setMessage(AppContext.getString(R.string.The_previous_link_will_expire_People_with_the_expired_link_will_be_unable_to_use_it_to_join_the_platform))
                .setPositiveButton(AppContext.getString(R.string.Refresh), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            presenter.refreshInviteLink();
                        }
                    }
                })
                .setNegativeButton(AppContext.getString(R.string.Cancel), null)
                .show();
    }

    private void updateLinkText(boolean enabled) {
        String subtitle;
        // Without a group invitation token the subtitle is the generic text. With one, the
        // subtitle embeds the time that token was last updated, read from the session group.
        if (!presenter.hasInviteLink()) {
            subtitle = AppContext.getString(R.string.The_invite_link_wont_expire_until_you_refresh_for_a_new_one);
        } else {
            subtitle = String.format(AppContext.getString(R.string.The_invitation_link_will_not_expire_unless_you_request_a_new_one_Last_refreshed_on_x),
                    DateUtil.formatDateTimeSmart(SessionManager.getInstance().getSessionInfo().getGroup().getInvitationTokenLastUpdatedTime(), false, true));
        }
        // The subtitle becomes the leading plain text and the refresh label the trailing clickable
        // part. The enabled flag controls both the label's color and whether taps on it do
        // anything.
        showLinkText(AppContext.getString(R.string.Refresh_Link), subtitle, enabled);
    }

    @Override
    public void onInviteLinkRefreshed(boolean showToast) {
        // Redraws the subtitle so the last-refreshed time is current. The snackbar appears only
        // when the presenter passes true, which it does after a refresh the user started.
        updateLinkText(true);
        if (showToast) {
            SnackbarUtil.showSnackbar(rootLayout, AppContext.getString(R.string.Link_refreshed), 0);
        }
    }

    @Override
    public void showInviteLink(String inviteLink) {
        // Ending the loading state first shows the link and copy button and re-enables the refresh
        // label and share taps. The new link text is filled in after that.
        setLoading(false);
        if (linkText != null) {
            linkText.setText(inviteLink);
        }
    }

    /**
     * Show the hint text followed by a clickable refresh label
     */
    public void showLinkText(String refreshLinkText, String linkText, boolean needClick) {
        // The parameter linkText shadows the field and holds the subtitle. The built text is the
        // subtitle followed directly by the label; for example, a 40-character subtitle plus a
        // 12-character label gives 52 characters, with the label at positions 40 to 52.
        StringBuffer stringBuffer = new StringBuffer(linkText);
        stringBuffer.append(refreshLinkText);
        SpannableString spannableString = new SpannableString(stringBuffer);
        // A TextView that is never added to the layout renders the label in the chosen color, so
        // the label can be drawn as an image over its own characters.
        TextView tv = new TextView(getContext());
        tv.setText(refreshLinkText);
        tv.setTextColor(needClick ? MaterialColors.getColor(tv, R.attr.colorPrimary): AppContext.getColor(R.color.refresh_link_disabled_color));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // The clickable range covers the label. Taps open the refresh confirmation only when
        // needClick is true, so a disabled label still consumes taps without acting.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@androidx.annotation.NonNull View textView) {
                if (needClick) {
                    showRefreshConfirm();
                }
            }
        }, stringBuffer.indexOf(refreshLinkText), stringBuffer.indexOf(refreshLinkText) + refreshLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Drawable imgDrawable;
        Bitmap bitmap = renderViewToBitmap(tv);
        imgDrawable = new BitmapDrawable(bitmap);
        // The bounds come from the width and height set by the layout call inside
        // renderViewToBitmap.
        imgDrawable.setBounds(0, 0, tv.getWidth(), tv.getHeight());
        ImageSpan span = new ImageSpan(imgDrawable);
        // The image span covers the last refreshLinkText.length() characters, which are exactly
        // the appended label. The label therefore shows as the colored bitmap while the clickable
        // span on the same characters still receives taps.
        spannableString.setSpan(span, stringBuffer.length() - refreshLinkText.length(), stringBuffer.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        refreshText.setText(spannableString);
        // The transparent highlight hides the press highlight on the clickable span, and
        // LinkMovementMethod is required for ClickableSpan to receive taps at all.
        refreshText.setHighlightColor(Color.TRANSPARENT);
        refreshText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id among the three views this fragment registered itself on.
        if (v.getId() == R.id.tv_invite_link_copy) {
            copyInviteLink();
        } else if (v.getId() == R.id.card_share_qr_code) {
            openQrCode();
        }else if(v.getId() == R.id.send_invitation_layout){
            sendInvitation();
        }
    }

    /**
     * Copy invite link
     */
    private void copyInviteLink() {
        // Returns without copying when there is no host activity. Otherwise it copies whatever
        // linkText currently shows.
        Context context = getHostActivity();
        if (context == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("MEP", linkText.getText());
        cm.setPrimaryClip(mClipData);
        // The confirmation snackbar appears only if the clipboard reports a clip after the write.
        if (cm.hasPrimaryClip()) {
            SnackbarUtil.showSnackbar(rootLayout, AppContext.getString(R.string.Link_copied), 0);
        }
    }

    /**
     * Open quick connect page
     */
    private void openQrCode() {
        // Opens the quick connect fragment with no arguments.
        BinderNavigator.navigateToFragment(getHostActivity(), QuickConnectFragment.class, null);
    }

    /**
     * Share invite link by email
     */
    private void shareByEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        String subject = buildInviteSubject();
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String message = buildInviteMessage();
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        // Starts only if some activity resolves the intent, so a device without an email app does
        // nothing instead of throwing ActivityNotFoundException.
        if (emailIntent.resolveActivity(getHostActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * Share invite link by sms
     */
    private void shareBySms() {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:"));
        String message = buildInviteMessage();
        // sms_body is the extra SMS apps read for the prefilled text. No subject is sent on this
        // path.
        smsIntent.putExtra("sms_body", message);
        if (smsIntent.resolveActivity(getHostActivity().getPackageManager()) != null) {
            startActivity(smsIntent);
        }
    }

    /**
     * Open the send invitation page
     */
    private void sendInvitation() {
        // Does nothing when there are no arguments, even for internal invites that do not read
        // them.
        if (getArguments() == null) return;
        Intent intent;
        if(isInternal){
            intent = SendInvitationActivity.newInternalInviteFromSendIntent(getContext());
            startActivity(intent);
        }else{
            // A missing key reads as false.
            boolean fromTimeline= getArguments().getBoolean("arg_invite_client_from_timeline");
            intent = SendInvitationActivity.newRelationInviteIntent(getContext(), fromTimeline);
            startActivity(intent);
        }
    }

    /**
     * Share invite link through the given app, or any app when the package name is empty.
     */
    private void shareToApp(String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String subject = buildInviteSubject();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("text/plain");
        String message = buildInviteMessage();
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // An empty package leaves the intent open to every text/plain handler, which is how
        // shareByMore reaches any app.
        if (!TextUtils.isEmpty(packageName)) {
            shareIntent.setPackage(packageName);
            // For this package the intent is also pinned to one explicit activity inside it, not
            // just to the package.
            if (packageName.equals("com.tencent.mm")) {
                shareIntent.setComponent(new ComponentName(packageName, "com.tencent.mm.ui.tools.ShareImgUI"));
            }
        }
        if (shareIntent.resolveActivity(getHostActivity().getPackageManager()) != null) {
            // The intent is still wrapped in a chooser titled Share even when a package is set.
            // FLAG_ACTIVITY_NEW_TASK is added to the chooser intent.
            Intent resultIntent = Intent.createChooser(shareIntent, getString(R.string.Share));
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(resultIntent);
        }
    }

    /**
     * Share invite link by wechat.
     */
    private void shareToWeChat() {
        shareToApp("com.tencent.mm");
    }

    /**
     * Share invite link by WhatsApp.
     */
    private void shareToWhatsApp() {
        shareToApp("com.whatsapp");
    }

    /**
     * Share invite link to other App.
     */
    private void shareByMore() {
        shareToApp("");
    }

    @Override
    public void showLoading() {
        setLoading(true);
    }

    @Override
    public void showInviteLinkError(int errorCode, boolean isRefresh) {
        // Only error code 3000 sets the flag that picks the dialog variant in
        // showNetworkErrorDialog.
        boolean isNoNet = errorCode == 3000;
        UiUtils.showNetworkErrorDialog(getHostActivity(), isNoNet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first listener retries the kind of request that failed: a refresh when
                // isRefresh is true, and a fresh load otherwise.
                if(isRefresh){
                    if (presenter != null) {
                        presenter.refreshInviteLink();
                    }
                }else{
                    if (presenter != null) {
                        presenter.loadInviteLink();
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The second listener changes nothing for client invites. For internal invites the
                // screen stays in the loading state, so the link and copy button remain hidden.
                // After a failed refresh the refresh label is redrawn enabled, because
                // setLoading(true) had just drawn it disabled, so the user can try again.
                if (isInternal) {
                    setLoading(true);
                    if(isRefresh){
                        updateLinkText(true);
                    }
                }
            }
        });
    }

    /**
     * Binds ShareApp entries into the grid. setItems swaps the list without notifying, so it must
     * run before setAdapter, as it does in setupShareApps.
     */
    class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {

        private List<ShareApp> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull ShareViewHolder holder, int position) {
            final ShareApp app = items.get(position);
            holder.icon.setImageResource(app.getIconRes());
            String appName = app.getLabel();
            holder.label.setText(appName);
            // Tinting is chosen by comparing the label with the localized strings. The email, SMS
            // and more-options icons get the primary color, and the other app icons keep their own
            // colors.
            if(appName.equals(AppContext.getString(R.string.Email)) ||
                    appName.equals(AppContext.getString(R.string.SMS)) ||
                    appName.equals(AppContext.getString(R.string.More_Options))){
                holder.icon.setColorFilter(MaterialColors.getColor(holder.icon, R.attr.colorPrimary));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while isLoading is set, which holds from showLoading until
                    // the next showInviteLink.
                    if (isLoading) return;
                    if (app.getTag().equals("email")) {
                        shareByEmail();
                    } else if (app.getTag().equals("sms")) {
                        shareBySms();
                    } else if (app.getTag().equals("whatsapp")) {
                        shareToWhatsApp();
                    } else if (app.getTag().equals("wechat")) {
                        shareToWeChat();
                    } else if (app.getTag().equals("more_options")) {
                        shareByMore();
                    }
                }
            });
        }

        @NonNull
        @Override
        public ShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_invite_client_shared_app_item, parent, false);
            ShareViewHolder shareViewHolder = new ShareViewHolder(v);
            return shareViewHolder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Keeps the given list itself, without copying it and without sending a change
         * notification.
         */
        public void setItems(List<ShareApp> items) {
            this.items = items;
        }

        class ShareViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView label;

            public ShareViewHolder(@NonNull View itemView) {
                super(itemView);
                this.icon = itemView.findViewById(R.id.iv_shared_app_icon);
                this.label = itemView.findViewById(R.id.tv_shared_app_name);
            }
        }
    }

}
