package com.belrazo.binder.ui.bbcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Plays one YouTube video through the YouTube IFrame player API in a WebView. Player events come
 * back through a JavaScript bridge and are reported to the YoutubePlayerCallback on the main
 * thread.
 */
public class YoutubePlayerView extends WebView {

    public enum PlayerState {
        UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED, NONE
    }

    public interface YoutubePlayerCallback {
        void onReady();

        void onStateChange(PlayerState state);

        void onQualityChange(double quality);

        void onApiChange(String apiKey);

        void onError(String errorMessage);

        void onPlayerError(String errorMessage);

        void onVideoIdChange(String videoId);

        void onVideoLoaded(String videoId);

        void onCurrentSecond(double seconds);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private YoutubePlayerCallback callback;
    private PlayerState playerState = PlayerState.NONE;
    private String videoId;

    public YoutubePlayerView(Context context) {
        super(context);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the player as tall as a 16:9 video filling the screen width.
     */
    public void setAutoPlayerHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = getLayoutParams();
        int height = dm.widthPixels * 9 / 16;
        if (lp == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(String videoId, YoutubePlayerCallback callback, WebChromeClient chromeClient) {
        this.videoId = videoId;
        this.callback = callback;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(chromeClient);
        addJavascriptInterface(new Bridge(), "AndroidPlayer");
        String html = "<!DOCTYPE html><html><body style='margin:0;background:#000'>"
                + "<div id='player'></div>"
                + "<script src='https://www.youtube.com/iframe_api'></script><script>"
                + "var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
                + "videoId:'" + videoId.replace("'", "") + "',playerVars:{playsinline:1},events:{"
                + "onReady:function(){AndroidPlayer.onReady();},"
                + "onStateChange:function(e){AndroidPlayer.onStateChange(e.data);},"
                + "onPlaybackQualityChange:function(e){AndroidPlayer.onQualityChange(e.data);},"
                + "onApiChange:function(){AndroidPlayer.onApiChange('');},"
                + "onError:function(e){AndroidPlayer.onError(''+e.data);}}});"
                + "setInterval(function(){if(player&&player.getCurrentTime)AndroidPlayer.onCurrentSecond(player.getCurrentTime());},1000);}"
                + "</script></body></html>";
        loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void pause() {
        evaluateJavascript("if(player)player.pauseVideo();", null);
    }

    public void stop() {
        evaluateJavascript("if(player)player.stopVideo();", null);
    }

    private static PlayerState toState(int code) {
        switch (code) {
            case -1:
                return PlayerState.UNSTARTED;
            case 0:
                return PlayerState.ENDED;
            case 1:
                return PlayerState.PLAYING;
            case 2:
                return PlayerState.PAUSED;
            case 3:
                return PlayerState.BUFFERING;
            case 5:
                return PlayerState.CUED;
            default:
                return PlayerState.NONE;
        }
    }

    private final class Bridge {
        @JavascriptInterface
        public void onReady() {
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onReady();
                    callback.onVideoLoaded(videoId);
                }
            });
        }

        @JavascriptInterface
        public void onStateChange(int code) {
            mainHandler.post(() -> {
                playerState = toState(code);
                if (callback != null) {
                    callback.onStateChange(playerState);
                }
            });
        }

        @JavascriptInterface
        public void onQualityChange(String quality) {
            mainHandler.post(() -> {
                if (callback != null) {
                    double q = 0;
                    try {
                        q = Double.parseDouble(quality);
                    } catch (NumberFormatException e) {
                        // named quality levels carry no number
                    }
                    callback.onQualityChange(q);
                }
            });
        }

        @JavascriptInterface
        public void onApiChange(String api) {
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onApiChange(api);
                }
            });
        }

        @JavascriptInterface
        public void onError(String error) {
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onError(error);
                    callback.onPlayerError(error);
                }
            });
        }

        @JavascriptInterface
        public void onCurrentSecond(double seconds) {
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onCurrentSecond(seconds);
                }
            });
        }
    }
}
