/*
 * Walks a user through finding their portal address inside one fragment container.
 * RetrievePortalUrlFragment comes first. A VerifyCodeFragment follows once an identity is
 * submitted. YourPortalsFragment appears when that fragment reports the domains it found. Each
 * fragment is added under a tag equal to its back-stack name. onCancel uses these names to restart
 * at the retrieve step, and Back uses them to return there from the portal list.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

import app.deeplink.LoginNavigator;

public class PortalUrlHelpActivity extends BaseActivity implements LoginListener {
    public static Intent newIntent(Context context) {
        return new Intent(context, PortalUrlHelpActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_url_help);
        // Both a fresh start and a relaunch through onNewIntent begin at the retrieve step.
        onCancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onCancel();
    }

    private void popAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStack = fragmentManager.getBackStackEntryCount();
        // The count is read once before the loop, and each pass pops one entry right away, so
        // every entry present at the start is removed.
        for (int i = 0; i < backStack; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    private void popFragmentsTo(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Flag 0 keeps the entry with this name and pops only the entries above it. If no entry
        // has that name, nothing is popped.
        fragmentManager.popBackStackImmediate(tag, 0);
    }

    @Override
    public void onCancel() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStack = fragmentManager.getBackStackEntryCount();
        Fragment fragment = fragmentManager.findFragmentByTag("RetrievePortalUrlFragment");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // If a retrieve fragment is already present, every back-stack entry is popped first, so
        // the new one is not stacked on top of an earlier run.
        if (fragment != null) {
            popAllFragments();
        }
        Fragment retrieveFragment = RetrievePortalUrlFragment.Companion.newInstance();
        transaction.add(R.id.fragment_container, retrieveFragment,
                "RetrievePortalUrlFragment");
        transaction.addToBackStack("RetrievePortalUrlFragment")
                .commit();
    }

    @Override
    public void onSubmit(final String identity, final String countryCode, boolean useLocalNumber) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = VerifyCodeFragment.TAG;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // An earlier verification fragment is removed in the same transaction that adds the new
        // one, so only one stays under VerifyCodeFragment.TAG.
        if (fragment != null) {
            transaction.remove(fragment);
        }
        fragment = VerifyCodeFragment.newInstanceForContactChange(identity, countryCode, useLocalNumber, new VerifyCodeFragment.OnOrgsFoundListener() {
            @Override
            public void onOrgsFound(List<String> portals) {
                showYourPortals(countryCode, portals);
            }
        });
        transaction.add(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void showYourPortals(String identity, List<String> domains) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("YourPortalsFragment");
        // If a portal list already exists, the call does nothing, so repeated callbacks do not
        // stack further lists. Otherwise replace swaps out whatever the container holds.
        if (fragment == null) {
            fragment = YourPortalsFragment.newInstance(identity, new ArrayList<>(domains));
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, "YourPortalsFragment").addToBackStack("YourPortalsFragment").commit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // From the first step, Back leaves the flow. With AppConfig enabled and MepClient linked
        // it starts the login through LoginNavigator; otherwise it opens OnBoardingActivity. In
        // both cases this activity then finishes.
        if (fragment instanceof RetrievePortalUrlFragment) {
            if(AppConfig.isEnabled() && MepClient.isLinked()) {
                LoginNavigator.startLogin(this);
            } else {
                Intent intent = OnBoardingActivity.createLoginIntent(this, null, null, null, true, false, null, null, false);
                startActivity(intent);
            }
            finish();
        } else if(fragment instanceof YourPortalsFragment) {
            // pop all fragment after retrieve portal url
            popFragmentsTo("RetrievePortalUrlFragment");
        }
        else {
            super.onBackPressed();
        }
    }
}
