package repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.parceler.Parcels;

import java.util.Calendar;
import java.util.TimeZone;

import app.deeplink.TimeZoneUtil;

/**
 * Picks when a repeating meet stops: never (end type 4) or on a date (end type 5, not before the
 * meet's start). Reads "RepeatEntity", "extra_schedule_meet_start_time" and "extra_timezone";
 * hands the changed "RepeatEntity" back with RESULT_OK when the user goes back.
 */
public class RepeatEndFragment extends BaseFragment implements BaseActivity2.BackPressInterceptor,
        DatePickerDialog.OnDateSetListener {

    private RepeatEntity repeatEntity;
    private long startTime;
    private TimeZone timeZone;
    private TextView endDateText;
    private RadioGroup group;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            repeatEntity = Parcels.unwrap(args.getParcelable("RepeatEntity"));
            startTime = args.getLong("extra_schedule_meet_start_time", System.currentTimeMillis());
            timeZone = (TimeZone) args.getSerializable("extra_timezone");
        }
        if (repeatEntity == null) {
            repeatEntity = new RepeatEntity(0, 4);
        }
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_repeat_end, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getBaseActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        endDateText = view.findViewById(R.id.tv_end_date);
        group = view.findViewById(R.id.rg_repeat_end);
        group.check(repeatEntity.getEndType() == 4 || repeatEntity.getEndDate() == null ? R.id.rb_end_never : R.id.rb_end_on_date);
        showEndDate();
        group.setOnCheckedChangeListener((g, checkedId) -> {
            if (checkedId == R.id.rb_end_never) {
                repeatEntity.setEndType(4);
                showEndDate();
            } else {
                pickDate();
            }
        });
        endDateText.setOnClickListener(v -> pickDate());
    }

    private void pickDate() {
        Calendar start = Calendar.getInstance(timeZone);
        start.setTimeInMillis(startTime);
        Calendar initial = Calendar.getInstance(timeZone);
        initial.setTimeInMillis(repeatEntity.getEndDate() != null ? repeatEntity.getEndDate().getTime() : startTime);
        DatePickerDialog dialog = DatePickerDialog.newInstance(this, initial);
        dialog.setMinDate(start);
        UiUtils.showDatePickerDialog(this, dialog, "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar end = Calendar.getInstance(timeZone);
        end.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
        repeatEntity.setEndType(5);
        repeatEntity.setEndDate(end.getTime());
        showEndDate();
    }

    private void showEndDate() {
        if (endDateText == null) {
            return;
        }
        if (repeatEntity.getEndType() == 4 || repeatEntity.getEndDate() == null) {
            endDateText.setVisibility(View.GONE);
        } else {
            endDateText.setVisibility(View.VISIBLE);
            endDateText.setText(TimeZoneUtil.formatTimeInZone(getBaseActivity(), repeatEntity.getEndDate().getTime(),
                    TimeZone.getDefault(), timeZone));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleBackPress() {
        returnResult();
        return true;
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("RepeatEntity", Parcels.wrap(repeatEntity));
        getBaseActivity().setResult(Activity.RESULT_OK, data);
        getBaseActivity().finish();
    }
}
