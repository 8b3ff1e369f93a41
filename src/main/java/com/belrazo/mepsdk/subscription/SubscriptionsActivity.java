/*
 * Hosts the Your_Feed screen: onCreate inflates activity_subscriptions and makes its toolbar the
 * action bar with an up arrow and the title. The navigation click is sent to onBackPressed.
 */
package com.belrazo.mepsdk.subscription;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;

public class SubscriptionsActivity extends BaseActivity2 {
    private Toolbar toolbar;

    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, SubscriptionsActivity.class);
        // An Application context needs FLAG_ACTIVITY_NEW_TASK to start an activity; no extras are
        // added.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }


    @Override
    protected void onCreate(Bundle localBundle) {
        super.onCreate(localBundle);
        super.setContentView(R.layout.activity_subscriptions);
        toolbar = (Toolbar) super.findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);

        // The title is hidden here and shown again two lines below, so the net effect is a visible
        // title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        setTitle(R.string.Your_Feed);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

}
