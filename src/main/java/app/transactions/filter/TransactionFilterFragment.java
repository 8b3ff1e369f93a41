/*
 * Drives a screen that narrows a transaction list by type, beneficiary, currency, creation date
 * range, due date range and amount. The state lives in selection lists, epoch-millisecond range
 * fields and amount strings. Each update*Text method renders one of them into its summary row,
 * sets the matching has*Filter flag, and recounts the flags through updateResetButton to label
 * Reset and enable the result button. List pickers are requested from the host through
 * TransactionFilterListener and answered through onPickerResult, while date ranges use an in-place
 * dialog. restoreFilters reads saved conditions back from the arguments, and buildFilterList turns
 * the current state into TaskCondition objects for the listener.
 */
package app.transactions.filter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.calendar.DatePickerDialog;
import core.AppContext;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for every row, and as the TaskListView that the presenter fills
 * with option lists.
 */
public class TransactionFilterFragment extends PresenterFragment<TaskListPresenter>
        implements TaskListView, View.OnClickListener {
    public static final String TAG = TransactionFilterFragment.class.getSimpleName();
    private View amountSelectLayout;
    private MaterialButton showResultButton;
    private TextView typesText;
    private TextView beneficiariesText;
    private TextView currencyText;
    private TextView dateCreatedText;
    private TextView dueDateText;
    private TextView amountText;
    private TextView resetText;
    private TextInputEditText minAmountEdit;
    private TextInputEditText maxAmountEdit;
    private TextInputLayout minAmountLayout;
    private TextInputLayout maxAmountLayout;
    private TextWatcher amountTextWatcher;
    private TextView errorText;
    /**
     * The option lists offered in the pickers stay null until the presenter calls showViewers,
     * showAssignees and showFollowers, which happens only after the views are bound.
     */
    private List<String> typeOptions;
    /**
     * Each selection stays null until a restore or a picker result sets it. The update methods
     * treat null and empty alike, as no filter for that row.
     */
    private List<String> selectedTypes;
    private List<String> beneficiaryOptions;
    private List<String> selectedBeneficiaries;
    private List<String> currencyOptions;
    private List<String> selectedCurrencies;
    /**
     * These flags record whether each row is active. Only the update methods keep them in sync,
     * and updateResetButton counts them.
     */
    private boolean hasTypeFilter = false;
    /**
     * Range bounds are in epoch milliseconds, and 0 means unset. A range counts only when both of
     * its ends are non-zero.
     */
    private long dateCreatedFrom = 0;
    private long dateCreatedTo = 0;
    private long dueDateFrom = 0;
    private long dueDateTo = 0;
    private boolean hasBeneficiaryFilter = false;
    private boolean hasDueDateFilter = false;
    private boolean hasAmountFilter = false;
    private boolean hasDateCreatedFilter = false;
    private boolean hasCurrencyFilter = false;
    private List<String> typesBuffer = new ArrayList<>();
    private List<String> beneficiariesBuffer = new ArrayList<>();
    /**
     * Raw text of the amount bounds, empty when a bound is absent. buildFilterList reads these
     * strings, not the edit fields.
     */
    private String amountMinText = "";
    private String amountMaxText = "";

    // Condition types: 100 type, 101 beneficiary, 102 date created, 103 due date, 104 amount, 105 currency
    public void restoreFilters() {
        // Requires arguments to be set. It runs from onViewCreated after every view is found,
        // because the update calls below write into those views. List-type conditions accumulate,
        // so two saved type conditions restore as a two-item selection.
        if (getArguments().containsKey("arg_transaction_filter")) {
            List<TaskCondition> conditions = (List) getArguments().getSerializable("arg_transaction_filter");

            if (conditions != null && !conditions.isEmpty()) {
                for (TaskCondition condition : conditions) {
                    if (condition.getType() == 100) {
                        // Each list is created only when a matching condition appears, so a
                        // category with no saved condition stays null and renders as All.
                        if (this.selectedTypes == null) {
                            this.selectedTypes = new ArrayList<>();
                        }
                        this.selectedTypes.add(condition.getDisplayText());
                    } else if (condition.getType() == 101) {
                        if (this.selectedBeneficiaries == null) {
                            this.selectedBeneficiaries = new ArrayList<>();
                        }
                        this.selectedBeneficiaries.add(condition.getDisplayText());
                    } else if (condition.getType() == 105) {
                        if (this.selectedCurrencies == null) {
                            this.selectedCurrencies = new ArrayList<>();
                        }
                        this.selectedCurrencies.add(condition.getDisplayText());
                    } else if (condition.getType() == 102) {
                        // If the saved list holds two conditions of the same range type, the later
                        // one overwrites the earlier one.
                        this.dateCreatedFrom = condition.getStartTime();
                        this.dateCreatedTo = condition.getEndTime();
                    } else if (condition.getType() == 103) {
                        this.dueDateFrom = condition.getStartTime();
                        this.dueDateTo = condition.getEndTime();
                    } else if (condition.getType() == 104) {
                        amountMinText = condition.getLowerBound();
                        amountMaxText = condition.getUpperBound();
                    }
                }
                // Every condition is read before any row is rendered, so the order of conditions
                // inside the saved list does not change the result.
                updateTypeText();
                updateBeneficiaryText();
                updateCurrencyText();
                updateDateCreatedText();
                updateDueDateText();

                // When no currency was restored, updateCurrencyText above calls hideAmountSelect,
                // whose updateAmountText reads the still-empty edit fields and clears both amount
                // strings. So this branch runs only when at least one currency condition was
                // present.
                if (!TextUtils.isEmpty(amountMinText) || !TextUtils.isEmpty(amountMaxText)) {
                    // Setting the text fires the validation watchers added in onViewCreated.
                    // showAmountFilter then reads both fields back into the amount summary.
                    minAmountEdit.setText(amountMinText);
                    maxAmountEdit.setText(amountMaxText);
                    showAmountFilter();
                }
            }
        }
    }

    /**
     * Shows the created range as two formatted dates joined by " - ", or Any when either bound is
     * 0, and sets hasDateCreatedFilter to match.
     */
    public void updateDateCreatedText() {
        if (this.dateCreatedFrom != 0 && this.dateCreatedTo != 0) {
            String str = DateUtils.formatDateTime(AppContext.getInstance().getContext(), this.dateCreatedFrom, 20) + " - " + DateUtils.formatDateTime(AppContext.getInstance().getContext(), this.dateCreatedTo, 20);
            this.dateCreatedText.setText(str);
            this.hasDateCreatedFilter = true;
        } else {
            this.dateCreatedText.setText(R.string.Any);
            this.hasDateCreatedFilter = false;
        }
        this.updateResetButton();
    }

    /**
     * Applies the same rule as the created range to the due date fields.
     */
    public void updateDueDateText() {
        if (this.dueDateFrom != 0 && this.dueDateTo != 0) {
            String str = DateUtils.formatDateTime(AppContext.getInstance().getContext(), this.dueDateFrom, 20) + " - " + DateUtils.formatDateTime(AppContext.getInstance().getContext(), this.dueDateTo, 20);
            this.dueDateText.setText(str);
            this.hasDueDateFilter = true;
        } else {
            this.dueDateText.setText(R.string.Any);
            this.hasDueDateFilter = false;
        }
        this.updateResetButton();
    }

    /**
     * Shows All for a null or empty selection and the name itself for a single item. For more
     * items it shows a count: three beneficiaries render R.string.Selected formatted with 3.
     */
    public void updateBeneficiaryText() {
        if (this.selectedBeneficiaries != null) {
            if (this.selectedBeneficiaries.isEmpty()) {
                this.beneficiariesText.setText(R.string.All);
                this.hasBeneficiaryFilter = false;
            } else if (this.selectedBeneficiaries.size() == 1) {
                this.beneficiariesText.setText(this.selectedBeneficiaries.get(0));
                this.hasBeneficiaryFilter = true;
            } else {
                this.beneficiariesText.setText(AppContext.formatString(R.string.Selected, this.selectedBeneficiaries.size()));
                this.hasBeneficiaryFilter = true;
            }
        } else {
            this.beneficiariesText.setText(R.string.All);
            this.hasBeneficiaryFilter = false;
        }
        this.updateResetButton();
    }

    // ------------------------------------Currency views---------------------------------------
    public void updateCurrencyText() {
        // Unlike the other rows, a null or empty currency selection also hides the amount inputs
        // and re-renders the amount summary, because that summary is labelled with the first
        // selected currency.
        if (this.selectedCurrencies != null) {
            if (this.selectedCurrencies.isEmpty()) {
                this.currencyText.setText(R.string.All);
                this.hasCurrencyFilter = false;
                hideAmountSelect();
            } else if (this.selectedCurrencies.size() == 1) {
                this.currencyText.setText(this.selectedCurrencies.get(0));
                this.hasCurrencyFilter = true;
            } else {
                this.currencyText.setText(AppContext.formatString(R.string.Selected, this.selectedCurrencies.size()));
                this.hasCurrencyFilter = true;
            }
        } else {
            this.currencyText.setText(R.string.All);
            this.hasCurrencyFilter = false;
            hideAmountSelect();
        }
        this.updateResetButton();
    }

    /**
     * Uses the same three cases as the beneficiary row, applied to types.
     */
    public void updateTypeText() {
        if (this.selectedTypes != null) {
            if (this.selectedTypes.isEmpty()) {
                this.hasTypeFilter = false;
                this.typesText.setText(R.string.All);
            } else if (this.selectedTypes.size() == 1) {
                this.typesText.setText(this.selectedTypes.get(0));
                this.hasTypeFilter = true;
            } else {
                this.typesText.setText(AppContext.formatString(R.string.Selected, this.selectedTypes.size()));
                this.hasTypeFilter = true;
            }
        } else {
            this.typesText.setText(R.string.All);
            this.hasTypeFilter = false;
        }
        this.updateResetButton();
    }

    /**
     * The host callback. Every use is null-checked, so with no listener the pickers open nothing
     * and no result is delivered, but the result button still pops the back stack.
     */
    private TransactionFilterListener listener = null;

    /**
     * Routes a picker answer by the request code that onClick or openCurrencyPicker put in the
     * bundle: 201 for types, 202 for beneficiaries, 203 for currencies. Any other code is ignored.
     * The given list reference becomes the selection itself.
     */
    public void onPickerResult(int requestCode, List<String> selected) {
        if (requestCode == 201) {
            selectedTypes = selected;
            updateTypeText();
        } else if (requestCode == 202) {
            selectedBeneficiaries = selected;
            updateBeneficiaryText();
        } else if (requestCode == 203) {
            selectedCurrencies = selected;
            updateCurrencyText();
        }
    }

    public void setListener(TransactionFilterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked row or button. All of these ids are registered in
        // onViewCreated.
        int id = view.getId();
        if (id == R.id.layout_trans_type) {
            // The picker bundle carries the option list, the current selection (possibly null), a
            // multiple-choice mode string and the request code that later comes back to
            // onPickerResult.
            Bundle now = new Bundle();
            now.putStringArrayList("arg_data", (ArrayList<String>) typeOptions);
            now.putStringArrayList("arg_select", (ArrayList<String>) selectedTypes);
            now.putString("arg_choose", "multiple_choiceMode");
            now.putInt("arg_request_code", 201);
            if (listener != null) {
                listener.onPickerRequest(now);
            }
        } else if (id == R.id.layout_beneficiarys) {
            Bundle now = new Bundle();
            now.putStringArrayList("arg_data", (ArrayList<String>) beneficiaryOptions);
            now.putStringArrayList("arg_select", (ArrayList<String>) selectedBeneficiaries);
            now.putString("arg_choose", "multiple_choiceMode");
            now.putInt("arg_request_code", 202);
            if (listener != null) {
                listener.onPickerRequest(now);
            }
        } else if (id == R.id.layout_currency) {
            openCurrencyPicker();
        } else if (id == R.id.layout_date_created) {
            // The dialog is seeded with the current range. With no range set, both calendars sit
            // at epoch 0.
            Calendar now = Calendar.getInstance(Locale.getDefault());
            now.setTimeInMillis(dateCreatedFrom);
            Calendar dueDateTo = Calendar.getInstance(Locale.getDefault());
            dueDateTo.setTimeInMillis(this.dateCreatedTo);
            showDateRangePicker(new DatePickerDialog.RangeSelectListener() {
                @Override
                public void onRangeSelected(List<Calendar> dates, boolean confirmed) {
                    // A null list or a list of fewer than two dates clears the range. Otherwise
                    // the first and last entries become the bounds: a list of five days gives from
                    // = day one and to = day five.
                    if ((dates != null) && (dates.size() > 1)) {
                        TransactionFilterFragment.this.dateCreatedFrom = ((Calendar) dates.get(0)).getTimeInMillis();
                        TransactionFilterFragment.this.dateCreatedTo = ((Calendar) dates.get(dates.size() - 1)).getTimeInMillis();
                    } else {
                        TransactionFilterFragment.this.dateCreatedFrom = TransactionFilterFragment.this.dateCreatedTo = 0L;
                    }

                    TransactionFilterFragment.this.updateDateCreatedText();
                }
            }, now, dueDateTo);
        } else if (id == R.id.layout_due_date) {
            Calendar now = Calendar.getInstance(Locale.getDefault());
            now.setTimeInMillis(dueDateFrom);
            Calendar dueDateTo = Calendar.getInstance(Locale.getDefault());
            dueDateTo.setTimeInMillis(this.dueDateTo);
            showDateRangePicker(new DatePickerDialog.RangeSelectListener() {
                @Override
                public void onRangeSelected(List<Calendar> dates, boolean confirmed) {
                    // Handles the result like the created range, but writes the due date fields.
                    if ((dates != null) && (dates.size() > 1)) {
                        TransactionFilterFragment.this.dueDateFrom = dates.get(0).getTimeInMillis();
                        TransactionFilterFragment.this.dueDateTo = dates.get(dates.size() - 1).getTimeInMillis();
                    } else {
                        TransactionFilterFragment.this.dueDateFrom = TransactionFilterFragment.this.dueDateTo = 0L;
                    }

                    TransactionFilterFragment.this.updateDueDateText();
                }
            }, now, dueDateTo);
        } else if (id == R.id.layout_amount) {
            showAmountFilter();
        } else if (id == R.id.tv_reset) {
            // Clears every filter. Each update call recounts the flags; the amount flag is cleared
            // both by resetAmountFilter and by updateCurrencyText through hideAmountSelect. So
            // Reset ends disabled with its plain label, and the result button ends disabled too.
            selectedTypes = null;
            updateTypeText();
            selectedBeneficiaries = null;
            updateBeneficiaryText();
            resetAmountFilter();
            selectedCurrencies = null;
            updateCurrencyText();
            dateCreatedFrom = dateCreatedTo = 0L;
            updateDateCreatedText();
            dueDateFrom = dueDateTo = 0L;
            updateDueDateText();
            this.updateResetButton();
        } else if (id == R.id.btn_show_result) {
            // The list is built from the current state and delivered first. Then the top
            // back-stack entry is popped to leave the screen.
            if (listener != null) {
                listener.onFilterResult(buildFilterList());
            }

            V1().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * The amount summary appends the first selected currency, so the inputs open only when a
     * currency is selected. Otherwise the user is asked to set one. Each call registers
     * amountTextWatcher on both edits so that typing refreshes the summary.
     */
    private void showAmountFilter() {
        if (selectedCurrencies != null && !selectedCurrencies.isEmpty()) {
            amountSelectLayout.setVisibility(View.VISIBLE);
            updateAmountText();
            minAmountEdit.addTextChangedListener(amountTextWatcher);
            maxAmountEdit.addTextChangedListener(amountTextWatcher);
        } else {
            showCurrencyRequiredDialog();
        }
    }

    /**
     * Reacts only to the currency-required dialog, identified by the tag given in
     * showCurrencyRequiredDialog. Its Set button opens the currency picker.
     */
    @Override
    public void onClickPositive(CommonDialog commonDialog) {
        super.onClickPositive(commonDialog);
        if ("tag_alert_currency".equals(commonDialog.getTag())) {
            openCurrencyPicker();
        }
    }

    // ------------------------------------Open Currency Picker---------------------------------------
    private void openCurrencyPicker() {
        // Unlike the type and beneficiary pickers, this bundle has no arg_choose entry. The answer
        // comes back through onPickerResult with code 203.
        Bundle now = new Bundle();
        now.putStringArrayList("arg_data", (ArrayList<String>) currencyOptions);
        now.putStringArrayList("arg_select", (ArrayList<String>) selectedCurrencies);
        now.putInt("arg_request_code", 203);

        if (listener != null) {
            listener.onPickerRequest(now);
        }
    }

    /**
     * Hides the inputs but keeps their text, then re-derives the summary and the amount strings
     * from whatever the edits still hold.
     */
    private void hideAmountSelect() {
        amountSelectLayout.setVisibility(View.GONE);
        updateAmountText();
    }

    /**
     * The edits are emptied while amountTextWatcher is still attached, which re-renders the
     * summary as Any. The watcher is removed afterwards, so later typing leaves the summary alone
     * until showAmountFilter attaches it again.
     */
    private void resetAmountFilter() {
        amountSelectLayout.setVisibility(View.GONE);
        amountMinText = amountMaxText = "";
        amountText.setText(getString(R.string.Any));
        hasAmountFilter = false;
        minAmountEdit.setText("");
        maxAmountEdit.setText("");
        minAmountEdit.removeTextChangedListener(amountTextWatcher);
        maxAmountEdit.removeTextChangedListener(amountTextWatcher);
    }

    /**
     * Derives the summary and the stored amount strings from the edit fields. Two empty fields
     * give Any and no filter. One filled side gives a less-than or greater-than label, and two
     * give a dash range. For example, an empty min and a max of "500" with EUR as the first
     * selected currency render less_than_x formatted with "500", followed by " EUR", and store
     * amountMaxText "500".
     */
    private void updateAmountText() {
        String minValue = minAmountEdit.getText().toString();
        String maxValue = maxAmountEdit.getText().toString();

        hasAmountFilter = true;

        if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {
            amountMinText = amountMaxText = "";
            amountText.setText(getString(R.string.Any));
            hasAmountFilter = false;
        } else if (TextUtils.isEmpty(minValue)) {
            amountMinText = "";
            amountMaxText = maxValue;
            amountText.setText(AppContext.formatString(R.string.less_than_x, maxValue) + " " + selectedCurrencies.get(0));
        } else if (TextUtils.isEmpty(maxValue)) {
            amountMinText = minValue;
            amountMaxText = "";
            amountText.setText(AppContext.formatString(R.string.greater_than_x, minValue) + " " + selectedCurrencies.get(0));
        } else {
            amountMinText = minValue;
            amountMaxText = maxValue;
            String minAmount = minValue + " " + selectedCurrencies.get(0);
            String maxAmount = maxValue + " " + selectedCurrencies.get(0);
            amountText.setText(AppContext.formatString(R.string.x_dash_x, minAmount, maxAmount));
        }
        updateResetButton();
    }

    // ------------------------------------Date range Picker---------------------------------------
    private void showDateRangePicker(DatePickerDialog.RangeSelectListener rangeSelectListener,
                                     Calendar startDate, Calendar endDate) {
        // Passes null as the handler of every action button and relies on rangeSelectListener for
        // the outcome. startDate and endDate are given as the preselected range.
        new DatePickerDialog.Builder(V1())
                .setSelectionMode(3)
                .setSelectionColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0))
                .setPositiveAction(AppContext.getString(R.string.OK).toUpperCase(), null)
                .setNegativeAction(AppContext.getString(R.string.Cancel).toUpperCase(), null)
                .setNeutralAction(AppContext.getString(R.string.Clear).toUpperCase(), null)
                .setTitleText(AppContext.getString(R.string.Select_Date))
                .setRangeSelectListener(rangeSelectListener)
                .setDateRange(startDate, endDate)
                .show();
    }

    // ------------------------------------Required Currency set---------------------------------------
    private void showCurrencyRequiredDialog() {
        // Both buttons report back to this fragment, and the tag lets onClickPositive tell this
        // dialog apart from others.
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(V1());
        String title = AppContext.getString(R.string.Set_currency_to_continue);
        String message = AppContext.getString(R.string.To_filter_by_amount_please_select_a_currency);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Set, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "tag_alert_currency");
    }

    private void updateResetButton() {
        // Counts the active rows from the six has* flags. A type selection plus a due date range
        // gives 2, so Reset shows Reset_x formatted with 2 and both controls are enabled. With 0,
        // both controls are disabled. The null checks let this run before these two views are
        // found.
        int count = hasTypeFilter ? 1 : 0;
        if (hasBeneficiaryFilter) {
            ++count;
        }

        if (hasDueDateFilter) {
            ++count;
        }

        if (hasAmountFilter) {
            ++count;
        }

        if (hasDateCreatedFilter) {
            ++count;
        }

        if (hasCurrencyFilter) {
            ++count;
        }

        if (count > 0) {
            if (this.resetText != null) {
                this.resetText.setEnabled(true);
                this.resetText.setText(AppContext.formatString(R.string.Reset_x, count));
            }

            if (this.showResultButton != null) {
                this.showResultButton.setEnabled(true);
            }
        } else {
            if (this.resetText != null) {
                this.resetText.setEnabled(false);
                this.resetText.setText(this.getString(R.string.Reset));
            }

            if (this.showResultButton != null) {
                this.showResultButton.setEnabled(false);
            }
        }

    }

    /**
     * Shows errorText only when both edits hold numbers and min exceeds max, for example "80" and
     * "20". An empty side or non-numeric text hides it, and the error state of both input layouts
     * is switched off on every call.
     */
    private void validateAmountRange(TextInputEditText minEdit, TextInputLayout minLayout) {
        String mMin = minAmountEdit.getText().toString();
        String mMax = maxAmountEdit.getText().toString();

        minAmountLayout.setErrorEnabled(false);
        maxAmountLayout.setErrorEnabled(false);

        if (!TextUtils.isEmpty(mMin) && !TextUtils.isEmpty(mMax)) {
            try {
                if (Double.valueOf(mMin) > Double.valueOf(mMax)) {
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    errorText.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                errorText.setVisibility(View.GONE);
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window while the soft keyboard is shown, so the amount inputs
        // can stay in view.
        V1().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A missing arguments bundle or a missing key gives false. The presenter passes this flag
        // to every option query.
        boolean isClosed = getArguments() != null
                && getArguments().containsKey("arg_closed")
                ? getArguments().getBoolean("arg_closed")
                : false;

        // Created here, before any view exists, so showAmountFilter and resetAmountFilter add and
        // remove this same instance.
        amountTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAmountText();
            }
        };

        // setData runs here, while attachView runs only at the end of onViewCreated. So the option
        // lists arrive after the views are bound and restored.
        presenter = new TransactionFilterPresenterImpl();
        presenter.setData(isClosed);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = layoutInflater.inflate(R.layout.fragment_transaction_filter, container, false);
        return this.mRootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears any items already in the menu before the superclass adds its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onViewCreated(View rootView, Bundle bundle) {
        super.onViewCreated(rootView, bundle);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The layout's toolbar becomes the action bar with an up arrow. The options menu is
        // switched on only when an action bar is present.
        AppCompatActivity activity = (AppCompatActivity) this.V1();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        resetText = rootView.findViewById(R.id.tv_reset);
        resetText.setOnClickListener(this);
        // Starts disabled, and updateResetButton enables it once any filter is active.
        resetText.setEnabled(false);

        showResultButton = rootView.findViewById(R.id.btn_show_result);
        showResultButton.setOnClickListener(this);

        typesText = rootView.findViewById(R.id.tv_types);
        rootView.findViewById(R.id.layout_trans_type).setOnClickListener(this);
        beneficiariesText = rootView.findViewById(R.id.tv_beneficiarys);
        rootView.findViewById(R.id.layout_beneficiarys).setOnClickListener(this);
        rootView.findViewById(R.id.layout_currency).setOnClickListener(this);
        currencyText = rootView.findViewById(R.id.tv_currency);

        rootView.findViewById(R.id.layout_date_created).setOnClickListener(this);
        dateCreatedText = rootView.findViewById(R.id.tv_date_created);

        rootView.findViewById(R.id.layout_due_date).setOnClickListener(this);
        dueDateText = rootView.findViewById(R.id.tv_due_date);

        rootView.findViewById(R.id.layout_amount).setOnClickListener(this);
        amountText = rootView.findViewById(R.id.tv_amount);
        amountSelectLayout = rootView.findViewById(R.id.layout_amount_select);
        errorText = rootView.findViewById(R.id.tv_error);

        minAmountLayout = rootView.findViewById(R.id.text_input_layout_min);
        minAmountEdit = rootView.findViewById(R.id.edit_amount_min);
        // Focus changes and edits in either amount field re-run validateAmountRange, so the
        // min-above-max error follows the typed values.
        minAmountEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                validateAmountRange(minAmountEdit, minAmountLayout);
            }
        });

        minAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateAmountRange(minAmountEdit, minAmountLayout);
            }
        });

        maxAmountLayout = rootView.findViewById(R.id.text_input_layout_max);
        maxAmountEdit = rootView.findViewById(R.id.edit_amount_max);
        maxAmountEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                validateAmountRange(minAmountEdit, minAmountLayout);
            }
        });

        maxAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateAmountRange(maxAmountEdit, maxAmountLayout);
            }
        });

        // Must follow every findViewById call, because restoring writes into these views.
        // Attaching the presenter afterwards fills the option lists.
        restoreFilters();
        presenter.attachView(this);
    }

    @Override
    public void showViewers(List<String> options) {
        // Receives the sub_category values loaded by the presenter and offers them as the type
        // picker's options.
        typeOptions = options;
    }

    @Override
    public void showAssignees(List<String> assignees) {
        // Receives the beneficiary values loaded by the presenter and offers them in the
        // beneficiary picker.
        beneficiaryOptions = assignees;
    }

    @Override
    public void showFollowers(List<String> followers) {
        // Receives the currency values loaded by the presenter and offers them in the currency
        // picker.
        currencyOptions = followers;
    }

    // ------------------------------------Filter list items---------------------------------------
    public ArrayList<TaskCondition> buildFilterList() {
        // Conditions are added in this order: types, beneficiaries, created range, due range,
        // amount, currencies, with one condition per selected list item. A null selection adds
        // nothing.
        ArrayList<TaskCondition> filterList = new ArrayList<>();

        // Categories
        if (selectedTypes != null) {
            for (String category : selectedTypes) {
                TaskCondition condition = new TaskCondition(100, category);
                filterList.add(condition);
            }
        }

        // Beneficiaries
        if (selectedBeneficiaries != null) {
            for (String beneficiary : selectedBeneficiaries) {
                TaskCondition condition = new TaskCondition(101, beneficiary);
                filterList.add(condition);
            }
        }

        // DateCreated
        if (dateCreatedFrom != 0 && dateCreatedTo != 0) {
            // A range is added only when both of its bounds are non-zero.
            TaskCondition condition = new TaskCondition(102, dateCreatedFrom, dateCreatedTo);
            filterList.add(condition);
        }

        // Due date
        if (dueDateFrom != 0 && dueDateTo != 0) {
            TaskCondition condition = new TaskCondition(103, dueDateFrom, dueDateTo);
            filterList.add(condition);
        }

        // Amount: only a valid range or a single bound is added
        if ((!TextUtils.isEmpty(amountMinText) && !TextUtils.isEmpty(amountMaxText)) &&
                isAmountRangeValid(amountMinText, amountMaxText) ||
                (!TextUtils.isEmpty(amountMinText) && TextUtils.isEmpty(amountMaxText)) ||
                (TextUtils.isEmpty(amountMinText) && !TextUtils.isEmpty(amountMaxText))) {
            // For example, a min of "10" with a max of "5" fails isAmountRangeValid and is left
            // out, while a min of "10" with an empty max is kept. setUnit is then called once for
            // each selected currency, in list order.
            TaskCondition condition = new TaskCondition(104, amountMinText, amountMaxText);
            if (selectedCurrencies != null) {
                for (String unit : selectedCurrencies) {
                    condition.setUnit(unit);
                }
            }
            filterList.add(condition);
        }

        // Currency
        if (selectedCurrencies != null) {
            for (String currency : selectedCurrencies) {
                TaskCondition condition = new TaskCondition(105, currency);
                filterList.add(condition);
            }
        }

        return filterList;
    }

    /** min <= max; text that is not a number gives false instead of throwing. */
    private static boolean isAmountRangeValid(String min, String max) {
        try {
            // Equal bounds pass, so "5" and "5" count as a valid range.
            return Double.valueOf(min) <= Double.valueOf(max);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The host contract. onPickerRequest receives the bundle built in onClick or
     * openCurrencyPicker, whose request code routes the answer into onPickerResult. onFilterResult
     * receives the list from buildFilterList just before the screen pops.
     */
    public interface TransactionFilterListener {
        void onFilterResult(ArrayList<TaskCondition> filterList);

        void onPickerRequest(Bundle bundle);
    }
}
