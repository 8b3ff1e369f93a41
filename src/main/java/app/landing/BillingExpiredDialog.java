/*
 * Shows a non-cancelable dialog telling the user their portal can no longer be used. The text
 * depends on the signed-in user's role and on the type passed to newInstance. onCreate reads that
 * type from the arguments, and onViewCreated binds the widgets and fills them through
 * updateContent. The two buttons route through onClick to either an email compose screen or a
 * logout. Logout takes one of three paths depending on whether the SDK client is linked and the
 * network is up, and a DismissListener set beforehand is told only on the unlinked path.
 */
package app.landing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.binder.model.AccountEntity;
import app.board.SessionManager;
import app.callback.ProfileInteractorImpl;
import config.AppConfig;
import core.AppContext;
import app.util.AppManager;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;

public class BillingExpiredDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = BillingExpiredDialog.class.getSimpleName();

    private static final String ARG_TYPE = "arg_type";

    private AppCompatTextView titleView;

    private AppCompatTextView contentView;

    private MaterialButton primaryButton;

    private MaterialButton logoutButton;

    /**
     * The initial 3 matches neither the 1 nor the 2 check in updateContent, so until onCreate
     * overwrites it with the argument only the user's role picks the text.
     */
    private int type = 3;

    private DismissListener listener;

    /**
     * Branches are checked in order, so an org admin gets the admin-portal text with the primary
     * button hidden even when type is 1 or 2. A user who is neither basic nor admin, with a type
     * other than 1 or 2, falls through every branch: title, content and button text stay empty
     * while the button stays visible. The second and third branches set the same strings.
     */
    private void updateContent() {
        UserBase self = ProfileInteractorImpl.getInstance().getBinderInfo();
        String title = "";
        String content = "";
        String btnText = "";
        boolean btnVisible = true;
        if (self.isOrgAdmin()) {
            title = AppContext.getString(R.string.Your_portal_is_no_longer_active);
            content = AppContext.getString(R.string.Please_access_your_admin_portal_on_the_web_for_more_information);
            btnVisible = false;
        } else if (self.isBasicType() || 1 == type) {
            title = AppContext.getString(R.string.Portal_cannot_be_accessed);
            content = AppContext.getString(R.string.Please_contact_the_administrator_of_your_portal_to_continue);
            btnText = AppContext.getString(R.string.Contact_Administrator);
        } else if (self.isAdminType() || 2 == type) {
            title = AppContext.getString(R.string.Portal_cannot_be_accessed);
            content = AppContext.getString(R.string.Please_contact_the_administrator_of_your_portal_to_continue);
            btnText = AppContext.getString(R.string.Contact_Administrator);
        }
        // Each widget is null-checked so the method can run before onViewCreated has bound them,
        // in which case it only computes the strings.
        if (titleView != null) {
            titleView.setText(title);
        }
        if (contentView != null) {
            contentView.setText(content);
        }
        if (primaryButton != null) {
            primaryButton.setVisibility(btnVisible ? View.VISIBLE : View.GONE);
            primaryButton.setText(btnText);
        }
    }

    public static BillingExpiredDialog newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        BillingExpiredDialog fragment = new BillingExpiredDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Addresses the message to the email in the current session profile; the intent starts only
     * when some activity can handle mailto, otherwise the tap does nothing.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + SessionManager.getInstance().getSessionInfo().getProfile().getEmail()));
        if (emailIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * Linked and online: shows a progress HUD over the current activity and logs out the current
     * account. If another account replaces it, the dialog closes and the SDK window opens;
     * removing the last account only hides the HUD. Linked but offline: unlinks the client with no
     * callback and does not dismiss the dialog. Not linked: the listener is told first, then the
     * dialog dismisses.
     */
    private void logout() {
        if (MepClient.isLinked()) {
            if (AppConfig.isNetworkAvailable(getContext())) {
                ProgressHudManager.showProgress(AppManager.getInstance().currentActivity());
                AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountOperationListener() {
                    @Override
                    public void onAccountReplaced(final AccountEntity removedAccount, final AccountEntity current) {
                        dismiss();
                        MepClientInternal.showMEPWindow(AppManager.getInstance().currentActivity());
                        ProgressHudManager.dismissProgress();
                    }

                    @Override
                    public void onLastAccountRemoved(final AccountEntity removedAccount) {
                        ProgressHudManager.dismissProgress();
                    }

                    @Override
                    public void onOtherAccountRemoved(final AccountEntity removedAccount) {

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
            } else {
                MepClient.unlink(null);
            }
        } else {
            if (null != listener) {
                listener.onDismiss();
            }
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_billing_expired) {
            sendEmail();
        } else if (v.getId() == R.id.button_billing_expired_logout) {
            logout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MXBillingExpired);
        // Back presses and outside taps cannot close the dialog, so the only ways out in this code
        // are the logout paths that call dismiss.
        setCancelable(false);
        // getArguments must be non-null here, which holds when the dialog is made through
        // newInstance; the bare constructor leaves no arguments to read.
        type = getArguments().getInt(ARG_TYPE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears any progress HUD that logout showed over the current activity, so it does not
        // outlive the dialog.
        ProgressHudManager.dismissForContext(AppManager.getInstance().currentActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.tv_billing_expired_title);
        contentView = view.findViewById(R.id.tv_billing_expired_content);
        primaryButton = view.findViewById(R.id.button_billing_expired);
        primaryButton.setOnClickListener(this);
        logoutButton = view.findViewById(R.id.button_billing_expired_logout);
        logoutButton.setOnClickListener(this);

        updateContent();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.billing_expired_layout, container, false);
        return contentView;
    }

    public void setOnDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Uses TAG, the class's simple name, as the fragment tag, so the fragment manager can find the
     * dialog under that name.
     */
    public void showDialog(FragmentManager manager) {
        show(manager, TAG);
    }

    /**
     * Callback for the unlinked logout path, fired just before the dialog dismisses itself.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
