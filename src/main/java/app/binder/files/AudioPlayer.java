/*
 * Plays the audio attached to chat feed items, one at a time, through the shared
 * AudioPlayerController. toggle either stops the item now playing or starts a Downloader that
 * resolves the media file. When the file arrives, its onComplete calls startPlayback, which
 * attaches an AudioPlayerList so that progress, completion and stop events flow back through
 * setPlaybackState. That method writes the TransferMode into the item's preview status, sets the
 * app-wide audio-playing flag and asks the PlaybackListener to redraw. currentItem is the shared
 * state that download results are checked against, so results for a replaced item are dropped.
 */
package app.binder.files;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.EntityStatus;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import chat.feed.DecoratedFeed;
import chat.feed.TransferMode;
import app.util.FeedMessageHelper;
import audio.AudioPlayerController;
import core.AppContext;

public class AudioPlayer {

    private static final String TAG = "n";

    private AudioPlayerController player;

    private PlaybackListener listener;

    /**
     * The item being downloaded or played, or null when idle; isCurrentItem compares it by
     * reference.
     */
    private DecoratedFeed currentItem;

    /**
     * Only the newest download is kept; a replaced one is cleared so that its late callbacks find
     * no feed and do nothing.
     */
    private Downloader downloader;

    public interface PlaybackListener {
        void onPlaybackUpdated(DecoratedFeed feedItem);

        void onPlaybackEnded(DecoratedFeed feedItem);
    }

    public AudioPlayer(PlaybackListener listener) {
        this.listener = listener;
        player = AudioPlayerController.getInstance(AppContext.getContext());
    }

    /**
     * start to play audio file
     * 
     * @param filePath
     */
    private void startPlayback(final DecoratedFeed feed, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            DimenUtil.showToast(AppContext.getContext(), R.string.Failed);
            return;
        }

        if (player != null) {
            // Each playback gets its own listener bound to its item, so events from an earlier
            // clip still name their own item.
            player.setListener(new AudioPlayerList(feed));
            player.play(filePath);
        }
    }

    private void setPlaybackState(DecoratedFeed feedItem,final TransferMode state) {
        // The global flag is true only for PLAYING; every other state, DOWNLOAD included, clears
        // it.
        if(state == TransferMode.PLAYING) AppContext.getState().setAudioPlaying(true);
        else AppContext.getState().setAudioPlaying(false);

        if (feedItem != null && feedItem.getPreview() != null) {
            feedItem.getPreview().setStatus(state);
        }

        if (feedItem != null && feedItem.getFeed() != null) {
            if (listener != null)
                listener.onPlaybackUpdated(feedItem);
        }

    }

    public void release() {
        if (player != null) {
            // With the player null, isPlayerReady and isPlaying report false until toggle fetches
            // the controller again.
            player.release();
            player = null;
        }

        if (downloader != null) {
            downloader.clear();
            downloader = null;
        }
        currentItem = null;

        AppContext.getState().setAudioPlaying(false);

        listener = null;
    }

    public boolean isCurrentEntity(BinderFeed feed) {
        if (isPlayerReady() && currentItem != null) {
            // Matches by id and objectId rather than by reference, so another wrapper of the same
            // feed still counts; the result is false while the player is not ready.
            return feed.getId().equals(currentItem.getFeed().getId())
                    && feed.getObjectId().equals(currentItem.getFeed().getObjectId());
        } else
            return false;
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }

        return false;
    }

    public void toggle(DecoratedFeed item) {
        //if player released before, create new one;
        player = AudioPlayerController.getInstance(AppContext.getContext());
        if (item == null) {
            return;
        }

        // A second toggle on the item now playing stops it; this needs the same object and a ready
        // player.
        if (isCurrentItem(item)) {
            // current item is playing, add stop
            if (player != null) {
                player.stop();
            }
            setPlaybackState(currentItem,TransferMode.NORMAL);
            currentItem = null;
        } else {
            // The previous item is stopped and reset to NORMAL before the new one takes over, so
            // its bubble stops showing as playing.
            if (isPlayerReady()) {
                if (player != null)
                    player.stop();
                setPlaybackState(currentItem,TransferMode.NORMAL);
            } else if (currentItem != null) {
                setPlaybackState(currentItem,TransferMode.NORMAL);
            }

            currentItem = item;
            if (downloader != null) {
                downloader.clear();
                downloader = null;
            }

            downloader = new Downloader();
            downloader.startDownload(currentItem);
        }
    }

    public void stop() {
        // Does nothing unless the player is ready, so an item that is still downloading keeps its
        // DOWNLOAD state.
        if (isPlayerReady() && player != null) {
            player.pause();
            player.stop();
            setPlaybackState(currentItem,TransferMode.NORMAL);
            currentItem = null;
        }
    }

    public boolean isCurrentItem(DecoratedFeed item) {
        return item == currentItem && isPlayerReady();
    }

    public boolean isPlayerReady() {
        return (player != null && player.isReady());
    }

    class AudioPlayerList implements AudioPlayerController.AudioPlayerListener {
        private final DecoratedFeed item;

        AudioPlayerList(DecoratedFeed item) {
            this.item = item;
        }

        @Override
        public void onProgress(float progressMils, float totalMils) {
            setPlaybackState(item, TransferMode.PLAYING);

            // Status and UI change only while this listener's item is still the current one.
            if (isPlayerReady() && currentItem != null && currentItem == item) {
                EntityStatus status = item.getPreview();
                if (status != null) {
                    if ((progressMils - totalMils) < 400.0F) {
                        // mark as finished
                        status.setIndex((int) (100.0F * progressMils / progressMils));
                        status.setProgress(progressMils - progressMils);
                    } else {
                        status.setIndex((int) (totalMils * 100.0F / progressMils));
                        status.setProgress(progressMils - totalMils);
                    }
                }

                // update ui only the attached item is ready.
                if (item.getFeed() != null) {
                    if (listener != null)
                        listener.onPlaybackUpdated(item);
                }
            }
        }

        @Override
        public void onCompletion() {
            setPlaybackState(item,TransferMode.NORMAL);
            // With currentItem cleared, the next toggle on this item starts it again instead of
            // stopping it.
            currentItem = null;
            if (listener != null) {
                listener.onPlaybackEnded(item);
            }
        }

        @Override
        public void onStopped() {
            // Unlike onCompletion, this keeps currentItem and sends no ended event; toggle and
            // stop clear currentItem themselves.
            setPlaybackState(item,TransferMode.NORMAL);
        }
    }

    private class Downloader implements EntityBase.PropertyListener {

        private DecoratedFeed feed;

        public void clear() {
            this.feed = null;
        }

        @Override
        public void onComplete(String entityId, String filePath) {
            Log.d(TAG, "onComplete(), result = {}", filePath);
            // equals against currentItem drops a file that arrives after toggle has moved on to
            // another item.
            if (feed != null && feed.equals(currentItem)) {
                startPlayback(feed, filePath);
                clear();
            }
        }

        @Override
        public void onProgress(String entityId, long current, long total) {
        }

        @Override
        public void onError(String entityId, int errorCode, String message) {
            Log.d(TAG, "onError(), errorCode = {}", errorCode);
            if (feed != null && feed.equals(currentItem)) {
                setPlaybackState(feed, TransferMode.NORMAL);
                currentItem = null;
                DimenUtil.showToast(AppContext.getContext(), R.string.Failed);
                clear();
            }
        }

        public void startDownload(DecoratedFeed item) {
            if (item == null) {
                return;
            }

            //when to download, show loading in the UI
            setPlaybackState(item,TransferMode.DOWNLOAD);
            this.feed = item;
            BinderMessage comment = FeedMessageHelper.getAttachedComment(item.getFeed());
            if (comment != null && comment.hasMedia()) {
                comment.initMediaPath(this);
            }
        }
    }

}
