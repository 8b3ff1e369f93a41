/*
 * Shows a contact-us screen for one domain: createIntent stores the domain in the "domain" extra,
 * and onCreate builds a ContactUsFragment from that extra and adds it to the container.
 */
package com.belrazo.mepwl.contactus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepwl.R;

import contactus.ContactUsFragment;

public class ContactUsActivity extends BaseActivity2 {

    public static Intent createIntent(Context context, String domain) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("domain", domain);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wl_activity_contact_us);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // The fragment is added only when the container is empty. After recreation, the fragment
        // restored by the fragment manager is kept, so a second copy is not stacked on top.
        if (fragment == null) {
            fragment = ContactUsFragment.newInstance(getIntent().getStringExtra("domain"));
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, "ContactUsFragment");
            transaction.commit();
        }
    }
}
