/*
 * Shows a no-account message for an organization and names its brand when one is set. The domain
 * is read from the arguments in onViewCreated and used in onStart, which runs later. An empty
 * domain uses the session's current group. Any other domain is looked up asynchronously, and the
 * result is shown only if the fragment is still added.
 */
package account.recovery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepwl.R;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.callback.Callback;

public class GuideToContactUsFragment extends BaseFragment {
    private String domain;

    private TextView hintView;

    /**
     * Stores the domain under the "domain" key that onViewCreated reads.
     */
    public static GuideToContactUsFragment newInstance(String domain) {
        GuideToContactUsFragment fragment = new GuideToContactUsFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Falls back to the generic message when the brand name is null or empty; otherwise the name
     * is inserted into the formatted string.
     */
    private void showAccountHint(@NonNull Group2 group) {
        String name = group.getOrgBrandName();
        String hint = TextUtils.isEmpty(name) ? getString(R.string.You_dont_have_an_account_yet) :
                getString(R.string.You_dont_have_an_account_on_x_yet, name);
        hintView.setText(hint);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (TextUtils.isEmpty(domain)) {
            // A null or empty domain uses the group already held by the session, synchronously.
            Group2 group = SessionManager.getInstance().getSessionInfo().getCurrentGroup();
            showAccountHint(group);
        } else {
            SessionManager.getInstance().getSessionInfo().getOrgByDomain(domain, new Callback<Group2>() {
                @Override
                public void onCompleted(Group2 group) {
                    // The user may have left the screen before the answer came.
                    if (!isAdded()) {
                        return;
                    }
                    showAccountHint(group);
                }

                // Lookup errors are ignored, so the hint keeps its inflated text.
                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_guide_to_contact_us);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        // hintView must be set before onStart uses it, and the fragment lifecycle runs
        // onViewCreated first.
        hintView = (TextView) view.findViewById(R.id.tv_guide_to_contact_us_title);

        Bundle bundle = getArguments();
        if (bundle != null) {
            domain = bundle.getString("domain");
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_contact_us, container, false);
    }

}
