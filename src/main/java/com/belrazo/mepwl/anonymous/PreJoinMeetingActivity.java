/*
 * Hosts the screens shown before joining a meeting from a link. The static starters pack the
 * domain, the optional link, the optional meeting binder and a page id into intent extras.
 * onCreate and onNewIntent read the page id and place one fragment in the container: page 0 is the
 * info-input fragment and page 1 is the guide-to-login fragment. Each fragment gets the activity's
 * full extras as its arguments. A local broadcast with action "action_anonymous_join_close"
 * finishes the activity; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.belrazo.mepwl.anonymous;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import app.login2.InfoInputBeforeJoinMeetingFragment;

import org.parceler.Parcels;

public class PreJoinMeetingActivity extends BaseActivity2 {

    /**
     * Registered only for the close action, so any intent delivered here finishes the activity.
     */
    private BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_anonymous_join_close")) {
                finish();
            }
        }
    };

    /**
     * A caller with a binder lands on page 0, the info-input screen, and the binder travels in the
     * extras.
     */
    public static void startWithBinder(Context context, String domain, Uri link, UserBinder binder) {
        start(context, domain, link, binder, 0);
    }

    /**
     * Without a binder, the page id is 1, so the guide-to-login screen is shown instead.
     */
    public static void startWithoutBinder(Context context, String domain, Uri link) {
        start(context, domain, link, null, 1);
    }

    /**
     * The binder is copied into a UserBinderVO and wrapped with Parceler under "meet"; "meet" and
     * "arg_uri" are written only when present, so readers must expect them to be absent. A pageId
     * other than 0 or 1 starts the activity with no fragment at all.
     */
    public static void start(Context context, String domain, Uri link, UserBinder binder, int pageId) {
        Intent intent = new Intent(context, PreJoinMeetingActivity.class);
        Bundle bundle = new Bundle();
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("meet", Parcels.wrap(binderVO));
        }
        bundle.putString("domain", domain);
        if (link != null) {
            bundle.putParcelable("arg_uri", link);
        }
        bundle.putInt("page_id", pageId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The count is read once before the loop, so exactly that many entries are popped, each
        // one synchronously.
        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * When a fragment with this tag already exists, the back stack is cleared first. A fresh
     * instance then always replaces the container, so a repeated call rebuilds the screen from the
     * current extras. The transaction is not added to the back stack.
     */
    private void showGuideToLoginFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("GuideToLoginBeforeJoinMeetingFragment");
        if (fragment != null) {
            clearBackStack();
        }
        fragment = GuideToLoginFragment.Companion.newInstance();
        // The arguments come from getIntent(), so after onNewIntent's setIntent they carry the
        // newest launch's extras.
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, "GuideToLoginBeforeJoinMeetingFragment");
        transaction.commit();
    }

    /**
     * Works like showGuideToLoginFragment but with the info-input fragment and its own tag.
     */
    private void showInfoInputFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("InfoInputBeforeJoinMeetingFragment");
        if (fragment != null) {
            clearBackStack();
        }
        fragment = InfoInputBeforeJoinMeetingFragment.newInstance();
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, "InfoInputBeforeJoinMeetingFragment");
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter("action_anonymous_join_close");
        // The onDestroy unregister balances this registration, so the receiver cannot outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver, intentFilter);

        setContentView(R.layout.activity_anonymous_enter_name);
        // A missing page_id defaults to 0, so an intent without it opens the info-input screen.
        int pageId = getIntent().getIntExtra("page_id", 0);
        if (pageId == 0) {
            showInfoInputFragment();
        } else if (pageId == 1) {
            showGuideToLoginFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, the getIntent() calls below and in the show methods would still read
        // the original launch's extras.
        setIntent(intent);

        int pageId = getIntent().getIntExtra("page_id", 0);
        if (pageId == 0) {
            showInfoInputFragment();
        } else if (pageId == 1) {
            showGuideToLoginFragment();
        }
    }
}
