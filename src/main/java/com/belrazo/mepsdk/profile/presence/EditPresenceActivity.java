/*
 * Hosts the presence-editing screens in one container, starting at the presence list or the
 * out-of-office list depending on the index passed to start. The listener fields let those list
 * fragments open an editor fragment on top, added with a tag and a back-stack entry, and route
 * every close request to onBackPressed. backStackListener runs after each stack change: it shows
 * the topmost known fragment, hides the one beneath it, and finishes the activity when none are
 * left. onCreate attaches these listeners both to a new root fragment and to fragments restored
 * after recreation, since the listeners are not kept with fragment state.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditPresenceActivity extends BaseActivity2 {

    /**
     * The tags are the simple class names; backStackListener uses them to tell this activity's
     * fragments from any others in the manager.
     */
    private static final String presenceFragmentTag = EditPresenceFragment.class.getSimpleName();
    private static final String oooFragmentTag = EditOooFragment.class.getSimpleName();
    private static final String customOooFragmentTag = EditOooMessageFragment.class.getSimpleName();
    private static final String presenceMessageFragmentTag = EditPresenceStatusFragment.class.getSimpleName();

    /**
     * Index 0 opens the presence list and 1 the out-of-office list; onCreate reads the index back
     * from the extra.
     */
    public static void start(Context context, int index) {
        Intent intent = new Intent(context, EditPresenceActivity.class);
        intent.putExtra("fragment_index", index);
        context.startActivity(intent);
    }

    /**
     * Returns true for any tag, null included, that is not one of the four tags above.
     */
    private static boolean isOtherFragmentTag(String tag) {
        if (presenceFragmentTag.equals(tag)) return false;
        if (presenceMessageFragmentTag.equals(tag)) return false;
        if (oooFragmentTag.equals(tag)) return false;
        return !customOooFragmentTag.equals(tag);
    }

    /**
     * Editor fragments only ask to close, which pops them the same way a system back press does.
     */
    private final EditOooMessageFragment.EditOooMessageListener customOooBackListener = new EditOooMessageFragment.EditOooMessageListener() {
        @Override
        public void onClose() {
            onBackPressed();
        }
    };

    private final EditPresenceStatusFragment.EditStatusListener presenceMessageBackListener = new EditPresenceStatusFragment.EditStatusListener() {
        @Override
        public void onClose() {
            onBackPressed();
        }
    };

    private final EditOooFragment.OooListener oooListener = new EditOooFragment.OooListener() {
        @Override
        public void onAddMessage() {
            // Adding a message goes through the editing path, with a null model meaning a new
            // message.
            onItemEdit(null);
        }

        @Override
        public void onClose() {
            onBackPressed();
        }

        @Override
        public void onItemEdit(PresenceMessage model) {
            EditOooMessageFragment fragment = EditOooMessageFragment.newInstance(model);
            fragment.setListener(customOooBackListener);
            // Uses add rather than replace, so the list stays in place under the editor;
            // backStackListener then hides the list, and popping this entry shows it again.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                    .add(R.id.layout_fragment, fragment, customOooFragmentTag).addToBackStack(null).commit();
        }
    };

    private final EditPresenceFragment.EditPresenceListener presenceListener = new EditPresenceFragment.EditPresenceListener() {
        @Override
        public void onAdd() {
            onEdit(null);
        }

        @Override
        public void onBack() {
            onBackPressed();
        }

        @Override
        public void onEdit(PresenceMessage model) {
            EditPresenceStatusFragment fragment = EditPresenceStatusFragment.newInstance(model);
            fragment.setListener(presenceMessageBackListener);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                    .add(R.id.layout_fragment, fragment, presenceMessageFragmentTag).addToBackStack(null).commit();
        }
    };

    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            // Works on a copy so that removing entries leaves the manager's own list untouched.
            List<Fragment> fragments = new ArrayList<>(fm.getFragments());
            for (Iterator<Fragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
                Fragment fragment = iterator.next();
                // Fragments without one of the four tags are left out of the count, so they never
                // decide what is shown or when the activity finishes.
                if (isOtherFragmentTag(fragment.getTag())) iterator.remove();
            }
            int size = fragments.size();
            // Example: with the presence list and a status editor present, size is 2, so the
            // editor is shown and the list hidden; after a pop only the list remains, size is 1,
            // and the list is shown again.
            if (size == 0) {
                finish();
            } else {
                // Show the topmost fragment and hide the one beneath it.
                Fragment fragmentToShow = fragments.get(size - 1);
                if (size > 1) {
                    fm.beginTransaction().show(fragmentToShow).hide(fragments.get(size - 2)).commit();
                } else {
                    fm.beginTransaction().show(fragmentToShow).commit();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Log.d("EditPresenceActivity", "getBackStackEntryCount: {}", fm.getBackStackEntryCount());
        // The root fragment is itself on the back stack, so one entry means only the root is left;
        // finishing here avoids popping to an empty container.
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.mep_activity_edit_presence);
        Intent intent = getIntent();
        int fragmentIndex = 0;
        // A missing intent or extra falls back to 0, the presence list.
        if (intent != null) fragmentIndex = intent.getIntExtra("fragment_index", 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        // After recreation the manager has already restored the fragments, so this is non-null and
        // no second root is added.
        Fragment fragment = fragmentManager.findFragmentById(R.id.layout_fragment);
        if (fragment == null) {
            String tag = null;
            if (fragmentIndex == 0) {
                fragment = new EditPresenceFragment();
                ((EditPresenceFragment) fragment).setListener(presenceListener);
                tag = EditPresenceActivity.presenceFragmentTag;
            } else if (fragmentIndex == 1) {
                fragment = new EditOooFragment();
                ((EditOooFragment) fragment).setListener(oooListener);
                tag = EditPresenceActivity.oooFragmentTag;
            }
            // The root also goes on the back stack, which is why onBackPressed treats a count of 1
            // as the last screen.
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, tag)
                    .addToBackStack(null).commit();
        }
        // Restored fragments come back without listeners, so every known type gets its listener
        // again; this also covers the root just added.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (null != fragments && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof EditPresenceFragment) {
                    ((EditPresenceFragment) f).setListener(presenceListener);
                } else if (f instanceof EditOooFragment) {
                    ((EditOooFragment) f).setListener(oooListener);
                } else if (f instanceof EditOooMessageFragment) {
                    ((EditOooMessageFragment) f).setListener(customOooBackListener);
                } else if (f instanceof EditPresenceStatusFragment) {
                    ((EditPresenceStatusFragment) f).setListener(presenceMessageBackListener);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed so that back-stack changes after destruction no longer call finish or run
        // transactions on this activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }
}
