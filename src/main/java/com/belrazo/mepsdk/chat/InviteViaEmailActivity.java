/*
 * Collects one email address or one phone number and returns it to the caller as an activity
 * result. The mode comes from the "extra_type" extra that the two static factories set: 1 or a
 * missing extra shows the email field, and any other value shows the phone field. Each field's
 * change listener enables the toolbar's done item only while its input is valid. Done puts the
 * trimmed value under "email" or "phone" and finishes with RESULT_OK.
 */
package com.belrazo.mepsdk.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import app.util.UrlUtils;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

public class InviteViaEmailActivity extends BaseActivity2 {
    private EditText emailInput;
    private EditPhoneNumberView phoneInput;
    private MenuItem doneItem;

    // 1 = invite via email, 2 = invite via phone number
    private int inviteType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_via_email);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);

        // The toolbar's own menu is used instead of an options menu, so doneItem is looked up once
        // here and the listeners below can use it directly.
        Menu menu = toolbar.getMenu();

        doneItem = menu.findItem(R.id.mi_done);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.setOnMenuItemClickListener(this::onDoneSelected);

        emailInput = findViewById(R.id.edit_email);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rechecked on every edit; trimming means leading or trailing spaces do not affect
                // validity.
                doneItem.setEnabled(UrlUtils.isEmail(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Done starts disabled and stays so until a field listener reports valid input.
        doneItem.setEnabled(false);

        LinearLayout emailInputLayout = findViewById(R.id.input_layout_email);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            inviteType = bundle.getInt("extra_type", 1);
        }

        phoneInput = findViewById(R.id.edit_phone_num);
        if (inviteType == 1) {
            toolbar.setTitle(R.string.Invite_via_email);
            emailInputLayout.setVisibility(View.VISIBLE);
            phoneInput.setVisibility(View.GONE);
            // The hidden phone view is disabled as well as gone.
            phoneInput.setEnabled(false);

            // Focus and the soft keyboard are requested 500 ms later through a Handler created on
            // the main thread, since onCreate runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    emailInput.requestFocus();
                    UiUtils.showSoftKeyboard(InviteViaEmailActivity.this, emailInput);
                }
            }, 500);

        } else {
            toolbar.setTitle(R.string.Invite_via_phone_number);

            emailInputLayout.setVisibility(View.GONE);
            phoneInput.setVisibility(View.VISIBLE);
            phoneInput.setEnabled(true);
            phoneInput.setFragmentManager(getSupportFragmentManager());
            phoneInput.setPhoneNumberWatcher(new EditPhoneNumberView.OnPhoneNumberChangedListener() {
                @Override
                public void onPhoneNumberChanged(PhoneNumber phoneNumber) {
                    // Validity is read from the view itself rather than from the number passed in.
                    doneItem.setEnabled(phoneInput.isValid());
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showSoftKeyboard(InviteViaEmailActivity.this, phoneInput);
                }
            }, 500);
        }

    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private boolean onDoneSelected(MenuItem menuItem) {
        // Only the done item is consumed; any other item returns false so default handling can
        // run.
        if (menuItem.getItemId() == R.id.mi_done) {
            submitInvite();
            return true;
        }
        return false;
    }

    private void submitInvite() {
        Intent intent = new Intent();
        if (inviteType == 1) {
            intent.putExtra("email", emailInput.getText().toString().trim());
        } else {
            // Sends the number in the view's E.164 form.
            intent.putExtra("phone", phoneInput.getE164Number().trim());
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    public static Intent createEmailInviteIntent(Context context) {
        // Carries no type extra, so onCreate falls back to email mode.
        return new Intent(context, InviteViaEmailActivity.class);
    }

    public static Intent createPhoneInviteIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        intent.putExtra("extra_type", 2);
        return intent;
    }
}
