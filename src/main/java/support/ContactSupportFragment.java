/*
 * Lets the user send a support request: pick Report a problem or Question, type details and, when
 * the account has no reply email, a contact email. The SupportViewModel is shared with the hosting
 * activity. The fragment observes its state only between onStart and onStop, and uses it to swap
 * the send icon for a progress item, lock the inputs, or finish the activity with a confirmation.
 * The send action stays disabled until the text watcher sees details plus a usable contact.
 * Sending goes through a network check that can rerun the whole send.
 */
package support;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.binder.client.LoggerProvider;
import app.helper.LogReportHelper;
import app.util.ActivityTask;
import app.util.SnackbarUtil;
import app.util.TaskQueue;
import app.util.UrlUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXSupportCategoryItemView;

import core.AppContext;

public class ContactSupportFragment extends Fragment {

    private MXSupportCategoryItemView reportCategory, questionCategory;

    private EditText detailsInput, emailInput;

    private SwitchMaterial reportSwitch;
    private View hintView, emailLayout;

    private MaterialCardView errorCard;

    private MaterialButton sendEmailButton;

    private SupportViewModel viewModel;

    private MenuItem saveItem;

    private MenuItem progressItem;

    private ImageView sendIcon;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_support, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so a fragment recreated in the same activity gets the same
        // instance and the same send state.
        viewModel = ViewModelProviders.of(getActivity()).get(SupportViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_contact_support);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            // The options menu, which carries the send action, is only requested when an action
            // bar exists.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            // The activity's title: the toolbar's own title would give way to the activity's (the app's
            // name) when the activity's creation ends (onPostCreate -> onTitleChanged).
            if (isTipOff()) {
                activity.setTitle(R.string.tip_off);
            } else {
                activity.setTitle(R.string.Contact_Support);
            }
        }

        reportCategory = view.findViewById(R.id.support_category_report);
        questionCategory = view.findViewById(R.id.support_category_question);
        detailsInput = view.findViewById(R.id.edit_contact_support_details);
        emailInput = view.findViewById(R.id.edit_contact_support_email);
        hintView = view.findViewById(R.id.tv_contact_support_hint2);
        emailLayout = view.findViewById(R.id.layout_contact_support_email);

        reportCategory.setCategoryName(AppContext.getString(R.string.Report_a_problem));
        questionCategory.setCategoryName(AppContext.getString(R.string.Question_or_feedback));
        reportCategory.setOnClickListener(this::selectReport);
        questionCategory.setOnClickListener(this::selectQuestion);

        detailsInput.addTextChangedListener(textWatcher);
        emailInput.addTextChangedListener(textWatcher);

        // The email field and its hint are needed only when the account has no reply email;
        // otherwise getContactEmail uses the account's address.
        if (TextUtils.isEmpty(viewModel.getReplyEmail())) {
            hintView.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        }

        // Report a problem starts selected without a call to updateCategoryVisibility, so the
        // error card and email button keep the layout's visibility until a category is tapped.
        reportCategory.setSelected(true);

        errorCard = view.findViewById(R.id.include_error_report_layout);

        reportSwitch = view.findViewById(R.id.include_report_switch);

        sendEmailButton = view.findViewById(R.id.send_report_via_email_button);
        sendEmailButton.setOnClickListener(this::emailReport);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
        saveItem = menu.findItem(R.id.menu_item_save);
        progressItem = menu.findItem(R.id.menu_item_progress);
        // The send action is a custom action view, so taps arrive through its icon rather than
        // through onOptionsItemSelected.
        View saveView = saveItem.getActionView();
        if (saveView != null) {
            sendIcon = saveView.findViewById(R.id.iv_action);
            sendIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReport();
                }
            });
        }
        // The menu starts with send disabled until the next text change re-evaluates it. If the
        // shared state is already SENDING, it shows progress at once.
        setSendEnabled(false);
        SupportState current = viewModel.getState().getValue();
        if (current != null && current.getStatus() == SupportState.SendState.SENDING) {
            saveItem.setVisible(false);
            progressItem.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observed with the fragment as owner and removed in onStop, so state changes reach the UI
        // only while started. LiveData delivers the current value on attach, which restores the
        // SENDING look.
        viewModel.getState().observe(this, stateObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.getState().removeObserver(stateObserver);
    }

    private Observer<SupportState> stateObserver = new Observer<SupportState>() {
        @Override
        public void onChanged(@Nullable SupportState supportState) {
            if (supportState != null) {
                SupportState.SendState state = supportState.getStatus();
                if (state == SupportState.SendState.SENDING) {
                    // saveItem is still null if the menu has not been built yet;
                    // onCreateOptionsMenu applies the SENDING look itself in that case.
                    if (saveItem != null) {
                        saveItem.setVisible(false);
                        progressItem.setVisible(true);
                    }
                    setInputsEnabled(false);
                } else if (state == SupportState.SendState.SUCCESS) {
                    // The activity is finished right after this, so the Message Sent snackbar is
                    // posted to TaskQueue for an activity to show. It falls back to the content
                    // view when that activity has no snackbar_holder.
                    TaskQueue.getInstance().post(new ActivityTask() {
                        @Override
                        public void run(Activity activity) {
                            View holder = activity.findViewById(R.id.snackbar_holder);
                            if (holder == null) {
                                holder = activity.findViewById(android.R.id.content);
                            }
                            SnackbarUtil.show(holder, R.string.Message_Sent, 0);
                        }
                    });
                    if (getActivity() != null) getActivity().finish();
                } else if (state == SupportState.SendState.FAILED) {
                    if (saveItem != null) {
                        saveItem.setVisible(true);
                        progressItem.setVisible(false);
                    }
                    setInputsEnabled(true);
                }
            }
        }
    };

    /**
     * Question requests carry no error report, so the attachment card with its switch and the
     * email button are hidden.
     */
    private void updateCategoryVisibility() {
        if (questionCategory.isSelected()) {
            errorCard.setVisibility(View.GONE);
            sendEmailButton.setVisibility(View.GONE);
        } else {
            errorCard.setVisibility(View.VISIBLE);
            sendEmailButton.setVisibility(View.VISIBLE);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //no op
        }

        // Runs for both fields. Example: the account has no email and the details are "crash";
        // send is enabled only if UrlUtils accepts the trimmed typed address. Whitespace-only
        // details keep it disabled.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            boolean hasContact = !TextUtils.isEmpty(viewModel.getReplyEmail()) ||
                    UrlUtils.isValidEmail(emailInput.getText().toString().trim());
            boolean hasDetail = !TextUtils.isEmpty(detailsInput.getText().toString().trim());
            setSendEnabled(hasDetail && hasContact);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            //no op
        }
    };

    /**
     * Missing arguments mean a plain Contact Support screen.
     */
    private boolean isTipOff() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean(EXTRA);
    }

    private static final String EXTRA = "tip_off_enabled";

    /**
     * Builds e.g. the subject "<app name>-ANDROID-Question" and a body of the typed details
     * followed by app name, version and device info.
     */
    private void sendReport() {
        String productName = getProductName();
        String version = DimenUtil.getAppVersion(getActivity());
        String category = getCategory();
        String deviceInfo = LoggerProvider.getDeviceInfo();
        String subject = String.format("%s-ANDROID-%s", productName, category);
        String content = String.format("%s\nSent via %s. App Version: [%s]\nDevice/OS: [%s]", detailsInput.getText().toString(), productName, version, deviceInfo);
        String userName = viewModel.getUserName();
        String contactEmail = getContactEmail();
        // When the network check fails, UiUtils gets sendReportAfterPermission to rerun this whole
        // method, and nothing is sent now.
        if (UiUtils.checkNetworkWithRetry(getContext(), this::sendReportAfterPermission)) {
            // The log attachment is added only for Report a problem with the switch on; the view
            // model then sets SENDING before preparing the file.
            if (reportSwitch.isChecked() && getCategory().equals("Report a problem")) {
                viewModel.contactSupportWithAttachment(subject, content, userName, contactEmail, requireActivity());
            } else {
                viewModel.contactSupportWithoutAttachment(subject, content, userName, contactEmail);
            }
        }
    }

    private void sendReportAfterPermission() {
        sendReport();
    }

    private String getProductName() {
        return AppContext.getAppName();
    }

    private String getCategory() {
        if (reportCategory.isSelected()) {
            return "Report a problem";
        } else if (questionCategory.isSelected()) {
            return "Question";
        }
        return null;
    }

    /**
     * The account email or unique id wins over the typed address, which is trimmed.
     */
    private String getContactEmail() {
        String email = viewModel.getReplyEmail();
        if (TextUtils.isEmpty(email)) {
            email = emailInput.getText().toString().trim();
        }
        return email;
    }

    /**
     * Guards against the text watcher firing before the menu and its icon exist; the item and the
     * icon are kept in step.
     */
    private void setSendEnabled(boolean enabled) {
        if (saveItem != null && sendIcon != null) {
            saveItem.setEnabled(enabled);
            sendIcon.setEnabled(enabled);
        }
    }

    /**
     * The report switch and the email button stay usable during a send.
     */
    private void setInputsEnabled(boolean enabled) {
        questionCategory.setEnabled(enabled);
        reportCategory.setEnabled(enabled);
        detailsInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
    }

    /**
     * Each click sets one category and clears the other, then refreshes the report-only views.
     */
    private void selectQuestion(View view) {
        reportCategory.setSelected(false);
        questionCategory.setSelected(true);
        updateCategoryVisibility();
    }

    private void selectReport(View view) {
        reportCategory.setSelected(true);
        questionCategory.setSelected(false);
        updateCategoryVisibility();
    }

    /**
     * Stores the flag under EXTRA, which isTipOff reads to pick the title.
     */
    public static Fragment newInstance(boolean isTipOff) {
        Fragment fragment = new ContactSupportFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA, isTipOff);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Hands the log report to LogReportHelper, apart from the form and the view model.
     */
    private void emailReport(View view) {
        Activity activity = requireActivity();
        String email = "";
        LogReportHelper.sendLogReportWithDescription(activity, email);
    }
}
