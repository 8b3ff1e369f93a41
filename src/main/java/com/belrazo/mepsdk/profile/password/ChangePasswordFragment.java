/*
 * Lets a signed-in user pick a new password and passes the old and new passwords to a Listener.
 * The caller must install the Listener with setListener before the view is created, because
 * onViewCreated asks it for the password rules straight away. Those rules arrive through
 * setPasswordRules and drive the MXPasswordView's validation. The change button checks the
 * password locally, and only a password that passes is submitted, along with the old password held
 * in the fragment arguments under "pwd".
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import api.ResponseData;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPasswordView;

import app.board.SessionManager;

import core.AppContext;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

    private MXPasswordView passwordView;
    private Button changeButton;
    /**
     * Set only through setListener; onViewCreated and onClick both call it without a null check.
     */
    private Listener actions;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.changePasswordButton) {
            // With no connection the tap is ignored: nothing is validated, marked or submitted.
            if (!UiUtils.isOnline(getContext())) {
                return;
            }
            DimenUtil.hideKeyboard(getHostActivity(), passwordView);
            // clear focus when user clicked change button.
            passwordView.clearPasswordFocus();
            if (!passwordView.validatePassword(passwordView.getPassword())) {
                // A failing password only marks the field as in error; the listener is not called.
                passwordView.updateErrorState(true);
                return;
            } else {
                // The old password is not typed on this screen; it comes from the "pwd" argument
                // supplied when the fragment was created.
                actions.onSubmit(getArguments().getString("pwd"), passwordView.getPassword());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            getHostActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            final Toolbar toolbar = view.findViewById(R.id.changePasswordToolbar);
            // Making the toolbar the support action bar, together with setHasOptionsMenu, is what
            // routes the Up arrow into onOptionsItemSelected as android.R.id.home.
            activity.setSupportActionBar(toolbar);

            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }
        }
        passwordView = (MXPasswordView) view.findViewById(R.id.password_view);
        passwordView.setHintText(AppContext.getString(R.string.Hint_New_Password));
        // the organization decides whether the password may be shown.
        passwordView.setPasswordVisibilityToggleEnabled(SessionManager.getInstance().getSessionInfo().getGroup().isPasswordShowButtonEnabled());
        passwordView.requestPasswordFocus();

        changeButton = (Button) view.findViewById(R.id.changePasswordButton);
        changeButton.setOnClickListener(this);

        TextView textDesc2 = (TextView) view.findViewById(R.id.changePasswordTextView2);

        // Rules are requested only after passwordView is bound, so a reply passed to
        // setPasswordRules has a field to update.
        actions.onRequestRules();
    }


    public void setPasswordRules(ResponseData res) {
        // Rules that arrive before the password view is bound are dropped.
        if (passwordView != null)
            passwordView.setPasswordRuleVos(res);
    }

    void setListener(Listener actions) {
        this.actions = actions;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_change_password, container, false);
    }


    /**
     * Callbacks to the owner: onRequestRules fires once per view creation, and onSubmit fires once
     * per tap whose password passes validation.
     */
    interface Listener {
        void onRequestRules();

        void onSubmit(String oldPassword, String newPassword);
    }
}
