/*
 * Opens a screen that hosts the contact-support fragment and passes a tip-off flag from the caller
 * to it. start puts the flag into the launching intent. onCreate reads it back, defaulting to
 * false, and adds the fragment under a fixed tag only when none with that tag is attached yet. A
 * recreated activity therefore reuses the fragment that the fragment manager restored instead of
 * stacking a second one.
 */
package com.belrazo.mepsdk.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import support.ContactSupportFragment;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;

/**
 * This activity is used to launch {@link ContactSupportFragment}
 */
public class SupportActivity extends BaseActivity2 {

    /**
     * This method used to start SupportActivity
     * @param context the context
     * @param tipOffEnabled true if tip off is enabled, otherwise false
     */
    public static void start(Context context, boolean tipOffEnabled) {
        Intent intent = new Intent(context, SupportActivity.class);
        // The key must match the one read in onCreate, because a mismatch silently yields the
        // false default.
        intent.putExtra("tip_off_enabled", tipOffEnabled);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ContactSupportFragment");
        boolean isTipOffEnabled = false;
        Intent intent = getIntent();
        if (intent != null)
            isTipOffEnabled = getIntent().getBooleanExtra("tip_off_enabled", false);
        if (fragment == null) {
            fragment = ContactSupportFragment.newInstance(isTipOffEnabled);
            fm.beginTransaction().add(R.id.fragment_container,
                    fragment, "ContactSupportFragment").commit();
        }
    }
}
