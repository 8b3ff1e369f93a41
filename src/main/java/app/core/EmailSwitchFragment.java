/*
 * Screen with a single switch bound to the shared ProfileInteractorImpl instance. The switch is
 * loaded from isArchived(). When the network is connected, a user toggle writes the opposite of
 * the checked state through setMuted. When offline, a toggle is rolled back to the stored value
 * and a network error alert is shown. The toolbar's navigation button resets the shared instance
 * before calling finish on what V1() returns.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import app.callback.ProfileInteractorImpl;

public class EmailSwitchFragment extends PresenterFragment {

    private Toolbar toolbar;
    private SwitchMaterial emailSwitch;

    private void closePage(View view) {
        ProfileInteractorImpl.getInstance().reset();
        V1().finish();
    }

    private void updateSwitch() {
        if (emailSwitch != null) {
            emailSwitch.setChecked(ProfileInteractorImpl.getInstance().isArchived());
        }
    }

    private void onSwitchToggled() {
        if (emailSwitch != null) {
            if (!UiUtils.isNetworkConnected(V1())) {
                // Rolls the switch back to the stored value, so the screen does not show a change
                // that was never sent.
                updateSwitch();
                UiUtils.showNetworkErrorAlert(V1(), null);
                return;
            }
            // A checked switch means not muted; an unchecked switch means muted.
            ProfileInteractorImpl.getInstance().setMuted(!emailSwitch.isChecked());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            closePage(v);
        });

        emailSwitch = view.findViewById(R.id.email_switch);
        // This runs before the change listener is attached, so loading the initial value is not
        // treated as a user toggle.
        updateSwitch();
        emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchToggled();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_show_cover_page, container, false);
    }
}
