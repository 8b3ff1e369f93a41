/*
 * Shows a group's weekly office hours as a list that starts at today's weekday, with each row
 * giving open or closed status and times in the group's timezone. Special days in the coming days
 * override a row's weekly hours. onCreate reads the channel id, registers with EventBus, and sets
 * up the toolbar, the adapter, a subtitle whose links open a leave-message screen, and a timezone
 * label. The session's group, office hours and special hours are read from SessionManager. The
 * EventBus subscription shows a snackbar for one event type and is removed in onDestroy.
 */
package com.belrazo.binder.ui.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.NoUnderLineSpan;

import app.binder.model.Group2;
import app.binder.todo.LeaveMessageFragment;
import app.board.SessionManager;
import app.payload.ItemPayload;
import app.signing.OfficeHour;
import app.signing.SpecialDay;
import app.util.DateUtil;
import app.util.DateUtils2;
import app.util.SnackbarUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OfficeHoursActivity extends BaseActivity2 {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView subtitleText;
    private TextView timezoneText;
    private long channelId;

    /**
     * Starting an activity from a non-activity context such as the Application requires
     * FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, OfficeHoursActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_office_hours);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent; the value is later handed to the leave-message
        // screen from the subtitle link.
        channelId = intent.getLongExtra("channelId", 0);

        // Paired with unregister in onDestroy so the bus does not keep delivering events to a
        // destroyed activity.
        EventBus.getDefault().register(this);
        // mRootView is the inherited field that onSubscribeEvent uses as the snackbar anchor.
        mRootView = findViewById(R.id.office_hours_layout);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.rvHours);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        OfficeHoursAdapter adapter = new OfficeHoursAdapter();
        recyclerView.setAdapter(adapter);

        subtitleText = findViewById(R.id.tv_subtitle);
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        String text = getString(R.string.contact_support_or_try_again_during_office_hours, "_blank");
        Spanned fromHtml = Html.fromHtml(text);
        // Html.fromHtml returns a Spanned that cannot be changed, so it is copied into a builder
        // where spans can be replaced.
        SpannableStringBuilder spannable = new SpannableStringBuilder(fromHtml);
        URLSpan[] spans = spannable.getSpans(0, fromHtml.length(), URLSpan.class);
        // Each URLSpan is swapped for a NoUnderLineSpan over the same range and flags; its click
        // ignores the URL and opens the leave-message screen with this activity's channelId.
        for (URLSpan span : spans) {
            NoUnderLineSpan noUnderLineSpan = new NoUnderLineSpan(span.getURL(), this) {
                @Override
                public void onClick(View widget) {
                    Bundle parameter = new Bundle();
                    parameter.putLong("channelId", OfficeHoursActivity.this.channelId);
                    DimenUtil.openActivity(OfficeHoursActivity.this, BinderNavigator.getActivityClass(8), LeaveMessageFragment.class.getName(), parameter, LeaveMessageFragment.class.getSimpleName());
                }
            };
            // Start, end and flags are read from the old span before removeSpan, because a removed
            // span no longer has a position in the builder.
            spannable.setSpan(noUnderLineSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), spannable.getSpanFlags(span));
            spannable.removeSpan(span);
        }
        subtitleText.setText(spannable);
        // Without LinkMovementMethod the TextView does not dispatch taps to the clickable spans.
        subtitleText.setMovementMethod(LinkMovementMethod.getInstance());
        // The last argument is the fallback used if the theme does not resolve colorPrimary.
        int linkColor = MaterialColors.getColor(this, R.attr.colorPrimary, 0);
        subtitleText.setLinkTextColor(linkColor);

        timezoneText = findViewById(R.id.tv_show_in_timezone);
        TimeZone timezone = TimeZone.getTimeZone(group.getTimezone());
        if (timezone != null) {
            // The label joins the zone's formatted offset with a readable form of the zone ID.
            String tzStrShown = String.format("(%s) %s", DateUtil.formatTimeZoneOffset(timezone), formatTimeZoneId());
            timezoneText.setText(getString(R.string.Office_hours_shown_in_timezone, tzStrShown));
        }
    }

    /**
     * Underscores become spaces and slashes become " - ". For example, "America/New_York" becomes
     * "America/New York" and then "America - New York".
     */
    private String formatTimeZoneId() {
        return SessionManager.getInstance().getSessionInfo().getGroup().getTimezone().replace("_", " ").replace("/", " - ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(ItemPayload eventPayload) {
        // Only payloads of type 214 show the sent-confirmation snackbar; every other type falls
        // through with no effect.
        switch (eventPayload.getType()) {
            case 214:
                SnackbarUtil.showResourceSnackbar(mRootView, R.string.Message_sent_successfully, 0);
                break;
        }
    }

    private class OfficeHoursAdapter extends RecyclerView.Adapter<OfficeHourViewHolder> {

        /**
         * Both lists are filled once in the constructor, so the rows reflect the session data as
         * it was when the adapter was built.
         */
        private List<OfficeHour> items = new ArrayList<>(7);
        private List<SpecialDay> specialItems = new ArrayList<>(7);
        /**
         * Maps a row position to an index in items. The order is computed once in the constructor,
         * so it is not recomputed if the date changes while the screen is open.
         */
        private int[] displayOrder = new int[7];

        OfficeHoursAdapter() {
            items.addAll(SessionManager.getInstance().getSessionInfo().getOfficeHours());
            specialItems.addAll(SessionManager.getInstance().getSessionInfo().getSpecialHours());
            computeDisplayOrder();
        }

        @NonNull
        @Override
        public OfficeHourViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_office_hour, parent, false);
            return new OfficeHourViewHolder(itemView);
        }

        // Starts the list at today's weekday and wraps around
        void computeDisplayOrder() {
            // dayOfWeek is used directly as a zero-based index into items. For example, with
            // dayOfWeek 3 and seven items, the order is 3, 4, 5, 6, 0, 1, 2.
            TimeZone timeZone = TimeZone.getTimeZone(SessionManager.getInstance().getSessionInfo().getGroup().getTimezone());
            int dayOfWeek = DateUtils2.getDayOfWeek(timeZone);

            int index = 0;
            for (int i = dayOfWeek; i < items.size(); i++) {
                displayOrder[index++] = i;
            }
            for (int i = 0; i < dayOfWeek; i++) {
                displayOrder[index++] = i;
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows items, so only the first items.size() slots of displayOrder
            // are read.
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull OfficeHourViewHolder holder, int position) {
            // The position is mapped through displayOrder, so row 0 shows today's weekly entry.
            holder.bind(items.get(displayOrder[position]), specialItems);
        }
    }

    private class OfficeHourViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView todayView;
        private final ImageView indicatorImage;


        public OfficeHourViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            todayView = itemView.findViewById(R.id.tv_today_indicator);
            indicatorImage = itemView.findViewById(R.id.iv_indicator);
        }

        void bind(OfficeHour item, List<SpecialDay> specials) {
            // Holders are recycled, so title, subtitle, indicator and the today badge are set from
            // the weekly entry on every bind. The special-day loop may then overwrite them.
            TimeZone timeZone = TimeZone.getTimeZone(SessionManager.getInstance().getSessionInfo().getGroup().getTimezone());
            // Times are shown as hour, minutes and AM/PM marker, interpreted in the group's
            // timezone rather than the device's.
            SimpleDateFormat sdfDate = new SimpleDateFormat("h:mm a");
            sdfDate.setTimeZone(timeZone);

            // Holds the current moment in the group's timezone. It is used both for the today
            // badge and as the starting point for counting days to each special date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(timeZone);

            // The day index is shifted up by one before it is passed to getWeekdayName; for
            // example, index 0 is passed as 1.
            int weekDay = Integer.valueOf(item.getDayIndex()).intValue() + 1;
            titleView.setText(UiUtils.getWeekdayName(weekDay));

            if (item.isClosed()) {
                indicatorImage.setImageResource(R.drawable.ic_office_hour_closed);
                subtitleView.setText(R.string.Office_Closed);
            } else {
                indicatorImage.setImageResource(R.drawable.ic_office_hour_opened);
                Calendar start = DateUtils2.parseTime(item.getStart(), timeZone);
                Calendar end = DateUtils2.parseTime(item.getEnd(), timeZone);
                String text = String.format("%s - %s", sdfDate.format(start.getTime()), sdfDate.format(end.getTime()));
                subtitleView.setText(text);
            }


            if (DateUtils2.isDayOfWeek(calendar, item)) {
                todayView.setVisibility(View.VISIBLE);
                todayView.setText(R.string.Today);
            } else {
                todayView.setVisibility(View.GONE);
            }

            // A null list skips the overrides, leaving the weekly hours shown.
            if (specials != null) {
                // The first special day within the coming days that falls on this weekday wins
                for (SpecialDay special : specials) {
                    Calendar date = DateUtils2.parseDate(special.getDate(), timeZone);
                    long days = DateUtils2.daysBetween(calendar, date);
                    // Only dates from today through five days ahead qualify: a date three days out
                    // gives days = 3 and is checked, one six days out is skipped. Because this
                    // window spans six consecutive days, each weekday has at most one calendar
                    // date in it.
                    if (days >= 0 && days < 6) {
                        if (DateUtils2.isDayOfWeek(date, item)) {
                            // The date is appended to the weekday title, formatted as abbreviated
                            // month and two-digit day in the group's timezone.
                            SimpleDateFormat format = new SimpleDateFormat("MMM dd");
                            format.setTimeZone(timeZone);
                            String dateStr = format.format(date.getTime());
                            int weekDay2 = Integer.valueOf(item.getDayIndex()).intValue() + 1;
                            titleView.setText(String.format("%s (%s)", UiUtils.getWeekdayName(weekDay2), dateStr));
                            if (special.isClosed()) {
                                indicatorImage.setImageResource(R.drawable.ic_office_hour_closed);
                                // Label_Special_Hours wraps either the closed text or the time
                                // range, so special rows read differently from weekly ones.
                                subtitleView.setText(getString(R.string.Label_Special_Hours, getString(R.string.Office_Closed)));
                            } else {
                                indicatorImage.setImageResource(R.drawable.ic_office_hour_opened);
                                Calendar start = DateUtils2.parseTime(special.getStart(), timeZone);
                                Calendar end = DateUtils2.parseTime(special.getEnd(), timeZone);
                                String text = String.format("%s - %s", sdfDate.format(start.getTime()), sdfDate.format(end.getTime()));
                                subtitleView.setText(getString(R.string.Label_Special_Hours, text));
                            }
                            // Returning here makes the first matching special day final; later
                            // entries in the list are not looked at.
                            return;
                        }
                    }
                }
            }
        }
    }
}
