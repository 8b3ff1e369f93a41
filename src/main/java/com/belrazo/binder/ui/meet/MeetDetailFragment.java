/*
 * Shows details of the meet held by the LiveMeetManager singleton: its title, host name, formatted
 * meet id, an optional link row, and a security row whose content depends on the user's rights.
 * onViewCreated binds the views and reads the meet binder, and finishes the host activity when
 * there is none. Tapping the share button asks the manager for telephony conference choices for
 * the session key. That result, or the manager's telephony numbers as a fallback, goes to
 * shareMeetInfo, which builds one of several share texts and hands it to ShareLinkHelper.
 */
package com.belrazo.binder.ui.meet;

import galdaza.MeetFeatureConfig;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.binder.model.Choice;
import app.board.SessionManager;
import app.callback.Callback;
import app.deeplink.MeetUtils;
import app.util.BinderUtil2;
import util.UserNames;
import util.StringHelper;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;
import sharing.ShareLinkHelper;
import core.AppContext;

import java.util.List;

/**
 * @ingroup MeetDetailFragment
 */
public class MeetDetailFragment extends BaseFragment implements View.OnClickListener {
    private Binder2 meetBinder;
    private Toolbar toolbar;
    private TextView hostView;
    private TextView meetIdView;
    private TextView securitySubtitleView;
    private TextView securityTitleView;
    private TextView linkView;
    private ConstraintLayout linkLayout;
    private LinearLayout securityLayout;
    private ImageView shareButton;

    /**
     * Manage rights are checked first, so a user who can both manage and edit sees the Private
     * label, not the password. Only edit rights show the password, and with neither right the row
     * is hidden. This needs meetBinder and the security views set, as onViewCreated does before
     * calling it.
     */
    private void updateSecurityInfo() {
        if (MeetUtils.canManageEntity(meetBinder)) {
            securityLayout.setVisibility(View.VISIBLE);
            securityTitleView.setText(getResources().getString(R.string.Meeting_Security));
            securitySubtitleView.setText(getResources().getString(R.string.Private));
        } else if (MeetUtils.canEditEntity(meetBinder)) {
            securityLayout.setVisibility(View.VISIBLE);
            securityTitleView.setText(getResources().getString(R.string.Meeting_Password));
            securitySubtitleView.setText(meetBinder.getPassword());
        } else {
            securityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first enabled Choice counts as the dial-in entry; a null list, or one with no
     * enabled entry, leaves selectedChoice null.
     */
    private void shareMeetInfo(List<Choice> choiceList) {
        String message = LiveMeetManager.getInstance().getMeetUrl();
        Choice selectedChoice = null;
        if (choiceList != null) {
            for (Choice msg : choiceList) {
                if (msg.isEnabled()) {
                    selectedChoice = msg;
                    break;
                }
            }
        }

        boolean isPasswordEnable = (meetBinder != null && meetBinder.isProtected() && !StringHelper.isEmpty(meetBinder.getPassword()));
        // There are four cases. Dial-in plus password gives the full template with link, password,
        // session key, dial-in and formatted numbers. Password only gives the short template, with
        // the password first and then the link. Dial-in only drops the password. With neither, the
        // message stays the plain meet URL.
        if (selectedChoice != null && isPasswordEnable) {
            message = String.format(AppContext.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_Password_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers_x), LiveMeetManager.getInstance().getMeetUrl(), meetBinder.getPassword(), LiveMeetManager.getInstance().getSessionKey(), selectedChoice.getCode() + " " + selectedChoice.getLabel(), LiveMeetManager.formatDialInNumbers(LiveMeetManager.getInstance().getTelephonyNumbers()));
        } else if (selectedChoice == null && isPasswordEnable) {
            message = String.format(AppContext.getString(R.string.I_would_like_to_share_a_meeting_link_with_you), meetBinder.getPassword(), LiveMeetManager.getInstance().getMeetUrl());
        } else if (selectedChoice != null && !isPasswordEnable) {
            message = String.format(AppContext.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers), LiveMeetManager.getInstance().getMeetUrl(), LiveMeetManager.getInstance().getSessionKey(), (selectedChoice.getCode() + " ") + selectedChoice.getLabel(), LiveMeetManager.formatDialInNumbers(LiveMeetManager.getInstance().getTelephonyNumbers()));
        }
        // Nothing is shared when the resulting text is empty, for example a missing meet URL in
        // the plain case.
        if (!TextUtils.isEmpty(message)) {
            ShareLinkHelper.shareText(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the host activity; super is still called and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.tool_bar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close);

                // Enables option callbacks so that the close button set above is delivered to
                // onOptionsItemSelected.
                setHasOptionsMenu(true);
                actionBar.setTitle(LiveMeetManager.getInstance().getMeetName());
            }
        }
        hostView = view.findViewById(R.id.tv_host);
        meetIdView = view.findViewById(R.id.tv_id);
        securityTitleView = view.findViewById(R.id.security_title);
        securitySubtitleView = view.findViewById(R.id.security_subtitle);
        linkLayout = view.findViewById(R.id.link_layout);
        // The link row's visibility follows the feature config alone, whether or not a URL exists.
        linkLayout.setVisibility(MeetFeatureConfig.isMeetLinkShown() ? View.VISIBLE : View.GONE);
        linkView = view.findViewById(R.id.tv_link);
        securityLayout = view.findViewById(R.id.security_layout);
        shareButton = view.findViewById(R.id.iv_meet_share);
        shareButton.setOnClickListener(this);
        meetIdView.setText(BinderUtil2.formatPhoneNumber(LiveMeetManager.getInstance().getSessionKey()));
        meetBinder = LiveMeetManager.getInstance().getBinderObject();
        // Without a meet binder there is nothing to show, so the activity is finished and the
        // host, security and link fields stay unset.
        if (meetBinder == null) {
            getHostActivity().finish();
            return;
        }
        hostView.setText(UserNames.getGroupDisplayName(meetBinder.getOwner()));
        updateSecurityInfo();
        linkView.setText(LiveMeetManager.getInstance().getMeetUrl());
    }

    @Override
    public void onClick(View v) {
        // The choice lookup is asynchronous. A non-empty result is shared as is, while an empty or
        // null list, or any error, falls back to the manager's telephony numbers; if those are
        // null too, the no-dial-in texts are used.
        LiveMeetManager.getInstance().getMeetTelConf(LiveMeetManager.getInstance().getSessionKey(), new Callback<List<Choice>>() {
            @Override
            public void onCompleted(List<Choice> choiceList) {
                if (choiceList != null && choiceList.size() > 0) {
                    shareMeetInfo(choiceList);
                } else {
                    shareMeetInfo(LiveMeetManager.getInstance().getTelephonyNumbers());
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                shareMeetInfo(LiveMeetManager.getInstance().getTelephonyNumbers());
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
        // The view is inflated without attaching it, because the fragment machinery adds the
        // returned view to the container; it is also stored in the inherited mRootView.
        mRootView = inflater.inflate(R.layout.fragment_meet_simple_detail, container, false);
        return mRootView;
    }
}
