/*
 * Settings screen with one switch that mirrors and changes a flag held by the
 * ProfileInteractorImpl singleton. The switch is first set from
 * getBinderInfo().isEmailUpdatesEnabled(), and each toggle sends the new checked state through
 * setPublic. With no network connection, or when the request fails, the switch is reset from the
 * stored flag. Leaving through the close button resets the interactor before the activity
 * finishes.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class EmailUpdatesFragment extends PresenterFragment {
    private Toolbar toolbar;
    private SwitchMaterial emailSwitch;

    private void setupToolbar() {
        if (V1() != null) {
            ((AppCompatActivity)V1()).setSupportActionBar(this.toolbar);
            ((AppCompatActivity)V1()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity)V1()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    /**
     * Reads the flag again on each call, so after a failed toggle the switch returns to the last
     * stored value rather than the user's choice.
     */
    private void updateSwitch() {
        if (this.emailSwitch != null) {
            this.emailSwitch.setChecked(ProfileInteractorImpl.getInstance().getBinderInfo().isEmailUpdatesEnabled());
        }
    }

    private void onSwitchChanged() {
        if (this.emailSwitch != null) {
            final Activity activity = V1();
            // An offline toggle is rolled back at once and no request is sent.
            if (!UiUtils.isNetworkConnected(activity)) {
                this.updateSwitch();
                UiUtils.showNetworkErrorAlert(activity, null);
            } else {
                // Success needs no work because the switch already shows the new state; only
                // onError restores it.
                ProfileInteractorImpl.getInstance().setPublic(this.emailSwitch.isChecked(), new Callback<Void>() {
                    @Override
                    public void onCompleted(Void data) {
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        updateSwitch();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The interactor is reset before the activity finishes whenever the user leaves
            // through the home button.
            ProfileInteractorImpl.getInstance().reset();
            V1().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.toolbar = view.findViewById(R.id.toolbar);

        this.setupToolbar();

        this.emailSwitch = view.findViewById(R.id.email_switch);
        // The initial state is set before the listener is attached, so loading it does not send a
        // request.
        this.updateSwitch();
        this.emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onSwitchChanged();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_email_updates, container, false);
    }

}
