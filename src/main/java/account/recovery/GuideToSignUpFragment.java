/*
 * Shows sign-up guidance after a verification and offers a continue button that hands off to
 * GuideNavigator. Two factories fill the arguments: one from a GroupMember, stored as its two ids,
 * and one from an account string. onCreate rebuilds the fields from these arguments. onStart picks
 * the organization group, either by domain lookup or from the session, and showSignUpHint sets the
 * texts and the accountExists flag that the continue button checks later.
 */
package account.recovery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepwl.R;

import app.binder.model.GroupMember;
import app.binder.model.Group2;
import app.board.SessionManager;
import app.callback.Callback;

public class GuideToSignUpFragment extends BaseFragment {
    private GroupMember objectItem;
    private Group2 userInfo;

    private String domain;
    private String account;
    private boolean isPhoneNumber;
    private String verificationCode;
    private boolean accountExists;

    private TextView titleView;
    private TextView hintView;

    /**
     * Keeps the member only as its object and item ids, and the domain only when non-empty;
     * verification_code is written even when null.
     */
    public static GuideToSignUpFragment newInstance(String domain, GroupMember objectItem, boolean isPhoneNumber, String code) {
        GuideToSignUpFragment fragment = new GuideToSignUpFragment();
        Bundle args = new Bundle();
        if (objectItem != null) {
            args.putString("object_id", objectItem.getObjectId());
            args.putString("item_id", objectItem.getId());
        }
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putBoolean("is_phone_num", isPhoneNumber);
        args.putString("verification_code", code);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same arguments as newInstance, but with the raw account instead of member ids, so onCreate
     * leaves objectItem null.
     */
    public static GuideToSignUpFragment newInstanceForAccount(String domain, String account, boolean isPhoneNumber, String code) {
        GuideToSignUpFragment fragment = new GuideToSignUpFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putString("account", account);
        args.putBoolean("is_phone_num", isPhoneNumber);
        args.putString("verification_code", code);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An inactive member takes priority over the group flag. Otherwise accountExists takes the
     * group's self-signup flag, and the texts are replaced only when it is true, with the brand
     * name read from the session's current group. In neither case are the inflated texts changed.
     */
    private void showSignUpHint(Group2 group) {
        accountExists = group.isClientSelfSignupEnabled();
        if (objectItem != null && objectItem.isInactive()) {
            titleView.setText(R.string.There_is_no_password_set_up_for_this_account);
            hintView.setText(R.string.This_may_have_happened_because_you_did_not_finish_creating_up_your_account_earlier);
        } else if (accountExists) {
            Group2 orgGroup = SessionManager.getInstance().getSessionInfo().getCurrentGroup();
            String name = orgGroup.getOrgBrandName();
            String hint = TextUtils.isEmpty(name) ? getString(R.string.You_dont_have_an_account_yet) :
                    getString(R.string.You_dont_have_an_account_on_x_yet, name);
            titleView.setText(hint);
            hintView.setText(R.string.Please_click_below_to_create_your_account);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String objectId = bundle.getString("object_id");
            String itemId = bundle.getString("item_id");
            // Both ids must be non-empty to rebuild the member; otherwise objectItem stays null
            // and the continue button takes the account path.
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
                objectItem = new GroupMember(objectId, itemId);
            }
            verificationCode = bundle.getString("verification_code");
            account = bundle.getString("account");
            isPhoneNumber = bundle.getBoolean("is_phone_num", false);
            domain = bundle.getString("domain");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a domain the group comes from an asynchronous lookup, and until that finishes
        // accountExists keeps its default false.
        if (!TextUtils.isEmpty(domain)) {
            SessionManager.getInstance().getSessionInfo().getOrgByDomain(domain, new Callback<Group2>() {

                @Override
                public void onCompleted(Group2 group) {
                    // The user may have left the screen before the answer came.
                    if (!isAdded()) {
                        return;
                    }
                    GuideToSignUpFragment.this.userInfo = group;
                    showSignUpHint(group);
                }

                // Errors are ignored, so the texts stay as inflated and accountExists stays false,
                // which makes continue do nothing on the account path.
                @Override
                public void onError(int errorCode, String message) {
                }
            });
        } else {
            // Without a domain the session's current group is used at once.
            Group2 group =  SessionManager.getInstance().getSessionInfo().getCurrentGroup();
            showSignUpHint(group);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_guide_to_sign_up);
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

        titleView = (TextView)view.findViewById(R.id.tv_guide_to_sign_up_title);
        hintView = (TextView) view.findViewById(R.id.tv_guide_to_sign_up_hint);

        Button continueBtn = (Button) view.findViewById(R.id.btn_guide_to_sign_up_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An inactive member goes to onSignUp. Otherwise onSignUpByAccount is called, with
                // a null authType, and only once accountExists is true.
                if (objectItem != null && objectItem.isInactive()) {
                    if (getHostActivity() instanceof GuideNavigator) {
                        ((GuideNavigator) getHostActivity()).onSignUp(domain, objectItem,
                                isPhoneNumber, verificationCode);
                    }
                } else  {
                    if (accountExists && getHostActivity() instanceof GuideNavigator) {
                        ((GuideNavigator) getHostActivity()).onSignUpByAccount(
                                domain, account, isPhoneNumber, verificationCode, null);
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_sign_up, container, false);
    }
}
