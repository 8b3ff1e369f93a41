/*
 * Hosts the account screens in one fragment container, swapping between a switch-account fragment
 * and an edit-account fragment. onCreate shows the switch fragment first, refresh() replaces it
 * with the edit fragment, and a back press on the edit fragment returns to the switch fragment
 * instead of leaving. No swap is added to the back stack, so onBackPressed maps the navigation
 * itself.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.account.Refreshable;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;

public class AccountActivity extends BaseActivity2 implements Refreshable {

    public static void start(Context c) {
        Intent intent = new Intent(c, AccountActivity.class);
        c.startActivity(intent);
    }

    /**
     * Replaces whatever fragment is in fragment_container with a new SwitchAccountFragment. The
     * transaction is not added to the back stack, so back handling cannot undo it.
     */
    public void showSwitchAccountFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SwitchAccountFragment fragment = SwitchAccountFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "SwitchAccountFragment")
                .commit();
    }

    /**
     * The activity maps back presses itself because fragment swaps skip the back stack. From the
     * edit fragment it returns to the switch fragment. From the switch fragment or any other
     * content it falls through to the default handling.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment curFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (curFragment instanceof SwitchAccountFragment) {
            // current is switch account fragment, use default behavior
            super.onBackPressed();
        } else if (curFragment instanceof EditAccountFragment) {
            // current is edit account fragment, back to switch account fragment
            showSwitchAccountFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        showSwitchAccountFragment();
    }

    /**
     * Refreshable hook that reloads no data. It replaces the container with a fresh
     * EditAccountFragment, which onBackPressed later maps back to the switch fragment.
     */
    @Override
    public void refresh() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EditAccountFragment fragment = EditAccountFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "EditAccountFragment")
                .commit();
    }
}
