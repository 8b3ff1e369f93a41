/*
 * Shows a meeting's dial-in details and lets the user pick a dial-in region and start a phone
 * call. The fragment creates its presenter in onCreate and seeds it with the last saved call-in
 * choice. It attaches the presenter in onViewCreated once every view is found, and the presenter
 * then pushes the location, number, meet ID, participant number and password through the view
 * methods. Tapping the location opens RegionFragment under request code 11, and the picked region
 * is saved and shown here. Tapping the number asks for confirmation; the presenter then builds the
 * full dial string and hands it back to dialNumber.
 */
package app.ixvalor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;

import core.AppContext;
import util.StringUtils;
import util.TextChecks;

public class IxvaLorFragment extends BaseFragment implements IxvaLorView, View.OnClickListener {
    private static final String TAG = IxvaLorFragment.class.getSimpleName();
    private TextView locationView;
    private TextView numberView;
    private TextView meetIdView;
    private TextView participantNumberView;
    private TextView infoView;
    private LinearLayout passwordLayout;
    private TextView passwordView;

    /**
     * Created in onCreate and set to null in onDestroy; between onDestroyView and the next
     * onViewCreated it stays alive but has no view attached.
     */
    private IxvaLorPresenter presenter;

    /**
     * Uses passwordLayout and passwordView without a null check, so it may only run after
     * onViewCreated has looked them up, which is when the presenter gets attached.
     */
    @Override
    public void setPassword(String password) {
        // An empty or null password hides the whole password row instead of showing a blank value.
        passwordLayout.setVisibility(TextChecks.isEmpty(password) ? View.GONE : View.VISIBLE);
        passwordView.setText(TextChecks.isEmpty(password) ? "" : password);
    }

    /**
     * Opens the system dialer prefilled with the number through ACTION_DIAL, so the user still has
     * to press call; an empty or null number does nothing.
     */
    @Override
    public void dialNumber(String number) {
        if (!TextChecks.isEmpty(number)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                    .parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Each value is applied only when non-empty, so an empty label or number leaves the text
     * already on screen in place.
     */
    @Override
    public void setLocation(String location, String number) {
        if (locationView != null && !StringUtils.isEmpty(location)) {
            locationView.setText(location);
        }
        if (numberView != null && !StringUtils.isEmpty(number)) {
            numberView.setText(number);
        }
    }

    @Override
    public void setMeetId(String meetId) {
        // For example, 1234567 becomes 123 456 7, and a length divisible by three ends with a
        // trailing space.
        if (meetIdView != null && !TextChecks.isEmpty(meetId)) {
            // Group the meet ID in blocks of three for readability
            meetIdView.setText(meetId.replaceAll("(.{3})", "$1 "));
        }
    }

    @Override
    public void setParticipantNumber(String participantNumber) {
        if (participantNumberView != null && !StringUtils.isEmpty(participantNumber)) {
            participantNumberView.setText(participantNumber);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 matches the one onClick passes when opening RegionFragment; the picked
        // label and number are saved through LiveMeetManager before being shown.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            String location = (String) data.getExtras().get("extra_key_location");
            String number = (String) data.getExtras().get("extra_key_number");
            LiveMeetManager.saveLastCallIn(getContext(), location, number);
            setLocation(location, number);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_location) {
            Bundle bundle = new Bundle();
            // The currently shown location and number go to RegionFragment so its list can mark
            // the matching row.
            if (locationView != null) {
                bundle.putString("extra_key_location", locationView.getText().toString());
                bundle.putString("extra_key_number", numberView.getText().toString());
            }
            // The request code 11 must stay equal to the one checked in onActivityResult.
            DimenUtil.startFragmentForResult(getHostActivity(), this, 11, BinderNavigator.getActivityClass(8), RegionFragment.class.getName(), bundle, null);
        } else if (id == R.id.tv_number) {
            // Here the tapped view is the number TextView, whose text confirmDial dials.
            confirmDial(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets its starting selection here, before any view exists, and only reads
        // it later in attachView.
        presenter = new IxvaLorPresenterImpl();
        presenter.setData(LiveMeetManager.getLastCallInInfo(getContext()));
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Only detaches, so the same presenter and its stored selection are reused if the view
            // is recreated.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_dial_in, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_dial_in);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        });

        mRootView.findViewById(R.id.layout_location).setOnClickListener(this);
        locationView = mRootView.findViewById(R.id.tv_location);
        numberView = mRootView.findViewById(R.id.tv_number);
        numberView.setOnClickListener(this);
        meetIdView = mRootView.findViewById(R.id.tv_meet_id);
        participantNumberView = mRootView.findViewById(R.id.tv_participant_number);
        infoView = mRootView.findViewById(R.id.tv_meet_info);
        infoView.setText(AppContext.getString(R.string.information));

        passwordLayout = mRootView.findViewById(R.id.dial_in_password_layout);
        passwordView = mRootView.findViewById(R.id.tv_meeting_password);

        // Attaching comes last because attachView immediately calls the setters, which need the
        // views found above.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }


    /**
     * Dials the text shown in the given TextView after a confirmation dialog whose message names
     * this app; a null view or empty text returns without a dialog. Confirming goes through the
     * presenter, which appends the meet ID and participant number and calls back into dialNumber.
     */
    public void confirmDial(final View view) {
        if (view == null) {
            return;
        }
        final String number = ((TextView) view).getText().toString();
        if (StringUtils.isEmpty(number)) {
            return;
        }
        final String appName = AppContext.getContext().getPackageManager().getApplicationLabel(AppContext.getContext().getApplicationInfo()).toString();
        String message = getString(R.string.Dial_confirm) + "\n" + String.format(getString(R.string.Dial_return), appName);
        MXAlertDialog.showConfirmDialog(getHostActivity(), null, message, R.string.Dial, new MXAlertDialog.Callback() {

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onPositiveClick() {
                // The presenter is already null if the fragment was destroyed while the dialog was
                // open.
                if (presenter != null) {
                    presenter.placeCall(number);
                }
            }
        });
    }

    private void onClose() {
        DimenUtil.finish(getHostActivity());
    }
}
