package repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.TimeZone;

import app.deeplink.MeetUtils;

/**
 * Picks how a meet repeats (never, daily, weekly, monthly, yearly). Reads "RepeatEntity",
 * "startTime" and "extra_timezone"; hands the changed "RepeatEntity" back with RESULT_OK when the
 * user goes back.
 */
public class RepeatFragment extends BaseFragment implements BaseActivity2.BackPressInterceptor {

    private RepeatEntity repeatEntity;
    private long startTime;
    private TimeZone timeZone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            repeatEntity = Parcels.unwrap(args.getParcelable("RepeatEntity"));
            startTime = args.getLong("startTime", System.currentTimeMillis());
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
        mRootView = inflater.inflate(R.layout.fragment_repeat, container, false);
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
        RadioGroup group = view.findViewById(R.id.rg_repeat);
        group.check(idOf(repeatEntity.getFreqType()));
        group.setOnCheckedChangeListener((g, checkedId) -> {
            repeatEntity.setFreqType(freqOf(checkedId));
            // the weekday / day of month the meet repeats on follow its start
            MeetUtils.updateSelectDays(timeZone, startTime, repeatEntity);
        });
    }

    private static int idOf(int freqType) {
        switch (freqType) {
            case 1:
                return R.id.rb_daily;
            case 2:
                return R.id.rb_weekly;
            case 3:
                return R.id.rb_monthly;
            case 4:
                return R.id.rb_yearly;
            default:
                return R.id.rb_never;
        }
    }

    private static int freqOf(int id) {
        if (id == R.id.rb_daily) {
            return 1;
        } else if (id == R.id.rb_weekly) {
            return 2;
        } else if (id == R.id.rb_monthly) {
            return 3;
        } else if (id == R.id.rb_yearly) {
            return 4;
        }
        return 0;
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
