/*
 * Lets the user resend an invitation to one contact, either to an address or number already on
 * file or to a new one typed in. The wrapped UserBinderVO from the arguments goes to an
 * InvitePresenter, which is attached once the views are found and later calls onTeamMemberResult
 * to build one email row and one phone row. The row listeners keep emailChosen, emailAddress and
 * phoneNumber current, and Done passes these three to the presenter. The presenter answers through
 * the in-use, failure and finish callbacks, which clear the progress spinner and set whether Done
 * is enabled.
 */
package conversation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import util.StringUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import org.parceler.Parcels;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.binder.model.GroupMember;
import app.binder.model.UserRelation;

import app.deeplink.AppUiUtils;

import app.util.BinderUtil2;
import app.util.DateUtil;
import app.util.PhoneFormatter;
import app.util.UrlUtils;

public class ResendInviteFragment extends PresenterFragment<AddMemberView> implements AddMemberListener, BaseActivity2.BackPressInterceptor {
    private MenuItem doneMenuItem;
    private TextView nameView;
    private TextView lastTimeView;
    private LinearLayout optionsLayout;
    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    private TextInputLayout emailInputLayout;
    private EditPhoneNumberView phoneNumberView;

    /**
     * Set in onTeamMemberResult before any row is built, because addPhoneOption reads it for the
     * formatted phone label.
     */
    private UserRelation contact;
    /**
     * Holds the isUnique flag of the selected row, so it is true when either row's typed input is
     * chosen, the phone row included, and false when a stored value is chosen.
     */
    private boolean emailChosen = false;
    /**
     * Only one of the two targets is meant to be set: a click on either radio sets its own value
     * and nulls the other, and the email text watcher updates emailAddress on every edit.
     */
    private String emailAddress = null;
    private String phoneNumber = null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_resend_invite, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinder userBinder = null;
        // With no arguments the presenter gets a null UserBinder.
        if (getArguments() != null) {
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            userBinder = binderVO.toUserBinder();
        }
        this.presenter = new InvitePresenter();
        this.presenter.setData(userBinder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_resend_invite_toolbar, menu);
        doneMenuItem = menu.findItem(R.id.menu_done);
        // Done starts enabled; a row with a text input may disable it later through
        // onInputChanged.
        setDoneEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Unlike Done, the home branch does not return, so after finishing it still falls through
        // to the superclass handler.
        if (itemId == android.R.id.home) {
            //处理图标点击事件
            finishWithResult(false);
        } else if (itemId == R.id.menu_done) {
            startSending();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is only requested when a support action bar exists, so
                // doneMenuItem can stay null; setDoneEnabled and setProgressVisible check for
                // that.
                setHasOptionsMenu(true);
            }
        }
        nameView = view.findViewById(R.id.tv_name);
        lastTimeView = view.findViewById(R.id.tv_last_time);
        optionsLayout = view.findViewById(R.id.layout_select_option);
        // Bind the presenter to the view
        presenter.attachView(this);
    }

    /**
     * The email error is only reset when that input is on screen; it is blanked and then disabled
     * so no empty error line keeps its space.
     */
    private void clearErrors() {
        if (phoneNumberView != null) {
            phoneNumberView.setErrorEnabled(false);
        }
        if (emailInputLayout != null) {
            if (emailInputLayout.isShown()) {
                emailInputLayout.setError("");
                emailInputLayout.setErrorEnabled(false);
            }
        }
    }

    private void submitInvite() {
        if (presenter != null) {
            // emailChosen picks between a typed value and a stored one; the presenter reads
            // whichever of the address or number is non-null.
            presenter.showInviteResult(emailChosen, emailAddress, phoneNumber);
        }
    }

    private void setDoneEnabled(boolean enabled) {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Shows a fixed title and message with a single Dismiss button that only closes the dialog;
     * the error code does not change the text.
     */
    private void showSendError(int remoteMemberCount) {
        AlertDialog.Builder newBuilder = new ColoredAlertDialogBuilder(this.getActivity());
        AlertDialog.Builder builder = newBuilder
                .setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_were_unable_to_send_this_invitation_please_try_again);

        builder.setNegativeButton(R.string.Dismiss, null).show();
    }

    /**
     * isUnique shows an editable field in place of the known address label, and selected
     * preselects the row; the two radios sit in separately inflated rows, so each click handler
     * unchecks the other radio itself.
     */
    private void addEmailOption(final boolean isUnique, final boolean selected, final String email) {
        final View optionView = LayoutInflater.from(this.getActivity()).inflate(
                R.layout.mep_layout_resend_invite_via_eamil, null);
        emailRadio = optionView.findViewById(R.id.radio_button_email);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(getContext())) {
            emailRadio.setTextColor(Color.WHITE);
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }
        final TextView emailLabel = optionView.findViewById(R.id.tv_email);
        emailInputLayout = optionView.findViewById(R.id.ti_email);
        final EditText emailInput = optionView.findViewById(R.id.et_email);
        // Each edit re-checks the text with UrlUtils.isEmail to gate Done and stores the raw text,
        // even while the row is unselected.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onInputChanged(isUnique, UrlUtils.isEmail(s.toString()));
                emailAddress = s.toString();
            }
        });
        // Set directly because setChecked below runs before the checked-change listener is
        // attached, so that listener never sees the initial state.
        emailInput.setEnabled(selected);

        emailRadio.setChecked(selected);

        emailRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneRadio != null) {
                    phoneRadio.setChecked(false);
                }
                // Validity is re-checked on click; for a label row onInputChanged ignores it and
                // enables Done.
                onInputChanged(isUnique, UrlUtils.isEmail(emailInput.getText().toString()));
                emailChosen = isUnique;
                if (emailChosen) {
                    emailInput.requestFocus();
                    emailAddress = emailInput.getText().toString();
                } else {
                    // A label row sends the stored address from the contact, not anything typed.
                    emailAddress = email;
                }
                phoneNumber = null;
            }
        });

        // Enabling follows the checked state, so unchecking from the phone row's click also
        // disables this row's input and label.
        emailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                emailInput.setEnabled(isChecked);
                emailLabel.setEnabled(isChecked);
                // Redraw the radio button a little later so its text color is refreshed.
                emailRadio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emailRadio.invalidate();
                    }
                }, 500L);
            }
        });

        emailLabel.setText(email);
        emailLabel.setEnabled(selected);

        emailLabel.setVisibility(isUnique ? View.GONE : View.VISIBLE);
        emailInputLayout.setVisibility(isUnique ? View.VISIBLE : View.GONE);

        // Preselection seeds the same state a click would set, without a click, so Done can send
        // the default choice at once.
        if (selected) {
            emailChosen = isUnique;
            if (!emailChosen) {
                emailAddress = email;
            }
        }

        if (optionsLayout != null) {
            optionsLayout.addView(optionView);
        }
        // A preselected input row is checked after layout so Done reflects the starting text; for
        // example, a field starting blank gets Done disabled if isEmail rejects the empty string.
        if (isUnique && selected) {
            emailInputLayout.post(new Runnable() {
                @Override
                public void run() {
                    onInputChanged(isUnique, UrlUtils.isEmail(emailInput.getText().toString()));
                }
            });
        }
    }

    /**
     * Mirrors addEmailOption, but the row can be made unselectable, and the value sent is the
     * E.164 form of the typed number rather than the shown text.
     */
    private void addPhoneOption(final boolean isUnique, final boolean selected, final String number) {
        // The phone row can be checked only when invites are enabled and the number is empty or
        // passes isPhoneNumberValid.
        boolean enabled = presenter.isInviteEnabled();
        // An empty number counts as valid, so in the email-only case, where this row takes a new
        // number, selectability depends only on isInviteEnabled.
        boolean valid = StringUtils.isEmpty(number) || AppUiUtils.isPhoneNumberValid(number);
        final boolean selectable = enabled && valid;
        final View optionView = LayoutInflater.from(this.getActivity()).inflate(
                R.layout.mep_layout_resend_invite_via_phone_num, null);
        phoneRadio = optionView.findViewById(R.id.radio_button_phone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(getContext())) {
            phoneRadio.setTextColor(Color.WHITE);
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }
        final TextView phoneLabel = optionView.findViewById(R.id.tv_phone_num);
        phoneNumberView = optionView.findViewById(R.id.edit_phone_num);

        phoneNumberView.setFragmentManager(getFragmentManager());
        // Each change gates Done on isValid and stores the E.164 form, even if that check fails.
        phoneNumberView.setPhoneNumberWatcher(new EditPhoneNumberView.OnPhoneNumberChangedListener() {
            @Override
            public void onPhoneNumberChanged(PhoneNumber newNumber) {
                onInputChanged(isUnique, phoneNumberView.isValid());
                phoneNumber = phoneNumberView.getE164Number();
            }
        });

        // The input is only editable when the row is both selectable and preselected; afterwards
        // the checked-change listener controls it.
        phoneNumberView.setEnabled(selectable && selected);

        // A disabled radio can't be clicked, so an unselectable row can only be checked if it
        // arrives preselected.
        phoneRadio.setEnabled(selectable);
        phoneRadio.setChecked(selected);

        phoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailRadio != null) {
                    emailRadio.setChecked(false);
                }
                onInputChanged(isUnique, phoneNumberView.isValid());
                emailChosen = isUnique;
                if (!emailChosen) {
                    // A label row sends the number passed in, while the label itself shows the
                    // formatted contact number.
                    phoneNumber = number;
                } else {
                    phoneNumber = phoneNumberView.getE164Number();
                }
                emailAddress = null;
            }
        });

        phoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                phoneNumberView.setEnabled(isChecked);
                phoneLabel.setEnabled(isChecked);
                // Redraw the radio button a little later so its text color is refreshed.
                phoneRadio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneRadio.invalidate();
                    }
                }, 500L);
            }
        });
        // The label is built from the contact field rather than the number parameter, which is why
        // contact must be set before this method runs.
        String formatPhone = PhoneFormatter.formatUserPhone(this.contact);
        phoneLabel.setText(formatPhone);
        phoneLabel.setEnabled(selected);

        phoneLabel.setVisibility(isUnique ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(isUnique ? View.VISIBLE : View.GONE);

        if (selected) {
            emailChosen = isUnique;
            if (!emailChosen) {
                phoneNumber = number;
            }
        }

        if (optionsLayout != null) {
            optionsLayout.addView(optionView);
        }

    }

    @Override
    public void finishWithResult(boolean success) {
        if (this.getActivity() != null) {
            Bundle bundle = new Bundle();
            if (getArguments() != null) {
                bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.putExtra("isSuccess", success);
            this.getActivity().setResult(Activity.RESULT_OK, intent);
            this.getActivity().finish();
        }
    }

    /**
     * Only input rows gate Done on validity; a label row always enables it. For example, typing
     * "abc" in the new-email field gives valid false and disables Done, while choosing the stored
     * address enables it. Any previous in-use error is cleared as well.
     */
    private void onInputChanged(boolean isUnique, boolean valid) {
        setDoneEnabled(isUnique ? valid : true);
        clearErrors();
    }

    /**
     * Done is disabled and replaced by a spinner until a callback answers; only onSendFailed turns
     * it back on, while the in-use callbacks leave it off until the input changes.
     */
    private void startSending() {
        setProgressVisible(true);
        setDoneEnabled(false);
        submitInvite();
    }

    public void setProgressVisible(boolean visible) {
        if (visible) {
            if (doneMenuItem != null) {
                doneMenuItem.setActionView(R.layout.toolbar_item_progress);
            }
        } else {
            if (doneMenuItem != null) {
                doneMenuItem.setActionView(null);
            }
        }
    }

    @Override
    public void showEmailInUse(GroupMember groupMember) {
        // Done stays disabled until an edit or a radio click runs onInputChanged. The error text
        // is only enabled when a member is passed and the email input is showing.
        setProgressVisible(false);
        setDoneEnabled(false);
        String error = getResources().getString(R.string.Email_address_already_in_use);
        if (emailInputLayout.isShown()) {
            emailInputLayout.setError(error);
            emailInputLayout.setErrorEnabled(groupMember != null);
        }
    }

    @Override
    public void showPhoneNumberInUse(GroupMember groupMember) {
        setProgressVisible(false);
        setDoneEnabled(false);
        if (phoneNumberView != null) {
            // Only the error state is switched on; the number view shows it, and the next
            // onInputChanged clears it.
            phoneNumberView.setErrorEnabled(true);
        }
    }

    @Override
    public void onSendFailed(int errorCode) {
        setProgressVisible(false);
        setDoneEnabled(true);
        showSendError(errorCode);
    }

    @Override
    public void onTeamMemberResult(Binder2 binder, UserRelation userRelation) {
        contact = userRelation;
        if (nameView != null) {
            nameView.setText(BinderUtil2.getDisplayName(binder));
        }
        if (lastTimeView != null) {
            lastTimeView.setText(getString(R.string.Last_invitation_sent,
                    DateUtil.formatRelativeDate(BinderUtil2.getClientLastUpdateTime(binder), false, false)));
        }
        if (optionsLayout != null) {
            optionsLayout.removeAllViews();
        }
        String mEmailAddress = userRelation.getEmail();
        String mPhoneNumber = userRelation.getPhoneNumber();
        // Without a presenter both flags stay false, so a stored phone number is never
        // preselected.
        boolean inviteEnabled = false;
        boolean reassignEnabled = false;
        if (presenter != null) {
            inviteEnabled = presenter.isInviteEnabled();
            reassignEnabled = presenter.isReassignEnabled();
        }
        // Email only: the known address is a preselected label and the phone row takes a new
        // number. Phone only: the known number is preselected when invites are enabled and it
        // passes isPhoneNumberValid; otherwise the new-email row is preselected. Both: phone is
        // preselected only if reassign is also enabled. Neither: no option rows are added.
        if (!StringUtils.isEmpty(mEmailAddress) && StringUtils.isEmpty(mPhoneNumber)) {            //Only has email, no phone number. The phone option takes a new number.
            addEmailOption(false, true, mEmailAddress);
            addPhoneOption(true, false, mPhoneNumber);
        } else if (!StringUtils.isEmpty(mPhoneNumber) && StringUtils.isEmpty(mEmailAddress)) {            //Only has phone number, no email. The email option takes a new address.
            // If the stored number fails this check, the phone row is also unselectable in
            // addPhoneOption, leaving the new-email row as the only choice.
            boolean enabled = inviteEnabled && AppUiUtils.isPhoneNumberValid(mPhoneNumber);
            addPhoneOption(false, enabled, mPhoneNumber);
            addEmailOption(true, !enabled, mEmailAddress);
        } else if (!StringUtils.isEmpty(mPhoneNumber) && !StringUtils.isEmpty(mEmailAddress)) {            //Has both email and phone number.
            boolean enabled = inviteEnabled && AppUiUtils.isPhoneNumberValid(mPhoneNumber);
            addEmailOption(false, !enabled || !reassignEnabled, mEmailAddress);
            addPhoneOption(false, enabled && reassignEnabled, mPhoneNumber);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Back closes the screen with success false, and returning true consumes the press.
        finishWithResult(false);
        return true;
    }
}
