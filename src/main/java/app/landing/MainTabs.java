/*
 * Builds the ordered set of main tabs as a map from tab index to fragment class, then answers
 * per-index queries for the fragment, icon, titles and tab name. configure must run first because
 * it clears and refills the map, and every other method reads that map. An index with no entry
 * yields null from createFragment and getFragmentClass, 0 from getIconRes, and an empty string
 * from the text getters. The lite flag set in configure also flows into the arguments of the
 * timeline fragment.
 */
package app.landing;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CalendarFragment;
import com.belrazo.mepsdk.internal.landing.HomeFabHelper;
import com.belrazo.mepsdk.profile.ProfileFragment3;

import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.search.OverviewFilesFragment2;
import contacts.ContactsFragment;
import timeline.TimelineFragment;

public class MainTabs {
    /**
     * Keys run contiguously from 0, so getCount also bounds the valid indices.
     */
    private SparseArray<Class<? extends Fragment>> fragmentTypes = new SparseArray<>(4);

    public MainTabs() {
    }

    public Class<? extends Fragment> getFragmentClass(int index) {
        return this.fragmentTypes.get(index);
    }

    public Fragment createFragment(int index) {
        Class<? extends Fragment> clazz = this.fragmentTypes.get(index);
        if (clazz != null) {
            Bundle args = null;
            // Only the timeline tab receives arguments: whether the layout is lite, as last set by
            // configure.
            if (clazz == TimelineFragment.class) {
                args = new Bundle();
                args.putBoolean("is_lite", this.lite);
            }

            // Instantiated by class name through the application context rather than the caller's;
            // every other tab gets null arguments.
            return Fragment.instantiate(AppContext.getAppContext(), clazz.getName(), args);
        } else {
            return null;
        }
    }

    public void setPrimaryFragment(Fragment fragment) {
    }

    public int getCount() {
        return this.fragmentTypes.size();
    }

    @DrawableRes
    public int getIconRes(int index) {
        Class<? extends Fragment> clazz = this.fragmentTypes.get(index);
        if (clazz == TimelineFragment.class) {
            return R.drawable.stateful_tab_timeline;
        } else if (clazz == ContactsFragment.class) {
            return R.drawable.stateful_tab_contacts;
        } else if (clazz == CalendarFragment.class) {
            return R.drawable.stateful_tab_calendar;
        } else if (clazz == ProfileFragment3.class) {
            return R.drawable.stateful_tab_host;
        } else {
            return clazz == OverviewFilesFragment2.class ? R.drawable.stateful_tab_overview : 0;
        }
    }

    public String getTitle(Context context, int index) {
        Class<? extends Fragment> clazz = this.fragmentTypes.get(index);
        if (clazz == TimelineFragment.class) {
            return context.getString(R.string.Home);
        } else if (clazz == ContactsFragment.class) {
            return context.getString(R.string.Contacts);
        } else if (clazz == CalendarFragment.class) {
            return context.getString(R.string.Meetings);
        } else if (clazz == ProfileFragment3.class) {
            return context.getString(R.string.Account);
        } else {
            return clazz == OverviewFilesFragment2.class ? context.getString(R.string.Overview) : "";
        }
    }

    /**
     * Returns fixed English names that do not go through string resources, unlike getTitle and
     * getLabel; the timeline tab is "Conversations" here and in getLabel but "Home" in getTitle.
     */
    public String getTabName(int index) {
        Class<? extends Fragment> clazz = this.fragmentTypes.get(index);
        if (clazz == TimelineFragment.class) {
            return "Conversations";
        } else if (clazz == ContactsFragment.class) {
            return "Contacts";
        } else if (clazz == CalendarFragment.class) {
            return "Meetings";
        } else if (clazz == ProfileFragment3.class) {
            return "Settings";
        } else {
            return clazz == OverviewFilesFragment2.class ? "Overview" : "";
        }
    }

    public CharSequence getLabel(Context context, int index) {
        Class<? extends Fragment> clazz = this.fragmentTypes.get(index);
        if (clazz == TimelineFragment.class) {
            return context.getString(R.string.Conversations);
        } else if (clazz == ContactsFragment.class) {
            return context.getString(R.string.Contacts);
        } else if (clazz == CalendarFragment.class) {
            return context.getString(R.string.Meetings);
        } else if (clazz == ProfileFragment3.class) {
            return context.getString(R.string.Account);
        } else {
            return clazz == OverviewFilesFragment2.class ? context.getString(R.string.Overview) : "";
        }
    }

    private boolean lite;
    public void configure(boolean lite, HomeFabHelper helper) {
        this.lite = lite;
        // The helper is re-initialised before its meeting and calendar flags are read below.
        helper.reInit();
        // Clearing first drops tabs from a previous call, so switching to lite leaves only the
        // timeline tab.
        this.fragmentTypes.clear();
        this.fragmentTypes.put(0, TimelineFragment.class);
        if (!lite) {
            int index = 2;
            this.fragmentTypes.put(1, OverviewFilesFragment2.class);
            // Calendar takes slot 2 when both flags are set; otherwise contacts takes it only for
            // a basic-type user, and failing that slot 2 stays empty and the profile tab moves
            // down. Example: both flags true gives timeline, overview, calendar and profile at 0
            // to 3 (count 4); flags off with no basic user gives timeline, overview and profile at
            // 0 to 2 (count 3).
            if (helper.lastMeetEnabled && helper.lastCalendarEnabled) {
                this.fragmentTypes.put(2, CalendarFragment.class);
                ++index;
            } else {
                UserBase userObj = ProfileInteractorImpl.getInstance().getBinderInfo();
                if (userObj != null && userObj.isBasicType()) {
                    this.fragmentTypes.put(2, ContactsFragment.class);
                    ++index;
                }
            }

            this.fragmentTypes.put(index, ProfileFragment3.class);
        }
    }
}
