/*
 * Shows a loading screen with the account's logo or name and then opens the MEP window. start
 * packs the account into the intent, onCreate unpacks it and draws the logo or name, and onStart
 * checks the session load state. If loading is still in progress it waits for the session
 * listener; otherwise it posts a one-second delayed open. onStop removes both the listener and any
 * pending open, so leaving the screen early cancels the hand-off.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback.BinderController;
import app.callback.SessionManager2;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.AccountVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import app.binder.model.AccountEntity;

import org.parceler.Parcels;

public class LoadingActivity extends BaseActivity {

    private static final String TAG = "LoadingAccountActivity";

    private ImageView loadingIcon;
    private TextView loadingHint;
    private TextView accountName;
    private final Handler handler = new Handler();

    /**
     * Only an Application context gets FLAG_ACTIVITY_NEW_TASK, because starting an activity from
     * outside an Activity needs a new task. The account travels as a Parcels-wrapped AccountVO
     * under the key "AccountVO", which onCreate reads back.
     */
    public static void start(Context c, AccountEntity accountEntity) {
        Intent intent = new Intent(c, LoadingActivity.class);
        if (c instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("AccountVO", Parcels.wrap(AccountVO.fromAccount(accountEntity)));
        c.startActivity(intent);
    }

    /**
     * Uses the admin URL in dark mode on Android 10 (Q) and later, and the site URL otherwise. The
     * account name is shown first. Only when Glide delivers a drawable does the name hide and the
     * icon appear, so an empty URL or a failed load leaves the name on screen.
     */
    private void showAccountLogo(AccountEntity accountEntity) {
        String logoUrl;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(this)) {
            logoUrl = accountEntity.getAdminUrl();
        } else {
            logoUrl = accountEntity.getSiteUrl();
        }
        Log.d(TAG, "logoUrl={}", logoUrl);
        accountName.setVisibility(View.VISIBLE);
        loadingIcon.setVisibility(View.GONE);
        accountName.setText(accountEntity.getAccountName());
        if (!TextUtils.isEmpty(logoUrl)) {
            Glide.with(this).load(logoUrl).format(DecodeFormat.DEFAULT).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                    accountName.setVisibility(View.GONE);
                    loadingIcon.setVisibility(View.VISIBLE);
                    loadingIcon.setImageDrawable(drawable);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        loadingIcon = findViewById(R.id.iv_loading_icon);
        loadingHint = findViewById(R.id.tv_loading_hint);
        // The TextView with id tv_loading_icon holds the account name, which is shown in place of
        // the icon until a logo arrives.
        accountName = findViewById(R.id.tv_loading_icon);
        AccountVO accountVO = Parcels.unwrap(getIntent().getParcelableExtra("AccountVO"));
        Log.d(TAG, "onCreate: accountVO={}", accountVO);
        // With no extra, neither name nor logo is set. If the extra unwraps but does not convert
        // to an account, the name shows the "Unknown" string.
        if (accountVO != null) {
            AccountEntity accountEntity = accountVO.toAccount();
            if (accountEntity != null) {
                showAccountLogo(accountEntity);
            } else {
                accountName.setText(R.string.Unknown);
            }
        }
        loadingHint.setText(R.string.Loading_your_account);
    }

    /**
     * Back presses do nothing, so the back button cannot dismiss this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Registered in onStart only while the session is loading. Of its callbacks only onRenamed
     * acts, by opening the MEP window. onDeleted3 just logs, and the rest are empty.
     */
    BinderController.EventListener2 userLoadListener = new BinderController.EventListener2() {

        @Override
        public void onLocked() {
        }

        @Override
        public void onUnlocked() {
        }

        @Override
        public void onDeleted3() {
            Log.d(TAG, "onUserLoading()");
        }

        @Override
        public void onRenamed() {
            Log.d(TAG, "onUserLoadCompleted()");
            MepClientInternal.showMEPWindow(LoadingActivity.this);
        }

        @Override
        public void onEntityUpdated(Binder2 binder) {
        }

        @Override
        public void onRestored() {
        }

        @Override
        public void onArchived() {
        }

        @Override
        public void onOwnerChanged() {
        }

        @Override
        public void onSynced() {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        BinderController.LoadState userLoadState = SessionManager2.getInstance().getLoadState();
        Log.d(TAG, "user load status: {}", userLoadState);
        // While the state is LOADING the listener waits for the callback. Any other state opens
        // the MEP window after 1000 ms on this activity's handler, which keeps the loading screen
        // visible for about a second.
        if (userLoadState == BinderController.LoadState.LOADING) {
            SessionManager2.getInstance().addEventListener(userLoadListener);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MepClientInternal.showMEPWindow(LoadingActivity.this);
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both removals keep a stopped activity from opening the MEP window later.
        // removeCallbacksAndMessages(null) drops every pending runnable on this handler, including
        // the delayed open.
        SessionManager2.getInstance().removeEventListener(userLoadListener);
        handler.removeCallbacksAndMessages(null);
    }
}
