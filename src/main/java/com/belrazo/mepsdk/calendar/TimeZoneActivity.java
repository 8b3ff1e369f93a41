/*
 * Lets the user pick a time zone from a list read out of a bundled JSON asset, and returns the
 * choice to the caller. onCreate parses every entry, completes it with TimeZoneUtil, sorts them by
 * current UTC offset and then by label, and shows the full list. The search box narrows the list
 * through the adapter's Filter, which builds matching copies of allZones on a worker thread and
 * swaps in displayedZones when it publishes. Tapping a row, or the add action once a zone is
 * selected, sets RESULT_OK with the zone as a Serializable extra under "data" and finishes.
 */
package com.belrazo.mepsdk.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.AppContext;
import app.deeplink.AssetReader;
import app.deeplink.EdgeToEdgeKt;
import app.deeplink.TimeZoneUtil;
import app.deeplink.ViewMarginUtils;

import calendar.presenter.TimeZoneInfo;

import com.google.android.material.elevation.SurfaceColors;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.UiUtil;
import com.belrazo.mepsdk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class TimeZoneActivity extends BaseActivity2 implements View.OnClickListener {
  /**
   * The zone last tapped; rows compare against it by reference to draw the highlight.
   */
  private TimeZoneInfo selectedZone = null;
  /**
   * displayedZones is what the adapter shows, and the filter replaces it wholesale; allZones is
   * the full sorted source it filters from.
   */
  private List<TimeZoneInfo> displayedZones = new ArrayList<>();
  private ArrayList<TimeZoneInfo> allZones = new ArrayList<>();
  private RecyclerView recyclerView;
  private Toolbar toolbar;
  private TimeZoneAdapter adapter;
  /**
   * The "startTime" long extra from the launching Intent, or 0 when it is absent.
   */
  private long startTime;

  /**
   * Edge-to-edge insets callback: pushes the toolbar below the status bar and lifts the list above
   * the navigation bar, leaving the other margins unchanged.
   */
  private void applyInsets(int statusBarTop, int navBarBottom) {
    ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), statusBarTop,
        ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));

    // Apply bottom margin to RecyclerView to account for nav bar
    ViewMarginUtils.setMargins(recyclerView, ViewKt.getMarginLeft(recyclerView),
        ViewKt.getMarginTop(recyclerView), ViewKt.getMarginRight(recyclerView), navBarBottom);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.activity_time_zone);

    // Setup toolbar
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setTitle(R.string.Time_Zone);

    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    if (UiUtil.isEdgeToEdgeEnabled()) {
      EdgeToEdgeKt.enableEdgeToEdge(this, this::applyInsets);
    }

    startTime = readStartTime();

    // Zones must be loaded before the first filter runs, because filtering copies allZones.
    loadZones();

    adapter = new TimeZoneAdapter();
    recyclerView.setAdapter(adapter);

    // An empty query makes the filter publish the whole list; until it publishes, displayedZones
    // is empty.
    adapter.filterByQuery("");
  }

  /**
   * Inflates the search menu and wires its SearchView: expanding it jumps to the device's zone,
   * and collapsing it restores the full list.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    menu.clear();

    getMenuInflater().inflate(R.menu.menu_search, menu);

    MenuItem searchItem = menu.findItem(R.id.menu_item_search);
    SearchView searchView = null;

    View actionView = MenuItemCompat.getActionView(searchItem);
    searchView = (SearchView) actionView;
    View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
    if (searchPlate != null) {
      searchPlate.setBackground(null);
    }

    searchView.setQueryHint(getString(R.string.Search_for_time_zone));

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextSubmit(String query) {
        // Just return false to allow the SearchView to handle it
        return false;
      }

      @Override public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
          // Clearing the text after a non-empty query shows the device's zone instead of
          // everything; an empty change with no prior query filters by the empty string, which
          // matches every zone.
          if (TextUtils.isEmpty(newText) && !TextUtils.isEmpty(adapter.getQuery())) {
            // When the query is cleared, show the current zone.
            showCurrentZone();
          } else {
            // Filter the adapter when text changes
            adapter.filterByQuery(newText);
          }
        }
        return false;
      }
    });

    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override public boolean onMenuItemActionExpand(MenuItem item) {
        // SearchView expanded
        showCurrentZone();
        return true; // Return true to allow expansion
      }

      @Override public boolean onMenuItemActionCollapse(MenuItem item) {
        // SearchView collapsed - clear the query
        if (adapter != null) {
          adapter.filterByQuery("");
        }
        return true; // Return true to allow collapse
      }
    });

    return true;
  }

  /**
   * Rewrites the default zone id into the label style before filtering, so America/New_York
   * becomes "America - New York" and matchesQuery can fall back to the part after the last " - ".
   */
  private void showCurrentZone() {
    Calendar calendar = Calendar.getInstance(); // Default TimeZone
    String currentTimeZoneId = calendar.getTimeZone().getID().replace("_", " ").replace("/", " - ");

    if (adapter != null) {
      adapter.filterByQuery(currentTimeZoneId);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int i = item.getItemId();
    if (i == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Returns the same result as a row tap, but only once a zone is selected; otherwise it does
   * nothing.
   */
  @Override public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.action_view_add) {
      if (selectedZone != null) {
        Intent output = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", selectedZone);
        output.putExtras(bundle);
        this.setResult(Activity.RESULT_OK, output);
        finish();
      }
    }
  }

  /**
   * Maps each element of the asset's JSON array to TimeZoneInfo with Gson; content that is not a
   * JSON array makes getAsJsonArray throw.
   */
  public void loadZones() {
    allZones.clear();
    String json = AssetReader.readAsset(AppContext.getContext(), "time_zone_data.json");
    // Parse the JSON
    JsonArray parsedList = new JsonParser().parse(json).getAsJsonArray();
    Gson mapper = new Gson();
    for (JsonElement node : parsedList) {
      TimeZoneInfo world = mapper.fromJson(node, TimeZoneInfo.class);
      TimeZoneUtil.fillTimeZoneInfo(world);
      allZones.add(world);
    }
    // Sorting happens once, here; the filter keeps this order because it walks allZones in
    // sequence.
    Collections.sort(allZones, zoneComparator);
  }

  private long readStartTime() {
    Intent intent = getIntent();
    return intent.getLongExtra("startTime", 0);
  }

  /**
   * Orders zones by the UTC offset at the time of comparison: the raw offset plus one hour for a
   * zone now in daylight time, then by label ignoring case. Example: a zone at raw +1:00 that is
   * in summer time counts as +2:00 and sorts among the +2:00 zones.
   */
  private final Comparator<TimeZoneInfo> zoneComparator = new Comparator<TimeZoneInfo>() {
    public int compare(TimeZoneInfo zone1, TimeZoneInfo zone2) {
      long zone1_offset = zone1.getTimeZone().getRawOffset();
      long zone2_offset = zone2.getTimeZone().getRawOffset();
      Calendar today = GregorianCalendar.getInstance();
      if (zone1.getTimeZone().inDaylightTime(today.getTime())) {
        zone1_offset += 60 * 60 * 1000;
      }
      if (zone2.getTimeZone().inDaylightTime(today.getTime())) {
        zone2_offset += 60 * 60 * 1000;
      }
      if (zone1_offset < zone2_offset) {
        return -1;
      }
      if (zone1_offset > zone2_offset) {
        return 1;
      }
      return zone1.getLabel().compareToIgnoreCase(zone2.getLabel());
    }
  };

  /**
   * Row holder; its click listener reads the row index from the view tag that bind sets.
   */
  private class TimeZoneViewHolder extends RecyclerView.ViewHolder {
    TextView zoneName;
    TextView offsetText;

    public TimeZoneViewHolder(@NonNull View itemView) {
      super(itemView);
      zoneName = itemView.findViewById(R.id.tv_info);
      offsetText = itemView.findViewById(R.id.tv_offset);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The tag indexes the current displayedZones, so the tap resolves against the list as
          // last published.
          int position = (Integer) v.getTag();
          selectedZone = displayedZones.get(position);
          adapter.notifyDataSetChanged();
          if (selectedZone != null) {
            Intent output = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", selectedZone);
            output.putExtras(bundle);
            TimeZoneActivity.this.setResult(Activity.RESULT_OK, output);
            finish();
          }
        }
      });
    }

    /**
     * Shows the label and the zone id, and highlights the row whose object is selectedZone.
     */
    public void bind(int position) {
      // Rebinding resets the tag, so a recycled view reports its new position when tapped.
      itemView.setTag(position);

      TimeZoneInfo info = displayedZones.get(position);
      zoneName.setText(info.getLabel());
      Calendar gc = GregorianCalendar.getInstance();
      gc.setTimeInMillis(startTime);
      SimpleDateFormat fmt = new SimpleDateFormat("HH:mm a");
      fmt.setTimeZone(info.getTimeZone());
      offsetText.setText(info.getZoneId());

      if (info == selectedZone) {
        itemView.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(TimeZoneActivity.this));
      } else {
        itemView.setBackground(null); // Reset background
      }
    }
  }

  /**
   * Adapter over displayedZones; the filter is created on first use, and query keeps the last text
   * passed to filterByQuery.
   */
  private class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneViewHolder> {
    protected String query;
    protected Filter filter;
    /**
     * Guards the copying of allZones inside performFiltering, which Filter runs on a worker
     * thread.
     */
    protected final Object lock = new Object();

    public Filter getFilter() {
      if (filter == null) {
        filter = new TimeZoneFilter();
      }
      return filter;
    }

    public void filterByQuery(String filterQuery) {
      this.query = filterQuery;
      Filter f = getFilter();
      if (f != null) {
        f.filter(query);
      }
    }

    protected boolean matchesQuery(TimeZoneInfo timeZone) {
      return matchesQuery(timeZone, query);
    }

    /**
     * Case-insensitive substring match over the label, the zone id and the optional display and
     * DST display strings. English lowercasing keeps the results independent of the device locale.
     * If none of these match and the query holds " - ", only its last segment is tried against the
     * label.
     */
    private boolean matchesQuery(TimeZoneInfo timeZone, String query) {
      // If the query is empty, all items match
      if (TextUtils.isEmpty(query)) {
        return true;
      }

      // Convert query to lowercase for case-insensitive search
      String lowercaseQuery = query.toLowerCase(Locale.ENGLISH);
      boolean matches = timeZone.getLabel().toLowerCase(Locale.ENGLISH).contains(lowercaseQuery)
          || timeZone.getZoneId().toLowerCase(Locale.ENGLISH).contains(lowercaseQuery)
          || (timeZone.getDisplay() != null && timeZone.getDisplay()
          .toLowerCase(Locale.ENGLISH)
          .contains(lowercaseQuery))
          || (timeZone.getDisplayDst() != null && timeZone.getDisplayDst()
          .toLowerCase(Locale.ENGLISH)
          .contains(lowercaseQuery));
      if (!matches) {
        String[] parts = lowercaseQuery.split(" - ");
        if (parts.length > 1) {
          // For example, "america - new york" splits into two parts, and "new york" is looked up
          // in the label.
          matches = timeZone.getLabel().toLowerCase(Locale.ENGLISH).contains(parts[parts.length - 1]);
        }
      }
      return matches;
    }

    @Override public @NonNull TimeZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
        int viewType) {
      // With a null parent, the layout params from the row XML's root are not applied.
      @SuppressLint("InflateParams") View view =
          LayoutInflater.from(TimeZoneActivity.this).inflate(R.layout.item_time_zone, null);
      return new TimeZoneViewHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull TimeZoneViewHolder holder, int position) {
      holder.bind(position);
    }

    @Override public int getItemCount() {
      return displayedZones.size();
    }

    public String getQuery() {
      return query;
    }

    private class TimeZoneFilter extends Filter {
      /**
       * Builds a new list on each call: a full copy for an empty prefix, otherwise the matching
       * zones in sorted order; allZones itself is never handed out.
       */
      @Override protected Filter.FilterResults performFiltering(CharSequence prefix) {
        Filter.FilterResults results = new Filter.FilterResults();
        if (prefix == null || prefix.length() == 0) {
          ArrayList<TimeZoneInfo> list;
          synchronized (lock) {
            list = new ArrayList<>(allZones);
          }
          results.values = list;
          results.count = list.size();
        } else {
          // Get a copy of the original list
          ArrayList<TimeZoneInfo> originalList;
          synchronized (lock) {
            originalList = new ArrayList<>(allZones);
          }

          int count = originalList.size();
          ArrayList<TimeZoneInfo> newValues = new ArrayList<>();

          for (int i = 0; i < count; i++) {
            TimeZoneInfo value = originalList.get(i);
            if (matchesQuery(value, prefix.toString())) {
              newValues.add(value);
            }
          }

          results.values = newValues;
          results.count = newValues.size();
        }
        return results;
      }

      @SuppressWarnings("unchecked") @Override protected void publishResults(CharSequence prefix,
          Filter.FilterResults results) {
        // Runs on the main thread, replaces the shown list reference and redraws all rows.
        displayedZones = (List<TimeZoneInfo>) results.values;
        notifyDataSetChanged();
      }

      @Override public CharSequence convertResultToString(Object resultValue) {
        return ((String) resultValue);
      }
    }
  }
}
