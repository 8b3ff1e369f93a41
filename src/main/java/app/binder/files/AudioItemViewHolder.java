/*
 * Holds the play button, spinner, progress bar and timer of one audio bubble and repaints them
 * from a DecoratedFeed item. bind reads the item's preview status to choose one of five looks:
 * idle, downloading, playing, recording, or blank when there is no status. The fixed-width flag
 * decides whether bind also resizes the bar to the clip length.
 */
package app.binder.files;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.UiHelper;
import chat.feed.DecoratedFeed;
import chat.feed.TransferMode;
import com.belrazo.binder.ui.base.EntityStatus;
import com.belrazo.mepsdk.R;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class AudioItemViewHolder {

    public final ImageView playButton;

    /**
     * May be null when the layout lacks it, so each use in bind is null-checked.
     */
    private final ProgressBar sendingProgress;

    private final ProgressBar audioProgress;

    private final TextView timerText;

    /**
     * While false, bind resizes the progress bar for every NORMAL item; set it before bind to keep
     * the layout's own width.
     */
    private boolean fixedWidth = false;

    public AudioItemViewHolder(View view) {
        playButton = (ImageView) view.findViewById(R.id.iv_play_btn);
        sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);
        audioProgress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
        timerText = (TextView) view.findViewById(R.id.tv_timer_counter);
    }

    public void setTimerColor(int color) {
        if (timerText != null) {
            timerText.setTextColor(color);
        }
    }

    public void bind(DecoratedFeed feedItem) {
        // These defaults survive when the item has no preview, and the null state then falls
        // through to the blank branch.
        long duration = 0;
        TransferMode state = null;
        EntityStatus status = feedItem.getPreview();
        if (status != null) {
            // The total length is taken from getMediaDuration() and formatted as m:ss.
            duration = status.getMediaDuration();
            // A status without a mode counts as NORMAL, so it shows the idle play look rather than
            // the blank one.
            if (status.getStatus() == null)
                state = TransferMode.NORMAL;
            else state = status.getStatus();
        }

        // In the NORMAL look this hides the sending spinner once the feed comes from the server
        // and shows it otherwise.
        boolean sendingFinish = (feedItem.getFeed() != null && feedItem.getFeed().isServerFeed());

        // set item as tag
        playButton.setTag(feedItem);
        audioProgress.setTag(feedItem);

        if (state == TransferMode.NORMAL) {
            playButton.setImageResource(R.drawable.ic_play_w);

            // With no hour token the whole length goes into minutes, e.g. 75000 ms gives 1:15 and
            // 3725000 ms gives 62:05.
            String text = DurationFormatUtils.formatDuration(duration, "m:ss");

            timerText.setText(text);
            if (!fixedWidth) {
                ViewGroup.LayoutParams params = audioProgress.getLayoutParams();
                params.width = UiHelper.calcBubbleWidth(duration);
                audioProgress.setLayoutParams(params);
            }
            audioProgress.setProgress(0);
            if (sendingProgress != null)
                sendingProgress.setVisibility(sendingFinish ? View.GONE : View.VISIBLE);
        } else if (state == TransferMode.DOWNLOAD) {
            playButton.setImageResource(R.drawable.ic_play_w);
            if (sendingProgress != null)
                sendingProgress.setVisibility(View.VISIBLE);

            String text = DurationFormatUtils.formatDuration(duration, "m:ss");
            timerText.setText(text);

            audioProgress.setProgress(0);
        } else if (state == TransferMode.PLAYING) {
            playButton.setImageResource(R.drawable.ic_stop_w);
            if (sendingProgress != null)
                sendingProgress.setVisibility(View.GONE);

            // state is non-null only when status was found, so status is usable here and in
            // RECORDING; the bar takes the status index and the timer shows getProgress instead of
            // the total length.
            audioProgress.setProgress(status.getIndex());

            String text = DurationFormatUtils.formatDuration((long) status.getProgress(), "m:ss");
            timerText.setText(text);
        } else if (state == TransferMode.RECORDING) {
            playButton.setImageResource(R.drawable.chat_recording);
            if (sendingProgress != null)
                sendingProgress.setVisibility(View.GONE);
            audioProgress.setProgress(status.getIndex());
            String text = DurationFormatUtils.formatDuration((long) status.getProgress(), "m:ss");
            timerText.setText(text);
        } else {
            playButton.setImageResource(0);
            timerText.setText("0");
            audioProgress.setProgress(0);
            if (sendingProgress != null)
                sendingProgress.setVisibility(View.GONE);
        }
    }

    public void setFixedWidth(boolean fixed) {
        fixedWidth = fixed;
    }
}
