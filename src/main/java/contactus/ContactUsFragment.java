/*
 * Runs a contact form screen whose send button is enabled only when the name and message are not
 * blank and the email passes UrlUtils.isEmail. On send, it checks the network, reads the
 * organization URL stored by newInstance and passes the form to a ContactUsPresenter. The
 * presenter reports back through showSending, then showSendSuccess or showSendError, each followed
 * by resetSendButton. The presenter is created in onCreate, attached in onViewCreated and detached
 * in onDestroyView. Results that arrive after the view is destroyed therefore reach no view.
 */
package contactus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.util.ActivityTask;
import app.util.AppManager;
import app.util.SnackbarUtil;
import app.util.TaskQueue;
import app.util.UrlUtils;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.password.ForgotPasswordActivity;

public class ContactUsFragment extends BaseFragment implements ContactUsView, TextWatcher {

    private EditText nameField;
    private EditText emailField;
    private EditText messageField;
    private MaterialButton sendButton;
    private View progressView;

    private ContactUsPresenter presenter;

    /**
     * Stores orgUrl under the "domain" key, which submitForm reads back. submitForm calls
     * getArguments without a null check, so instances must be built through this factory.
     */
    public static ContactUsFragment newInstance(String orgUrl) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        args.putString("domain", orgUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so the same presenter is attached and detached again
        // each time the view is recreated.
        presenter = new ContactUsPresenterImpl();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After detaching, the presenter checks its view for null, so late send results change
        // nothing on screen.
        presenter.detachView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching also creates the interactor that sendContactUs uses, so the send button must
        // not be usable before this runs.
        presenter.attachView(this);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_contact_us);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        nameField = view.findViewById(R.id.et_contact_us_name);
        emailField = view.findViewById(R.id.et_contact_us_email);
        messageField = view.findViewById(R.id.et_contact_us_message);
        sendButton = view.findViewById(R.id.btn_contact_us_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
        // Starts disabled; afterTextChanged turns it on once all three fields are valid.
        sendButton.setEnabled(false);
        progressView = view.findViewById(R.id.progress_indicator);
        // The same watcher is registered on all three fields, so an edit in any one of them
        // re-checks the whole form.
        nameField.addTextChangedListener(this);
        emailField.addTextChangedListener(this);
        messageField.addTextChangedListener(this);
    }

    @Override
    public void showSending() {
        // The label is cleared and the button disabled, so it cannot be tapped again while the
        // request runs. resetSendButton undoes both changes.
        sendButton.setText(null);
        sendButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSendError() {
        // If the fragment is no longer attached there is no activity to host the dialog, so the
        // error is dropped.
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
        builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void showSendSuccess() {
        // The snackbar is queued as an ActivityTask and receives its Activity when run. It is not
        // tied to this fragment's view, which the finishing calls below may destroy.
        TaskQueue.getInstance().enqueue(new ActivityTask() {
            @Override
            public void run(Activity activity) {
                View contentView = activity.findViewById(android.R.id.content);
                SnackbarUtil.showResourceSnackbar(contentView, R.string.Message_sent, Snackbar.LENGTH_SHORT);
            }
        });
        // When linked, ForgotPasswordActivity instances and the host activity are finished.
        // Otherwise every activity except OnBoardingActivity is finished.
        if (MepClient.isLinked()) {
            AppManager.getInstance().finishActivitiesOf(ForgotPasswordActivity.class);
            getHostActivity().finish();
        } else {
            AppManager.getInstance().finishActivitiesExcept(OnBoardingActivity.class);
        }
    }

    @Override
    public void resetSendButton() {
        // Restores what showSending changed. The presenter calls this after both success and
        // error, so the button becomes usable again either way.
        sendButton.setText(R.string.Send);
        sendButton.setEnabled(true);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: a name of "  ", a valid email and a message of "hi" gives a name that trims to
        // length 0, so the button stays disabled.
        boolean enabled = nameField != null && nameField.getText().toString().trim().length() > 0
                && emailField != null && UrlUtils.isEmail(emailField.getText().toString().trim())
                && messageField != null && messageField.getText().toString().trim().length() > 0;
        sendButton.setEnabled(enabled);
    }

    /**
     * Used as the retry action for the network check, so a retry runs the whole submission again,
     * including a fresh network check.
     */
    private void retrySubmit() {
        submitForm();
    }

    private void submitForm() {
        // When the check returns false, nothing is sent now; the lambda it receives calls
        // retrySubmit to try again later.
        if (!UiUtils.checkNetworkWithRetry(getContext(), () -> retrySubmit())) {
            return;
        }
        String name = nameField.getText().toString();
        // Only the email is trimmed, matching the trimmed value that afterTextChanged validated.
        // The name and message are sent as typed.
        String email = emailField.getText().toString().trim();
        String message = messageField.getText().toString();

        Bundle args = getArguments();
        String orgUrl = args.getString("domain");
        presenter.sendContactUs(orgUrl, email, name, message);

        // The keyboard is hidden only after the request has been handed to the presenter.
        UiUtils.hideSoftKeyboard(getHostActivity(), emailField);
    }
}
