/*
 * Collects an invitee's first name, last name, optional user ID, and either an email address or a
 * phone number, and pushes each edit into an InviteViewModel scoped to the hosting activity. Tabs
 * tagged "phone_num" and "email_addr" decide which contact field is visible and set the model's
 * usePhone flag. The import button asks for permission, opens the system contacts picker, and
 * fills the fields from the picked row plus a second query for that contact's structured name. The
 * fragment watches the model's matched member and state: a matched member raises a dialog or
 * inline error chosen by registration status, and the SENDING state locks every field.
 */
package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.CursorLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.provision.InviteViewModel.InviteState;
import com.belrazo.mepsdk.provision.InviteViewModel.RegistrationStatus;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.binder.model.GroupMember;

import app.util.PhoneFormatter;

import app.board.SessionManager;

/**
 * Acts as its own phone-number, click and tab listener, so the phone view, the import button and
 * the tab layout all call back into this one instance.
 */
public class InputUserInfoFragment extends PresenterFragment implements
        EditPhoneNumberView.OnPhoneNumberChangedListener, View.OnClickListener, TabLayout.BaseOnTabSelectedListener {
    private static final String TAG = "InputUserInfoFragment";
    private TabLayout tabLayout;
    private EditText firstNameEdit;
    private TextInputLayout firstNameLayout;
    private EditText lastNameEdit;
    private TextInputLayout lastNameLayout;
    private EditText emailEdit;
    private TextInputLayout emailLayout;
    private EditPhoneNumberView phoneNumberView;

    /**
     * Obtained through the activity's ViewModelProvider, so the activity and any other fragment
     * using the same provider see the same instance and its field values.
     */
    private InviteViewModel viewModel;
    /**
     * Read from the "arg_is_invite_internal" argument; it picks which group permission shows the
     * user ID field and is passed to the model in onCreate.
     */
    private boolean mIsInviteInternal;
    /**
     * Only consulted when the user cancels the user-exists dialog, to decide whether to close the
     * whole activity.
     */
    private boolean mIsFromSendInvite;

    /**
     * One callback serves both the matched-member field and the state field; the branch is chosen
     * by comparing the observable against each field by identity. It reads emailLayout and
     * phoneNumberView, so it relies on onViewCreated having already looked them up.
     */
    private final Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable observable, int i) {
            ObservableField<GroupMember> matchedMemberField = viewModel.getMatchedMember();
            if (observable == matchedMemberField) {
                GroupMember member = matchedMemberField.get();
                String message = null;
                // The status is read when the member changes, so the model is expected to set the
                // status before it sets the member.
                RegistrationStatus status = viewModel.getRegistrationStatus().get();
                // The first three statuses show a dialog and leave message null, so no inline
                // error is set; the last three set only an inline message.
                if (status == RegistrationStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU) {
                    showClientAssignedError();
                } else if (status == RegistrationStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME
                ) {
                    showUserExistsError(member);
                } else if (status == RegistrationStatus.USER_DEACTIVATED) {
                    showUserDeactivatedError();
                } else if (status == RegistrationStatus.EMAIL_ALREADY_IN_USE) {
                    message = getResources().getString(R.string.Email_address_already_in_use);
                } else if (status == RegistrationStatus.PHONE_ALREADY_IN_USE) {
                    message = getResources().getString(R.string.Phone_number_already_in_use);
                } else if (status == RegistrationStatus.USER_ALREADY_EXISTS_IN_CONTACTS) {
                    message = getResources().getString(R.string.This_user_already_exists_in_your_contacts);
                }
                // The inline error goes to whichever contact field is on screen. With
                // EMAIL_ALREADY_IN_USE and a non-null member, the email layout shows the text; if
                // the member is null, the text is set but setErrorEnabled(false) keeps it hidden.
                if (emailLayout.isShown()) {
                    if (!TextUtils.isEmpty(message)) {
                        emailLayout.setError(message);
                        emailLayout.setErrorEnabled(member != null);
                    }
                } else if (phoneNumberView.isShown()) {
                    if (!TextUtils.isEmpty(message)) {
                        phoneNumberView.setError(message);
                        phoneNumberView.setErrorEnabled(member != null);
                    }
                }
            } else if (observable == viewModel.getState()) {
                // Any state other than SENDING re-enables the fields, so they unlock again when
                // sending ends.
                setFieldsEnabled(viewModel.getState().get() != InviteState.SENDING);
            }
        }
    };

    private EditText userIdEdit;
    private TextInputLayout userIdLayout;
    /**
     * Both launchers are created in field initializers because the Activity Result API requires
     * registration before the fragment is created; registering later throws.
     */
    private final ActivityResultLauncher<Intent> pickEmailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (result) -> InputUserInfoFragment.this.onEmailPicked(result)

    );
    private final ActivityResultLauncher<Intent> pickPhoneLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (result) -> InputUserInfoFragment.this.onPhonePicked(result)

    );

    /**
     * Every view is null-checked because the state callback is registered in onCreate and can fire
     * before onViewCreated has found the views.
     */
    private void setFieldsEnabled(boolean enabled) {
        if (firstNameEdit != null) {
            firstNameEdit.setEnabled(enabled);
        }
        if (firstNameLayout != null) {
            firstNameLayout.setEnabled(enabled);
        }
        if (lastNameEdit != null) {
            lastNameEdit.setEnabled(enabled);
        }
        if (lastNameLayout != null) {
            lastNameLayout.setEnabled(enabled);
        }
        if (userIdEdit != null) {
            userIdEdit.setEnabled(enabled);
        }
        if (userIdLayout != null) {
            userIdLayout.setEnabled(enabled);
        }
        if (emailEdit != null) {
            emailEdit.setEnabled(enabled);
        }
        if (emailLayout != null) {
            emailLayout.setEnabled(enabled);
        }
        if (phoneNumberView != null) {
            phoneNumberView.setEnabled(enabled);
        }
    }

    private final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the EditText rather than s; the text is the same, and trimming means "  Ana "
            // is stored as "Ana".
            viewModel.getFirstName().set(firstNameEdit.getText().toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher lastNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            viewModel.getLastName().set(lastNameEdit.getText().toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher userIdTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The user ID text is stored untrimmed in the model's phone text field, not in a
            // separate user ID field.
            viewModel.getPhoneText().set(userIdEdit.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Besides copying the text, each edit clears the model's checked email and the inline
            // error, so a stale "already in use" message goes away as soon as the user types.
            viewModel.getEmail().set(emailEdit.getText().toString());
            viewModel.clearCheckedEmail();
            emailLayout.setErrorEnabled(false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Runs two queries: the picked Email data row for the address and contact ID, then the Data
     * table for that contact's structured-name row.
     */
    private void handleEmailContact(Uri uri) {
        if (uri == null) {
            return;
        }
        CursorLoader cursorLoader = new CursorLoader(requireContext(), uri, null, null, null, null);
        // get contact's email address
        Cursor c = cursorLoader.loadInBackground();
        // The picked URI names a single data row, so only the first row is read.
        if (c != null && c.moveToFirst()) {
            String myEmailAddress = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            String myContactId = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            //get contact's first and last name
            String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
            // The selection keeps only structured-name rows of the same contact. Rows are sorted
            // by given name, so if a contact has several name rows, the first in that order is
            // used.
            String where = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
            String[] whereParameters = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, myContactId};
            CursorLoader loader = new CursorLoader(requireContext(), ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            Cursor nc = loader.loadInBackground();
            String myFirstName = null;
            String myLastName = null;
            if (nc != null && nc.moveToNext()) {
                myFirstName = nc.getString(nc.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                myLastName = nc.getString(nc.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            }
            if (nc != null) {
                nc.close();
            }
            Log.i(TAG, "handleEmailContact: email={},family={},given={}", myEmailAddress, myLastName, myFirstName);
            // Null or empty values become "", so every field is overwritten even when the contact
            // lacks that part. Setting the text fires the text watchers, so the model's email and
            // names update too.
            emailEdit.setText(TextUtils.isEmpty(myEmailAddress) ? "" : myEmailAddress);
            firstNameEdit.setText(TextUtils.isEmpty(myFirstName) ? "" : myFirstName);
            lastNameEdit.setText(TextUtils.isEmpty(myLastName) ? "" : myLastName);
        }
        // The outer cursor is closed whether or not it had a row.
        if (c != null) {
            c.close();
        }
    }

    /**
     * Same two-query shape as handleEmailContact, but reads the Phone data row and writes the
     * number through the phone view. It does not check uri for null itself; onPhonePicked checks
     * it before calling.
     */
    private void handlePhoneContact(Uri uri) {
        CursorLoader cursorLoader = new CursorLoader(requireContext(), uri, null, null, null, null);
        // get contact's phone number
        Cursor c = cursorLoader.loadInBackground();
        if (c != null && c.moveToFirst()) {
            String myPhoneNUM = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
            String myContactId = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            //get contact's first and last name
            String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
            String where = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
            String[] whereParameters = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, myContactId};
            CursorLoader loader = new CursorLoader(requireContext(), ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            Cursor nc = loader.loadInBackground();
            String myFirstName = null;
            String myLastName = null;
            if (nc != null && nc.moveToNext()) {
                myFirstName = nc.getString(nc.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                myLastName = nc.getString(nc.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            }
            if (nc != null) {
                nc.close();
            }
            Log.i(TAG, "handlePhoneContact: phone={},family={},given={}", myPhoneNUM, myLastName, myFirstName);
            phoneNumberView.setE164PhoneNumber(TextUtils.isEmpty(myPhoneNUM) ? "" : myPhoneNUM);
            firstNameEdit.setText(TextUtils.isEmpty(myFirstName) ? "" : myFirstName);
            lastNameEdit.setText(TextUtils.isEmpty(myLastName) ? "" : myLastName);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * A missing arguments bundle counts as not editable, which prefills the fields from the model
     * and locks some of them in onViewCreated.
     */
    private boolean isEditable() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("editable");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // mRootView is a field inherited from the base class.
        mRootView = inflater.inflate(R.layout.fragment_input_user_info, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsInviteInternal = bundle.getBoolean("arg_is_invite_internal", false);
            mIsFromSendInvite = bundle.getBoolean("arg_is_from_send_invite", false);
        }
        Log.d(TAG, "onCreate: mIsInviteInternal={}, mIsFromSendInvite={}", mIsInviteInternal,
                mIsFromSendInvite);
        // Callbacks are added here, before any view exists, which is why setFieldsEnabled
        // null-checks and why onDestroy removes them.
        viewModel = new ViewModelProvider(requireActivity()).get(InviteViewModel.class);
        viewModel.setInviteInternal(mIsInviteInternal);
        viewModel.getMatchedMember().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getState().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.loadDefaultCountry();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabs);
        // Tabs are built before the views below are found, but no selection is handled until
        // onTabSelected is called at the end of this method.
        setupTabs();
        firstNameEdit = view.findViewById(R.id.et_fn);
        firstNameLayout = view.findViewById(R.id.ti_first_name);
        firstNameEdit.addTextChangedListener(nameTextWatcher);
        lastNameEdit = view.findViewById(R.id.et_ln);
        lastNameLayout = view.findViewById(R.id.ti_last_name);
        lastNameEdit.addTextChangedListener(lastNameTextWatcher);
        userIdLayout = view.findViewById(R.id.ti_user_id);
        // The user ID field shows when the group allows editing the display ID for this invite
        // type: client IDs for external invites, internal IDs for internal invites.
        if ((SessionManager.getInstance().getSessionInfo().getGroup().canEditClientDisplayId() && !mIsInviteInternal)
                || (SessionManager.getInstance().getSessionInfo().getGroup().canEditInternalDisplayId() && mIsInviteInternal)) {
            userIdLayout.setVisibility(View.VISIBLE);
        } else {
            userIdLayout.setVisibility(View.GONE);
        }
        userIdEdit = view.findViewById(R.id.et_user_id);
        userIdEdit.addTextChangedListener(userIdTextWatcher);
        emailEdit = view.findViewById(R.id.et_email);
        emailEdit.addTextChangedListener(emailTextWatcher);
        emailLayout = view.findViewById(R.id.ti_email);
        // Prefills from the model when not editable. If the first name is "Ana", it is shown and
        // the first and last name fields are both disabled; if it is empty, the last name is still
        // filled in but stays enabled.
        if (!isEditable()) {
            final String firstName = this.viewModel.getFirstName().get();
            boolean enable = true;
            if (!TextUtils.isEmpty(firstName)) {
                firstNameEdit.setText(firstName);
                firstNameEdit.setEnabled(false);
                enable = false;
            }

            final String lastName = this.viewModel.getLastName().get();
            lastNameEdit.setText(lastName);
            lastNameEdit.setEnabled(enable);

            final String phone = this.viewModel.getPhoneText().get();
            userIdEdit.setText(phone);
            // In this mode only the user ID layout is disabled, whatever text it holds. Email is
            // locked only when the model already has a non-empty address.
            userIdLayout.setEnabled(false);

            final String email = this.viewModel.getEmail().get();
            if (!TextUtils.isEmpty(email)) {
                emailEdit.setText(email);
                emailEdit.setEnabled(false);
            }
        }
        // The phone view is looked up after the prefill block, so that block never touches it.
        phoneNumberView = view.findViewById(R.id.epnv_input_ext_user);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this);

        View contactImportButton = (View) view.findViewById(R.id.container_import);
        contactImportButton.setOnClickListener(this);

        phoneNumberView.clearFocus();
        // setupTabs adds its listener only after the tabs exist, so the first tab's automatic
        // selection sends no callback. Calling onTabSelected here sets the field visibility and
        // usePhone for that tab.
        onTabSelected(tabLayout.getTabAt(0));
    }

    /**
     * The model outlives this fragment, so its callbacks must be removed here; otherwise the model
     * keeps a reference to this fragment and its views.
     */
    @Override
    public void onDestroy() {

        firstNameEdit.removeTextChangedListener(nameTextWatcher);
        lastNameEdit.removeTextChangedListener(lastNameTextWatcher);
        emailEdit.removeTextChangedListener(emailTextWatcher);

        viewModel.getMatchedMember().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getState().removeOnPropertyChangedCallback(propertyChangedCallback);

        tabLayout.removeOnTabSelectedListener(this);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // Hides the soft keyboard when the fragment stops being the visible page.
            DimenUtil.hideKeyboard(getContext(), firstNameEdit);
        }
    }

    /**
     * The argument keys written here must match those read in onCreate and isEditable.
     */
    public static Fragment newInstance(boolean editable, boolean isInviteInternal, boolean isFromSendInvite) {
        Fragment ret = new InputUserInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("editable", editable);
        bundle.putBoolean("arg_is_invite_internal", isInviteInternal);
        bundle.putBoolean("arg_is_from_send_invite", isFromSendInvite);
        ret.setArguments(bundle);
        return ret;
    }


    @Override
    public void onPhoneNumberChanged(PhoneNumber number) {
        this.viewModel.getPhoneNumber().setValue(number);
        viewModel.clearCheckedPhone();
        phoneNumberView.setErrorEnabled(false);
    }

    private void importContact() {
        int tabIndex = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        // Dispatch follows the selected tab's tag; a tab with neither tag does nothing.
        if ("email_addr".equals(tab.getTag())) {
            requestEmailPermission();
        } else if ("phone_num".equals(tab.getTag())) {
            requestPhonePermission();
        }
    }

    private void onEmailPicked(ActivityResult result) {
        Log.d(TAG, "mPickEmailLauncher result={}", result);
        // A cancelled or failed pick is ignored and leaves the fields unchanged.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        Uri contactData = data.getData();
        // A null URI is allowed here; handleEmailContact returns early on it.
        handleEmailContact(contactData);
    }

    private void onPhonePicked(ActivityResult result) {
        Log.d(TAG, "mPickPhoneLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        Uri uri = data.getData();
        // The null check is needed because handlePhoneContact has no guard of its own.
        if (uri != null) {
            handlePhoneContact(uri);
        }
    }

    private void pickEmailContact(int request) {
        Log.d(TAG, "pickEmailContact: ");
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The Email content type limits the picker to email entries, so the returned URI is a data
        // row with Email columns.
        intent.setDataAndType(Uri.parse("content://contacts"), ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        pickEmailLauncher.launch(intent);
    }

    private void pickPhoneContact(int request) {
        Log.d(TAG, "pickPhoneContact: ");
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The Phone content type limits the picker to phone entries, so the returned URI has Phone
        // columns.
        intent.setDataAndType(Uri.parse("content://contacts"), ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        pickPhoneLauncher.launch(intent);
    }

    /**
     * Tab tags "phone_num" and "email_addr" drive all later dispatch. When canInviteByPhone() is
     * true, the phone tab is tab 0 and the email tab follows only when canInviteByEmail() is true;
     * otherwise only the email tab is shown.
     */
    private void setupTabs() {
        int visibleTabCount;
        if (viewModel.canInviteByPhone()) {
            visibleTabCount = 0;
            tabLayout.addTab(tabLayout.newTab().setText(R.string.By_Phone).setTag("phone_num"));
            visibleTabCount++;
            if (viewModel.canInviteByEmail()) {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.By_Email).setTag("email_addr"));
                visibleTabCount++;
            }
        } else {
            tabLayout.addTab(
                    tabLayout.newTab().setText(R.string.By_Email).setTag("email_addr"));
            visibleTabCount = 1;
            if (viewModel.canInviteByPhone()) {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.By_Phone).setTag("phone_num"));
                visibleTabCount++;
            }
        }
        // Added after the tabs, so the automatic selection of the first tab is not delivered;
        // onViewCreated makes up for it.
        tabLayout.addOnTabSelectedListener(this);
        // Hide the tabs if visible tab count is less than 2
        tabLayout.setVisibility(visibleTabCount > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Switching tabs shows one contact field and hides the other. It also sets usePhone, which
        // is true only for "phone_num", and clears both inline errors so no error from the other
        // mode stays visible.
        Object tag = tab.getTag();
        if ("email_addr".equals(tag)) {
            phoneNumberView.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
        } else if ("phone_num".equals(tag)) {
            emailLayout.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.VISIBLE);
        }
        viewModel.getUsePhone().setValue("phone_num".equals(tag));
        emailLayout.setErrorEnabled(false);
        phoneNumberView.setErrorEnabled(false);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the import container is wired to this listener.
        if (id == R.id.container_import) {
            importContact();
        }
    }

    /**
     * Does nothing; the dialog closes on its own when the button is pressed.
     */
    private static void onClientAssignedDismiss(DialogInterface dialog, int which) {
    }


    private void onUserDeactivatedDismiss(DialogInterface dialog, int which) {
        // Sends a change notice to observers of the model's phone mode without changing its value.
        this.viewModel.getPhoneMode().notifyChange();
    }

    private void onUserExistsContinue(DialogInterface dialogInterface, int which) {
        // Continuing sends the invite even though the existing user's name differs.
        viewModel.sendInvite();
    }

    private void onUserExistsCancel(DialogInterface dialogInterface, int which) {
        Log.d(TAG, "showUserExistsWithDiffNameError: mIsFromSendInvite={}",
                mIsFromSendInvite);
        // Only in the send-invite flow does cancelling broadcast "action_close_activity" locally
        // and finish the activity; otherwise the dialog just closes.
        if (mIsFromSendInvite) {
            Intent intent = new Intent("action_close_activity");
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            requireActivity().finish();
        }
    }

    /**
     * Shown for CLIENT_ALREADY_ASSIGNED_TO_YOU; its only button dismisses it.
     */
    private void showClientAssignedError() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.error_client_assigned);
        builder.setMessage(R.string.error_client_assigned_msg);
        builder.setPositiveButton(R.string.Dismiss, InputUserInfoFragment::onClientAssignedDismiss);
        builder.show();
    }

    private void showUserDeactivatedError() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.error_user_deactivated);
        builder.setMessage(R.string.error_user_deactivated_msg);
        builder.setPositiveButton(R.string.Dismiss, this::onUserDeactivatedDismiss);
        builder.show();
    }

    private void showUserExistsError(@Nullable UserBase user) {
        // With no matched user there is nothing to show, so a USER_ALREADY_EXISTS_WITH_DIFF_NAME
        // status with a null member produces no dialog.
        if (user == null) {
            Log.d(TAG, "showUserExistsWithDiffNameError: user not exists");
            return;
        }

        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.error_user_exists);
        // The message names the matched user's email or formatted phone, depending on which
        // contact field is on screen; if neither is shown, the dialog has a title but no message.
        if (emailLayout.isShown()) {
            builder.setMessage(getString(R.string.error_email_exists_with_diff_name, user.getName(), user.getEmail()));
        } else if (phoneNumberView.isShown()) {
            builder.setMessage(getString(R.string.error_phone_number_exists_with_diff_name, user.getName(), PhoneFormatter.formatPhoneNumber(user.getPhoneNumber())));
        }
        builder.setPositiveButton(R.string.Continue, this::onUserExistsContinue);
        builder.setNegativeButton(R.string.Cancel, this::onUserExistsCancel);
        builder.show();
    }

    private void requestEmailPermission() {
        // Both requests go through the same permission helper with the same request code. The
        // helper passes that code to the pick method, which ignores it.
        mPermissionHelper.requestPermission(requireContext(), 20130, this::pickEmailContact);
    }

    private void requestPhonePermission() {
        // Shares the email request's code, so the two requests differ only in which pick method
        // runs afterward.
        mPermissionHelper.requestPermission(requireContext(), 20130, this::pickPhoneContact);
    }
}
