package app.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.mepsdk.R;

/**
 * Finding and adding fragments in a FragmentManager. The add helpers set the arguments (when given)
 * and commit at once, without adding to the back stack.
 */
public class FragmentUtils {

    public static Fragment findFragmentById(FragmentManager fm, int containerId) {
        return fm == null ? null : fm.findFragmentById(containerId);
    }

    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return findFragmentById(fm, containerId);
    }

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        return fm == null ? null : fm.findFragmentByTag(tag);
    }

    private static void add(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        if (fm == null || fragment == null) {
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, fragment, tag);
        ft.commitAllowingStateLoss();
    }

    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        add(fm, fragment, args, null, containerId);
    }

    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        add(fm, fragment, args, tag, containerId);
    }

    public static void addFragmentById2(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        add(fm, fragment, args, tag, containerId);
    }

    public static void addFragmentToContainer(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        add(fm, fragment, args, null, containerId);
    }

    public static void addFragmentToContainerWithArgs(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        add(fm, fragment, args, null, containerId);
    }

    /**
     * Adds the fragment to the content container (R.id.layout_content_container) under the tag.
     */
    public static void addFragmentToContent(FragmentManager fm, Fragment fragment, Bundle args, String tag) {
        add(fm, fragment, args, tag, R.id.layout_content_container);
    }

    /**
     * Hides the fragment with the given enter animation (used as the hide animation).
     */
    public static void hideFragment(FragmentManager fm, Fragment fragment, int animation) {
        if (fm == null || fragment == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(0, animation);
        ft.hide(fragment);
        ft.commitAllowingStateLoss();
    }
}
