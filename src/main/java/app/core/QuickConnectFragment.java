/*
 * Screen showing a quick-connect QR code with explanatory text, driven by the presenter created in
 * onCreate. onViewCreated installs the toolbar, sets the QR group's visibility and the text from
 * the presenter, and then attaches the view. After that the presenter can push a bitmap through
 * showQrCode or ask for the exit dialog. The home button and the alert's positive button both go
 * back through the activity's onBackPressed.
 */
package app.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.deeplink.AppUiUtils;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class QuickConnectFragment extends BaseFragment implements QuickConnectView {

    private QuickConnectPresenter presenter;
    private View qrCodeGroup;
    private View linkGroup;
    private TabLayout tabLayout;
    private TextView qrText;
    private ImageView qrImage;

    /**
     * Chooses between the two groups by the selected position: tab 0 shows the QR group and hides
     * the link group, and any other tab does the reverse.
     */
    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                qrCodeGroup.setVisibility(View.VISIBLE);
                linkGroup.setVisibility(View.GONE);
            } else {
                qrCodeGroup.setVisibility(View.GONE);
                linkGroup.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public void showExitDialog() {
        // No alert is shown when V1() returns null. The listener captures that same activity for
        // its back press.
        Activity activity = V1();
        if (activity == null) {
            return;
        }
        UiUtils.showSomethingWentWrongAlert(activity, new MXAlertDialog.AlertListener() {
            @Override
            public void onPositiveClick() {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new QrScanPresenter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed even when V1() returns null, so it never reaches the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            Activity activity = V1();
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

        AppCompatActivity activity = (AppCompatActivity) V1();

        Toolbar toolbar = view.findViewById(R.id.quick_connect_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when the toolbar has become the action bar
                // with the home button shown.
                setHasOptionsMenu(true);
            }
        }

        qrCodeGroup = view.findViewById(R.id.quick_connect_qr_code_group);
        qrCodeGroup.setVisibility(presenter.isQrCodeVisible() ? View.VISIBLE : View.GONE);

        qrText = view.findViewById(R.id.quick_connect_qr_code_text);
        qrImage = view.findViewById(R.id.quick_connect_qr_code_image);

        presenter.getQuickConnectUrl();

        CharSequence qrCodeText = presenter.getQrCodeText();
        // Falls back to the default explanation string when the presenter's text is null or empty.
        if (TextUtils.isEmpty(qrCodeText)) {
            this.qrText.setText(R.string.Most_devices_can_scan_QR_codes_from_the_camera_app_you_can_also);
        } else {
            this.qrText.setText(qrCodeText);
        }

        // Attached last, after qrImage is looked up, so a showQrCode call made during attachView
        // finds the image view already set.
        presenter.attachView(this);
    }

    @Override
    public void openShareSheet() {
        // Only shows the feature-unavailable message.
        AppUiUtils.showFeatureUnavailable(getContext());
    }

    @Override
    public void showQrCode(Bitmap bitmap) {
        this.qrImage.setImageBitmap(bitmap);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_quick_connect, container, false);
    }

}
