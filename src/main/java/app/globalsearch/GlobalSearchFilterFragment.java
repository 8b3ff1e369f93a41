/*
 * Screen for editing global search filters (who shared, in which conversation, and when sent) and
 * handing them back to the host activity as a result. Starting values come from the fragment
 * arguments through restoreFilters. Each change from a picker lands in a setter that updates its
 * label and then calls updateApplyState. That call colours the Clear All item and enables Apply
 * only when the selection differs from the arguments. Contacts arrive through the presenter's
 * event subscription, conversations through an activity-result launcher, and dates through a range
 * picker dialog; Apply writes the current filters into the result intent and finishes.
 */
package app.globalsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.calendar.DatePickerDialog;
import app.callback.ProfileInteractorImpl;
import app.board.SessionManager;
import app.util.BinderUtil2;

import core.AppContext;
import core.IntentActions;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GlobalSearchFilterFragment extends PresenterFragment<ContactFilterPresenter> implements ContactFilterView, View.OnClickListener {
    public static final String TAG = GlobalSearchFilterFragment.class.getSimpleName();

    private MenuItem clearAllItem;
    private TextView sharedByView;
    private TextView sharedInView;
    private TextView dateSentView;
    private Button applyButton;

    /**
     * Start and end of the date filter in epoch milliseconds. A 0 in either means no date filter,
     * and every reader requires both to be non-zero.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Tracks whether the date label shows a range. It is set by updateDateText and
     * clearAllFilters, and updateApplyState counts it as one filter.
     */
    private boolean hasDateRange = false;
    /**
     * Working selections. The setters and clearAllFilters fill and clear these lists in place and
     * never reassign them.
     */
    private List<ContactInfo> selectedContacts = new ArrayList<>();
    private List<UserBinder> selectedBinders = new ArrayList<>();

    /**
     * Registered while the fragment is constructed, as the activity result API requires
     * registration before the fragment starts; results go to onChannelSelected.
     */
    private final ActivityResultLauncher<Intent> channelPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onChannelSelected);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_global_search_filter, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resize the window for the soft keyboard so the layout shrinks instead of being covered.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The presenter is created here but attached only in onViewCreated, once the views it
        // updates exist.
        presenter = new ContactFilterPresenterImpl();
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_global_search_filter, menu);

        clearAllItem = menu.findItem(R.id.menu_item_clear_all);
        // updateMenu does nothing while clearAllItem is null, so the item's state is set here from
        // the filters already restored.
        updateMenu(hasDateRange || !selectedContacts.isEmpty() || !selectedBinders.isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Up leaves without filters: the host activity gets RESULT_CANCELED and no data.
        if (itemId == android.R.id.home) {
            getHostActivity().setResult(Activity.RESULT_CANCELED);
            getHostActivity().finish();
            return true;
        } else if (itemId == R.id.menu_item_clear_all) {
            clearAllFilters();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it Clear All, is only requested when the toolbar
                // became the action bar.
                setHasOptionsMenu(true);
            }
        }

        applyButton = view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);
        sharedByView = view.findViewById(R.id.tv_shared_by);

        View sharedByLayoutView = view.findViewById(R.id.layout_shared_by);
        sharedByLayoutView.setOnClickListener(this);
        sharedInView = view.findViewById(R.id.tv_shared_in);
        View sharedInLayoutView = view.findViewById(R.id.layout_shared_in);
        sharedInLayoutView.setOnClickListener(this);

        // In a binder search the conversation row is hidden, so only the contact and date filters
        // can be edited.
        if (isBinderSearch()) {
            sharedInLayoutView.setVisibility(View.GONE);
        }

        View dateSentLayoutView = view.findViewById(R.id.layout_date_sent);
        dateSentLayoutView.setOnClickListener(this);
        dateSentView = view.findViewById(R.id.tv_date_sent);
        // Restoring runs before the presenter is attached, so labels and selections reflect the
        // arguments first. The setters it calls run updateApplyState against those same arguments.
        restoreFilters();
        presenter.attachView(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.layout_date_sent) {
            pickDateSent();
        } else if (id == R.id.layout_shared_by) {
            launchContactPicker();
        } else if (id == R.id.layout_shared_in) {
            launchChannelPicker();
        } else if (id == R.id.btn_apply) {
            applyFilter();
        }
    }

    /**
     * Seeds the picker with the current range. With no range both times are 0, so both calendars
     * hold the epoch instant.
     */
    protected void pickDateSent() {
        Calendar start = Calendar.getInstance(Locale.getDefault());
        start.setTimeInMillis(startTime);

        Calendar end = Calendar.getInstance(Locale.getDefault());
        end.setTimeInMillis(endTime);
        showDateRangePicker(this::onDateRangeSelected, start, end);
    }

    private void launchContactPicker() {
        Bundle args = new Bundle();
        List<EntityVO> entityVOS = new ArrayList<>();
        // Only contacts whose item is a UserBase are passed as preselected members, each reduced
        // to its id and object id.
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            for (ContactInfo contactInfo : selectedContacts) {
                if (contactInfo.getItem() instanceof UserBase) {
                    UserBase contact = (UserBase) contactInfo.getItem();
                    UserObjectVO contactObjectVO = new UserObjectVO();
                    contactObjectVO.setItemId(contact.getId());
                    contactObjectVO.setObjectId(contact.getObjectId());
                    entityVOS.add(contactObjectVO);
                }
            }
            args.putParcelable("extra_invited_members", Parcels.wrap(entityVOS));
        }
        args.putBoolean("invite_support_email", false);

        final Intent intent = new Intent(IntentActions.ACTION_SELECT_CONTACTS);
        // In a binder search, the binder object from the arguments is forwarded along with the
        // binder_search flag.
        if (isBinderSearch()) {
            Parcelable binderObjectVO = getArguments().getParcelable("BinderObjectVO");
            args.putParcelable("BinderObjectVO", binderObjectVO);
            args.putBoolean("binder_search", isBinderSearch());
        }

        intent.putExtra("arg_contains_myself", true);
        intent.putExtra("arg_include_disabled_user", true);
        intent.putExtra("arg_contacts_exclude_bots", false);
        // contact_type is 2 or 3 depending on the binder info's reminder-interval flag.
        intent.putExtra("contact_type", ProfileInteractorImpl.getInstance().getBinderInfo().getReminderInterval() ? 2 : 3);
        intent.putExtra("invite_type", 21);
        intent.putExtras(args);

        // The picker is requested by local broadcast, not started for a result. In this fragment
        // the contacts change only through setSelectedContacts, which restoreFilters calls at
        // start and the presenter calls on event types 207 and 208.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void launchChannelPicker() {
        Bundle args = new Bundle();
        List<EntityVO> entityVOS = new ArrayList<>();
        // Current conversations are passed as preselected entries under the same key that
        // onChannelSelected reads the picker's result from.
        if (selectedBinders != null && !selectedBinders.isEmpty()) {
            for (UserBinder userBinder : selectedBinders) {
                EntityVO userBinderObjectVO = new UserBinderVO();
                userBinderObjectVO.setItemId(userBinder.getId());
                userBinderObjectVO.setObjectId(userBinder.getObjectId());
                entityVOS.add(userBinderObjectVO);
            }
            args.putParcelable("extra_select_channel", Parcels.wrap(entityVOS));
        }
        // show_ACD is true only when both the reminder-interval flag and the session's org public
        // board setting are set.
        args.putBoolean("show_ACD", ProfileInteractorImpl.getInstance().getBinderInfo().getReminderInterval() && SessionManager.getInstance().getSessionInfo().getConfig().isOrgPublicBoard());

        // The picker's result comes back to channelPickerLauncher and so reaches
        // onChannelSelected.
        DimenUtil.launchForResult(getHostActivity(), channelPickerLauncher, MXStackActivity.class,
                SelectChannelFragment.class.getName(), args);
    }

    private void showDateRangePicker(DatePickerDialog.RangeSelectListener callback, Calendar begin, Calendar end) {
        final int selectedColor = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0);
        // All three buttons get null listeners, so the chosen range reaches the fragment only
        // through the range listener.
        new DatePickerDialog.Builder(getHostActivity())
                .setSelectionMode(3)
                .setSelectionColor(selectedColor)
                .setPositiveAction(AppContext.getString(R.string.OK).toUpperCase(), null)
                .setNegativeAction(AppContext.getString(R.string.Cancel).toUpperCase(), null)
                .setNeutralAction(AppContext.getString(R.string.Clear).toUpperCase(), null)
                .setTitleText(AppContext.getString(R.string.Select_Date))
                .setRangeSelectListener(callback)
                .setDateRange(begin, end)
                .show();
    }

    /**
     * Recomputes both controls after any filter change. Clear All is enabled when at least one
     * filter is set, with the date range counting as one; for example, two contacts and no date
     * give 2 + 0 + 0 = 2. Apply is enabled only when hasFilterChanged finds a difference from the
     * arguments.
     */
    private void updateApplyState(boolean clearMenu) {
        int contactsCount = selectedContacts.size();
        int binderCount = selectedBinders.size();
        int dateFilterCount = hasDateRange ? 1 : 0;

        if (dateFilterCount + contactsCount + binderCount > 0) {
            updateMenu(true);
        } else {
            updateMenu(false);
        }

        // Guard for a call made before onViewCreated has found the button.
        if (applyButton != null) {
            applyButton.setEnabled(hasFilterChanged());
        }
    }

    /**
     * Formats the range and sets hasDateRange, so it must run after any change to startTime or
     * endTime. Each date shows an abbreviated month and the year; a range within one day shows a
     * single date, otherwise the text reads "start - end".
     */
    private void updateDateText() {
        if (startTime != 0 && endTime != 0) {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTimeInMillis(startTime);
            c2.setTimeInMillis(endTime);
            String dateText;
            // For example, a range from 00:00:00 to 23:59:59 of one date shows just that date.
            if (!notSameDay(c1, c2)) {
                dateText = DateUtils.formatDateTime(AppContext.getInstance().getContext(), startTime, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            } else {
                String s1 = DateUtils.formatDateTime(AppContext.getInstance().getContext(), startTime, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                String s2 = DateUtils.formatDateTime(AppContext.getInstance().getContext(), endTime, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                dateText = s1 + " - " + s2;
            }
            dateSentView.setText(dateText);
            hasDateRange = true;
        } else {
            dateSentView.setText(R.string.Any_Date);
            hasDateRange = false;
        }
        updateApplyState(false);
    }

    /**
     * Days are compared by era, year and day of year in each calendar's own time zone. Two
     * instants only hours apart but on different dates therefore count as different days.
     */
    private boolean notSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) != cal2.get(Calendar.ERA)
                || cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
                || cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Copies the given list into selectedContacts and labels the row by count. An empty list shows
     * the "any" text, worded as member or user depending on the search kind. One contact shows its
     * display name, and more show a count; for example, three contacts in a non-binder search give
     * the x_Users string with 3.
     */
    @Override
    public void setSelectedContacts(List<ContactInfo> selectedContacts) {
        this.selectedContacts.clear();
        this.selectedContacts.addAll(selectedContacts);
        if (selectedContacts == null || selectedContacts.isEmpty()) {
            if (isBinderSearch()) {
                sharedByView.setText(R.string.Any_Member);
            } else {
                sharedByView.setText(R.string.Any_User);
            }
        } else if (this.selectedContacts.size() == 1) {
            ContactInfo contactInfo = selectedContacts.get(0);
            sharedByView.setText(contactInfo.getDisplayName());
        } else {
            if (isBinderSearch()) {
                sharedByView.setText(getString(R.string.x_Members, this.selectedContacts.size()));
            } else {
                sharedByView.setText(getString(R.string.x_Users, this.selectedContacts.size()));
            }
        }
        updateApplyState(false);
    }

    /**
     * Converts each picked UserBinderVO into a UserBinder and labels the row the same way
     * setSelectedContacts does. A null list leaves no conversations selected.
     */
    private void setSelectedBinders(List<UserBinderVO> binders) {
        selectedBinders.clear();
        if (binders != null) {
            for (UserBinderVO userBinderVO : binders) {
                selectedBinders.add(userBinderVO.toUserBinder());
            }
        }

        if (selectedBinders == null || selectedBinders.isEmpty()) {
            sharedInView.setText(R.string.Any_Conversation);
        } else if (selectedBinders.size() == 1) {
            sharedInView.setText(BinderUtil2.getBinderDisplayName(selectedBinders.get(0)));
        } else {
            sharedInView.setText(getString(R.string.x_Conversations, selectedBinders.size()));
        }
        updateApplyState(false);
    }

    /**
     * Widens the picked days to whole days in local time. The first calendar moves to 00:00:00 and
     * the last to 23:59:59, changing the passed calendars in place. Fewer than two entries,
     * including null, reset the range to 0 and 0.
     */
    private void onDateRangeSelected(List<Calendar> date, boolean rangeIsSelected) {
        if (date != null && date.size() > 1) {
            Calendar from = date.get(0);
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            startTime = from.getTimeInMillis();

            Calendar to = date.get(date.size() - 1);
            to.set(Calendar.HOUR_OF_DAY, 23);
            to.set(Calendar.MINUTE, 59);
            to.set(Calendar.SECOND, 59);
            endTime = to.getTimeInMillis();
        } else {
            startTime = 0;
            endTime = 0;
        }
        updateDateText();
    }

    /**
     * Only an OK result with extras changes the conversations; a cancelled picker keeps the
     * current selection.
     */
    private void onChannelSelected(final ActivityResult result) {
        Log.d(TAG, "mSelectChannelLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent data = result.getData();
            if (data != null && data.getExtras() != null) {
                List<UserBinderVO> binders = (List<UserBinderVO>) Parcels.unwrap(data.getExtras().getParcelable("extra_select_channel"));
                setSelectedBinders(binders);
            }
        }
    }

    /**
     * Each filter goes into the result only when it is set, under the same keys restoreFilters
     * reads, so an unset filter is simply absent.
     */
    private void applyFilter() {
        Intent data = new Intent();

        if (!selectedContacts.isEmpty()) {
            // The cast holds because selectedContacts is always the ArrayList created with the
            // field.
            data.putParcelableArrayListExtra("shared_by_filter", (ArrayList<? extends Parcelable>) selectedContacts);
        }

        if (!selectedBinders.isEmpty()) {
            List<EntityVO> binders = new ArrayList<>(3);
            for (UserBinder ub : selectedBinders) {
                binders.add(UserBinderVO.fromUserBinder(ub));
            }
            data.putExtra("shared_in_filter", Parcels.wrap(binders));
        }

        // A date range needs both ends non-zero, matching the check in updateDateText.
        if (startTime != 0 && endTime != 0) {
            GlobalSearchInteractor.DateRange dateRange = new GlobalSearchInteractor.DateRange(startTime, endTime);
            data.putExtra("date_sent_filter", dateRange);
        }

        getHostActivity().setResult(Activity.RESULT_OK, data);
        getHostActivity().finish();
    }

    /**
     * Resets labels and state to "any" without finishing. Pressing Apply afterwards returns the
     * cleared filters.
     */
    private void clearAllFilters() {
        dateSentView.setText(R.string.Any_Date);
        if (isBinderSearch()) {
            sharedByView.setText(R.string.Any_Member);
        } else {
            sharedByView.setText(R.string.Any_User);
        }
        sharedInView.setText(R.string.Any_Conversation);

        startTime = 0;
        endTime = 0;
        hasDateRange = false;
        selectedContacts.clear();
        selectedBinders.clear();
        updateApplyState(true);
    }

    /**
     * Loads the filters the screen was opened with. A contact list in the arguments goes through
     * setSelectedContacts; without one, only the "any" label is set. The date label is refreshed
     * only when a range was passed; otherwise it keeps its layout text.
     */
    protected void restoreFilters() {
        List<ContactInfo> contacts = getSharedByFilter();
        if (contacts != null) {
            setSelectedContacts(contacts);
        } else if (isBinderSearch()) {
            sharedByView.setText(R.string.Any_Member);
        } else {
            sharedByView.setText(R.string.Any_User);
        }
        List<UserBinderVO> entityVOS = getSharedInFilter();
        if (entityVOS != null) {
            setSelectedBinders(entityVOS);
        }
        GlobalSearchInteractor.DateRange dateRange = getDateRangeFilter();
        if (dateRange != null) {
            this.startTime = dateRange.getFrom();
            this.endTime = dateRange.getTo();
            updateDateText();
        }
    }

    /**
     * Each argument reader returns null when the fragment has no arguments, and callers treat that
     * as no filter.
     */
    private GlobalSearchInteractor.DateRange getDateRangeFilter() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("date_sent_filter");
    }

    private List<ContactInfo> getSharedByFilter() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelableArrayList("shared_by_filter");
    }

    private List<UserBinderVO> getSharedInFilter() {
        if (getArguments() == null) {
            return null;
        }
        Parcelable parcelable = getArguments().getParcelable("shared_in_filter");
        return (List<UserBinderVO>) Parcels.unwrap(parcelable);
    }

    /**
     * False when there are no arguments or no binder_search key, because Bundle.getBoolean
     * defaults to false.
     */
    private boolean isBinderSearch() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("binder_search");
    }

    /**
     * Compares the current selection with the arguments in three stages, returning true at the
     * first difference: contact user ids, then binder ids, then the date range. Each id comparison
     * checks the sizes, then that every original id is in the current list, so order does not
     * matter. For example, originals [a, b] against current [b, a] count as unchanged.
     */
    private boolean hasFilterChanged() {
        List<ContactInfo> contactInfos = getSharedByFilter();
        List<UserBinderVO> userBinderVOs = getSharedInFilter();
        GlobalSearchInteractor.DateRange dateRange = getDateRangeFilter();

        List<String> lastIds = new ArrayList<>();
        List<String> currentIds = new ArrayList<>();

        if (contactInfos != null) {
            for (ContactInfo ci : contactInfos) {
                lastIds.add(ci.getUserId());
            }
        }

        if (selectedContacts != null) {
            for (ContactInfo ci : selectedContacts) {
                currentIds.add(ci.getUserId());
            }
        }

        if (lastIds.size() != currentIds.size()) {
            Log.d(TAG, "User size Change");
            return true;
        }

        for (String l : lastIds) {
            if (!(currentIds.contains(l))) {
                Log.d(TAG, "User Change");
                return true;
            }
        }

        lastIds.clear();
        currentIds.clear();

        if (userBinderVOs != null) {
            for (UserBinderVO bv : userBinderVOs) {
                lastIds.add(bv.toUserBinder().getBinderId());
            }
        }

        if (selectedBinders != null) {
            for (UserBinder bv : selectedBinders) {
                currentIds.add(bv.getBinderId());
            }
        }

        if (lastIds.size() != currentIds.size()) {
            Log.d(TAG, "Binder size Change");
            return true;
        }

        for (String l : lastIds) {
            if (!(currentIds.contains(l))) {
                Log.d(TAG, "Binder Change");
                return true;
            }
        }

        // A missing date argument counts as 0 and 0, the same as having no current range, so an
        // absent range left empty is not a change.
        long oldStartTime = 0, oldEndTime = 0;
        if (dateRange != null) {
            oldStartTime = dateRange.getFrom();
            oldEndTime = dateRange.getTo();
        }

        if (oldStartTime != startTime || oldEndTime != endTime) {
            Log.d(TAG, "Time Change");
            return true;
        }

        return false;
    }

    /**
     * Clear All is coloured and enabled together. Both colours come from theme attributes and fall
     * back to 0 when an attribute does not resolve.
     */
    private void updateMenu(boolean enabled) {
        if (clearAllItem != null) {
            SpannableString title = new SpannableString(AppContext.getString(R.string.Clear_All));
            int color = enabled ?
                    MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0) :
                    MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0);
            title.setSpan(new ForegroundColorSpan(color),
                    0, title.length(), 0);

            clearAllItem.setTitle(title);
            clearAllItem.setEnabled(enabled);
        }
    }

}
