/*
 * Shows an invalid reset-link screen with two actions. The toolbar's back navigation finishes the
 * host activity. The button opens a mail composer addressed to the current organization's support
 * email. Each action first checks that the fragment still has a host activity.
 */
package passwordreset;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.board.SessionManager;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import android.text.TextUtils;

public class InvalidResetPasswordLinkFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invalid_reset_password_link,
                container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar finishes the activity rather than popping this fragment.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_invalid_reset_password_link);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getHostActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        view.findViewById(R.id.btn_invalid_reset_password_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                // Read from the session each time the button is tapped, so it reflects the
                // organization at that moment.
                String supportEmail = SessionManager.getInstance()
                        .getSessionInfo()
                        .getOrganization()
                        .getSupportEmail();
                // TextUtils.isEmpty is true for both null and "", so the tap does nothing when no
                // support address is set.
                if (TextUtils.isEmpty(supportEmail)) {
                    return;
                }
                // ACTION_SENDTO with a mailto: URI opens a composer addressed to supportEmail.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + supportEmail));
                // startActivity runs only when DimenUtil.canHandleIntent accepts the intent;
                // otherwise the tap does nothing.
                if (DimenUtil.canHandleIntent(activity, intent)) {
                    startActivity(intent);
                }
            }
        });
    }
}
