/*
 * Activity that inflates one player view for the id passed in the intent and adds it to a
 * container. It also keeps the player in a list that the pause, destroy and state-change logic
 * walk. A WebChromeClient field handles the player's fullscreen requests by overlaying the custom
 * view on the window's decor view. It saves system UI flags and orientation on entry and restores
 * them on exit, and back leaves that mode before finishing. Playback is paused or stopped in
 * onPause, and each player is destroyed in onDestroy.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class YoutubePlayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * customView and customViewCallback are non-null only between showing and hiding the
     * fullscreen view, and exitFullscreen relies on both.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View loadingView;
    /**
     * Captured just before entering fullscreen and restored on exit.
     */
    private int savedSystemUiVisibility;
    private int savedOrientation;
    private List<YoutubePlayerView> playerViews;
    private View detailBackView;
    private LinearLayout playerContainer;


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            finish();
        }
    }

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, YoutubePlayActivity.class);
        // The key must match the one onCreate reads. Because start always adds it, getExtras is
        // non-null on this path.
        intent.putExtra("extra_id", path);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_play);
        findViewById(R.id.iv_close).setOnClickListener(this);
        String id = getIntent().getExtras().getString("extra_id");

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent and then added to the container, so the container's default
        // layout parameters apply to the item.
        View item = inflater.inflate(R.layout.layout_youtube_player, null);
        YoutubePlayerView playerView = item.findViewById(R.id.youtubePlayerView);
        playerView.setAutoPlayerHeight(this);
        // chromeClient is a field initialiser, so it already exists when onCreate passes it here.
        playerView.initialize(id, new PlayerStateListener(playerView), chromeClient);
        detailBackView = findViewById(R.id.detail_video_back);
        if (playerViews == null) {
            playerViews = new ArrayList<>();
        }
        playerContainer = findViewById(R.id.ll_player_container);
        playerContainer.addView(item);
        playerViews.add(playerView);

    }

    //某个播放器开始播放时，停止其他正在播放或已暂停的播放器
    private class PlayerStateListener implements YoutubePlayerView.YoutubePlayerCallback {
        private YoutubePlayerView player;

        PlayerStateListener(YoutubePlayerView player) {
            this.player = player;
        }

        @Override
        public void onError(String errorMessage) {

        }

        @Override
        public void onQualityChange(double quality) {

        }

        @Override
        public void onStateChange(YoutubePlayerView.PlayerState playerState) {
            // Only a PLAYING transition acts. Other players are stopped if PLAYING or PAUSED,
            // while buffering or idle ones and the sender itself are left alone. With the single
            // player that onCreate adds, the loop finds nothing to stop.
            if (playerState == YoutubePlayerView.PlayerState.PLAYING) {
                if (player != null) {
                    if (playerViews != null) {
                        for (YoutubePlayerView v : playerViews) {
                            if (v != null && v != player && (v.getPlayerState() == YoutubePlayerView.PlayerState.PLAYING
                                    || v.getPlayerState() == YoutubePlayerView.PlayerState.PAUSED)) {
                                v.stop();
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onApiChange(String apiKey) {

        }

        @Override
        public void onVideoIdChange(String videoId) {

        }

        @Override
        public void onReady() {

        }

        @Override
        public void onVideoLoaded(String videoId) {

        }

        @Override
        public void onCurrentSecond(double seconds) {

        }

        @Override
        public void onPlayerError(String errorMessage) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerViews != null) {
            for (YoutubePlayerView item : playerViews) {
                if (item != null) {
                    item.destroy();
                }
            }
        }

    }

    @Override
    public void onPause() {
        // This runs before super.onPause. A playing video is paused, a buffering one is stopped,
        // and any other state is left untouched.
        if (playerViews != null) {
            for (YoutubePlayerView item : playerViews
            ) {
                if (item.getPlayerState() == YoutubePlayerView.PlayerState.PLAYING) {
                    item.pause();
                } else {
                    if (item.getPlayerState() == YoutubePlayerView.PlayerState.BUFFERING) {
                        item.stop();
                    }
                }
            }
        }
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns true only when a fullscreen view is showing and was hidden. This lets onBackPressed
     * consume the back press instead of finishing.
     */
    public boolean exitFullscreen() {
        if (customView != null && customViewCallback != null) {
            chromeClient.onHideCustomView();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!exitFullscreen()) {
            super.onBackPressed();
        }
    }

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated on first request and reused afterwards.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(YoutubePlayActivity.this);
                loadingView = inflater.inflate(R.layout.video_layout_loading, null);
            }
            return loadingView;
        }


        @Override
        public void onHideCustomView() {
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            decorView.removeView(customView);
            customView = null;
            if (detailBackView != null) {
                detailBackView.setVisibility(View.GONE);
            }
            // Restores the flags and orientation saved in onShowCustomView, undoing the fullscreen
            // changes.
            getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            setRequestedOrientation(savedOrientation);
            // The callback is notified once and then cleared, so a second hide does not notify
            // again.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while a view is already displayed hides the current view and does not
            // show the new one.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            // State is saved before it is changed below, so onHideCustomView can restore it.
            savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();
            customViewCallback = callback;
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            // -1 for both sizes is MATCH_PARENT, which covers the whole decor view.
            decorView.addView(customView, new FrameLayout.LayoutParams(-1, -1));
            if (detailBackView != null) {
                detailBackView.setVisibility(View.VISIBLE);
            }
            getWindow().getDecorView().setSystemUiVisibility(3846);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A new blank 50x50 bitmap is created on each call, so the poster request never gets
            // null.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

    };
}
