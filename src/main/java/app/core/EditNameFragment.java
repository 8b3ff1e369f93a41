/*
 * Screen for editing a user's first and last name, saved through EditNamePresenterImpl. onCreate
 * unwraps the user from the arguments and hands it to the presenter, and onViewCreated fills both
 * fields and then attaches the view. Text watchers keep the Done menu item enabled only while the
 * fields differ from the stored names. Done locks the fields and asks the presenter to save, and
 * onSaveResult either finishes the activity with RESULT_OK or unlocks everything and shows an
 * error alert.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import core.AppContext;
import util.StringUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;

public class EditNameFragment extends PresenterFragment<EditNamePresenter> implements EditNameView {
    private Toolbar toolbar;
    private TextInputLayout firstNameLayout;
    private TextInputEditText firstNameEdit;
    private TextInputLayout lastNameLayout;
    private TextInputEditText lastNameEdit;
    private MenuItem doneMenuItem;

    /**
     * The name as it was when the screen opened, and the object given to the presenter through
     * setData; null when the arguments carry no UserObjectVO.
     */
    private UserBase user;

    /**
     * Compares the raw, untrimmed field text with the stored names, so any difference enables
     * Done. With Ann/Lee stored, typing Anna enables it, and deleting the last a disables it
     * again. Both watchers call this, including when onViewCreated sets the initial text.
     */
    private void onNameChanged() {
        String fn = firstNameEdit.getText().toString();
        String ln = lastNameEdit.getText().toString();
        if (fn.equals(this.user.getFirstName())
                && ln.equals(this.user.getLastName())) {
            this.setDoneEnabled(false);
        } else {
            this.setDoneEnabled(true);
        }
    }

    private void setupToolbar() {
        if (V1() != null) {
            ((AppCompatActivity)V1()).setSupportActionBar(toolbar);
            ((AppCompatActivity)V1()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Null-checked because the watchers can fire from setText in onViewCreated before
     * onCreateOptionsMenu has stored the menu item.
     */
    private void setDoneEnabled(boolean enabled) {
        if (this.doneMenuItem != null) {
            this.doneMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Called by the presenter when the save finishes. On failure it reverses the locking done in
     * onOptionsItemSelected so the user can retry.
     */
    @Override
    public void onSaveResult(boolean success) {
        if (success) {
            V1().setResult(Activity.RESULT_OK);
            V1().finish();
        } else {
            this.setDoneEnabled(true);
            this.firstNameLayout.setEnabled(true);
            this.lastNameLayout.setEnabled(true);
            UiUtils.showErrorAlert(V1(), null);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Arguments are optional; without a parcelled UserObjectVO the user stays null and is
        // passed to the presenter as null.
        if (getArguments() != null) {
            UserObjectVO userVo = org.parceler.Parcels.unwrap(getArguments().getParcelable("UserObjectVO"));
            if (userVo != null) {
                this.user = userVo.toUserObject();
            }
        }

        // The presenter is built and given its data here, before any view exists; the view is
        // attached only at the end of onViewCreated.
        presenter = new EditNamePresenterImpl();
        presenter.setData(this.user);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_edit_client_name, menu);
        this.doneMenuItem = menu.findItem(R.id.menu_edit);
        // Done starts disabled because the fields hold the unchanged names until the user edits
        // them.
        this.setDoneEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            V1().finish();
            return true;
        }

        // Only the first name is required: whitespace-only input gets the Required field error,
        // while the last name may be blank. Both names are trimmed before saving, so " Ann " is
        // sent as "Ann".
        if (id == R.id.menu_edit) {
            String fn = firstNameEdit.getText().toString();
            String ln = lastNameEdit.getText().toString();
            if (!StringUtils.isEmpty(fn) && !StringUtils.isEmpty(fn.trim())) {
                if (this.presenter != null) {
                    // Fields and Done stay locked during the request; onSaveResult unlocks them on
                    // failure or closes the screen on success.
                    this.firstNameLayout.setEnabled(false);
                    this.lastNameLayout.setEnabled(false);
                    this.setDoneEnabled(false);
                    ((EditNamePresenter)this.presenter).saveName(fn.trim(), ln.trim());
                }
            } else if (StringUtils.isEmpty(fn) || StringUtils.isEmpty(fn.trim())) {
                this.firstNameLayout.setError(AppContext.getString(R.string.Required_field));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        this.setupToolbar();

        this.firstNameLayout = view.findViewById(R.id.ti_first_name);
        this.firstNameEdit = view.findViewById(R.id.et_fn);
        this.firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onNameChanged();
                // Typing a non-empty first name clears the Required field error set by the Done
                // handler.
                if (!StringUtils.isEmpty(s.toString())) {
                    firstNameLayout.setErrorEnabled(false);
                }
            }
        });
        this.lastNameEdit = view.findViewById(R.id.et_ln);
        this.lastNameLayout = view.findViewById(R.id.ti_last_name);
        this.lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onNameChanged();
            }
        });

        // Init data
        if (this.user != null) {
            // setText triggers the watchers above, which compare against the same names and leave
            // Done off. The presenter is attached only after the fields are filled.
            this.firstNameEdit.setText(this.user.getFirstName());
            this.lastNameEdit.setText(this.user.getLastName());
        }

        ((EditNamePresenter)presenter).attachView(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_name, container, false);
    }
}
