// Stand-in for androidx.navigation:navigation-fragment (not served here): navigates between the
// fragment destinations of a graph by replacing the fragment in the host's container; each step
// after the first is put on the fragment back stack, so popping shows the previous one again.
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;

import java.util.ArrayDeque;

@Navigator.Name("fragment")
public class FragmentNavigator extends Navigator<FragmentNavigator.Destination> {
    private final Context context;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final ArrayDeque<Integer> backStack = new ArrayDeque<>();

    public FragmentNavigator(@NonNull Context context, @NonNull FragmentManager manager, int containerId) {
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
    }

    @NonNull
    @Override
    public Destination createDestination() {
        return new Destination(this);
    }

    @Nullable
    @Override
    public NavDestination navigate(@NonNull Destination destination, @Nullable Bundle args,
                                   @Nullable NavOptions navOptions, @Nullable Navigator.Extras navigatorExtras) {
        if (fragmentManager.isStateSaved()) {
            return null;
        }
        Fragment fragment = fragmentManager.getFragmentFactory().instantiate(context.getClassLoader(), destination.getClassName());
        fragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .setPrimaryNavigationFragment(fragment)
                .setReorderingAllowed(true);
        if (!backStack.isEmpty()) {
            ft.addToBackStack(String.valueOf(destination.getId()));
        }
        ft.commit();
        backStack.add(destination.getId());
        return destination;
    }

    @Override
    public boolean popBackStack() {
        if (backStack.isEmpty() || fragmentManager.isStateSaved()) {
            return false;
        }
        if (backStack.size() > 1) {
            fragmentManager.popBackStack();
        }
        backStack.removeLast();
        return true;
    }

    /** A graph destination naming its fragment class with android:name. */
    public static class Destination extends NavDestination {
        private String className;

        public Destination(@NonNull Navigator<? extends Destination> navigator) {
            super(navigator);
        }

        @Override
        public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs) {
            super.onInflate(context, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("name".equals(attrs.getAttributeName(i))) {
                    className = attrs.getAttributeValue(i);
                }
            }
        }

        @NonNull
        public String getClassName() {
            return className;
        }
    }
}
