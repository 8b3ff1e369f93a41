/*
 * A list row that shows a comment message either as an audio clip (play/stop button, timer and
 * progress bar) or as rich text with an optional link preview card. setItem wraps the message in
 * audioItem, and onBindItem picks the audio or text layout. A tap on play runs toggleAudio, which
 * resolves the media path and then starts the shared AudioPlayerController singleton with this
 * holder as its listener. Every player or download callback goes through setAudioState, which
 * writes a TransferMode into audioItem and redraws with refreshAudioView. refreshAudioView also
 * publishes a global audio-playing flag. setItem must run before any audio callback arrives.
 */
package app.textmessage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.mepsdk.R;

import java.net.MalformedURLException;
import java.net.URL;

import audio.AudioPlayerController;
import app.binder.files.BinderItemViewHolder;
import core.AppContext;
import chat.feed.TransferMode;
import org.apache.commons.lang3.time.DurationFormatUtils;
import yb.model.EntityHolder;
import app.util.AvatarImageLoader;
import app.util.BinderUtil;
import app.util.LinkPreviewUtils;
import app.util.UiHelper;
import app.youtube.YouTubeVideo;

public class CommentMessageView extends BinderItemViewHolder<BinderMessage> implements AudioPlayerController.AudioPlayerListener {

    private static final String TAG = CommentMessageView.class.getSimpleName();

    private FlexibleRichTextView commentText;
    public ConstraintLayout urlLayout;
    public ConstraintLayout urlLoadStatusLayout;
    public ConstraintLayout urlNormalStatusLayout;
    private AppCompatTextView urlLoadStatusText;
    private AppCompatTextView urlNormalStatusTitle;
    private AppCompatTextView urlNormalStatusSubtitle;
    private ImageView urlNormalStatusImage;
    private ImageView urlNormalStatusNoImage;
    private ImageView urlLoadInvalidIcon;
    private ProgressBar urlLoadProgress;

    private LinearLayout audioLayout;
    private ImageView playButton;
    private android.widget.ProgressBar sendingProgress;

    private android.widget.ProgressBar audioProgress;
    private TextView timerCounter;

    /**
     * Fetched again on every toggleAudio call and null until the first tap, so cancelAudio does
     * nothing before then.
     */
    private AudioPlayerController audioPlayer;
    /**
     * The entry this holder has asked the player to play. It is set as soon as a tap starts
     * loading, and cleared on load error, on a second tap, on cancel and on completion, but not on
     * onStopped.
     */
    private EntityHolder pendingAudioItem;
    /**
     * Applied to the comment text only when non-zero; likewise ellipsize only when non-null.
     */
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;
    private OnContentClickListener contentClickListener;
    private OnImageClickListener imageClickListener;
    /**
     * Built from the bound message in setItem. It carries the transfer mode, duration, index and
     * progress that refreshAudioView reads.
     */
    private EntityHolder audioItem;

    public interface OnContentClickListener {
        void onContentClick(View v);
    }
    public interface OnImageClickListener {
        void onImageClick(View v);
    }

    public CommentMessageView(Context context, View parent,
                              ItemActionListener itemActionListener,
                              OnContentClickListener contentClickListener,
                              OnImageClickListener onImageClickListener,
                              View.OnClickListener subMenuClickListener) {
        this(context, parent, itemActionListener, contentClickListener, onImageClickListener, subMenuClickListener,false);
    }

    public CommentMessageView(Context context, View parent,
                              ItemActionListener itemActionListener,
                              OnContentClickListener contentClickListener,
                              OnImageClickListener onImageClickListener,
                              View.OnClickListener subMenuClickListener,
                              boolean isInline) {
        // The last two arguments are always opposite to each other.
        super(context, parent, itemActionListener, isInline, !isInline);
        commentText = parent.findViewById(R.id.tv_comment);
        commentText.setImgClickable(true);
        commentText.setTextColor(MaterialColors.getColor(commentText, R.attr.colorOnSurface));
        // Text wraps to the screen width less 32dp converted to pixels, so rich content such as
        // images is sized against that width.
        commentText.setContentWidth((int) DimenUtil.getScreenSize(this.context).width - DimenUtil.dpToPx(context, 32.0F));
        commentText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onContentClick(View v) {
                if (CommentMessageView.this.contentClickListener != null) {
                    CommentMessageView.this.contentClickListener.onContentClick(v);
                }
            }

            @Override
            public void onImageClick(View v) {
                if (onImageClickListener != null) {
                    onImageClickListener.onImageClick(v);
                }
            }

            @Override
            public void onImageViewClick(ImageView iv) {
                DimenUtil.previewImage(CommentMessageView.this.context, iv);
            }

            @Override
            public void onVideoClick(YouTubeVideo v) {

            }

            @Override
            public boolean onLongClick(View v) {
                // Long presses are handed to the row itself, and returning true consumes the event
                // so no click follows.
                parent.performLongClick();
                return true;
            }
        });
        // The plain text view gets the same long-press forwarding as the rich text callbacks.
        commentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                parent.performLongClick();
                return true;
            }
        });

        urlLayout = parent.findViewById(R.id.row_talk_url_layout);
        urlLoadStatusLayout = parent.findViewById(R.id.url_load_status_layout);
        urlNormalStatusLayout = parent.findViewById(R.id.url_normal_status_layout);
        urlLoadStatusText = parent.findViewById(R.id.url_load_status_text);
        urlNormalStatusTitle = parent.findViewById(R.id.url_normal_status_title);
        urlNormalStatusSubtitle = parent.findViewById(R.id.url_normal_status_subtitle);
        urlNormalStatusImage = parent.findViewById(R.id.url_normal_status_image);
        urlNormalStatusNoImage = parent.findViewById(R.id.url_normal_status_no_image);
        urlLoadInvalidIcon = parent.findViewById(R.id.url_load_invalid_icon);
        urlLoadProgress = parent.findViewById(R.id.url_load_status_progress);

        audioLayout = parent.findViewById(R.id.layout_audio);
        playButton = parent.findViewById(R.id.iv_play_btn);
        sendingProgress = parent.findViewById(R.id.pb_sending);
        audioProgress = parent.findViewById(R.id.pb_audio_progressing);
        timerCounter = parent.findViewById(R.id.tv_timer_counter);

        this.contentClickListener = contentClickListener;
        this.imageClickListener = onImageClickListener;
    }

    /**
     * Starts or stops playback for one entry. A tap on the entry that is already pending and
     * playing stops it. Any other tap stops whatever is playing, makes this entry pending and
     * resolves its media path asynchronously before playing.
     */
    private void toggleAudio(View v, EntityHolder item) {
        if (item == null) {
            return;
        }
        audioPlayer = AudioPlayerController.getInstance(AppContext.getContext());
        // isPendingAudio is true only once the player is actually playing this entry, so a second
        // tap while the file is still downloading starts the load again instead of stopping.
        if (!isPendingAudio(item)) {
            if (isAudioPlaying()) {
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }

                this.resetPendingAudio();
            }

            // Set before the path resolves, so a later tap can see this entry as pending.
            pendingAudioItem = item;

            // The listener drives the view. Progress shows the DOWNLOAD state, an error drops back
            // to NORMAL, and completion plays the resolved path given as the second argument.
            item.getEntity().initMediaPath(new EntityBase.PropertyListener() {

                @Override
                public void onError(String s, int i, String s1) {
                    setAudioState(TransferMode.NORMAL);
                    pendingAudioItem = null;
                }

                @Override
                public void onProgress(String s, long l, long l1) {
                    setAudioState(TransferMode.DOWNLOAD);
                }

                @Override
                public void onCompleted(String s, String s1) {
                    if (audioPlayer != null) {
                        // This holder becomes the player's listener only here, just before play,
                        // so onProgress, onCompletion and onStopped reach the holder that started
                        // the clip.
                        audioPlayer.setListener(CommentMessageView.this);
                        audioPlayer.play(s1);
                    }
                }
            });
        } else {
            // Same entry tapped while playing: stop, reset the view and forget the pending entry.
            if (audioPlayer != null) {
                audioPlayer.stop();
            }

            this.setAudioState(TransferMode.NORMAL);
            pendingAudioItem = null;
        }
    }

    /**
     * No-op when nothing is pending, so it can be called freely before starting a new clip.
     */
    private void resetPendingAudio() {
        if (pendingAudioItem != null) {
            this.setAudioState(TransferMode.NORMAL);
            pendingAudioItem = null;
        }
    }

    /**
     * Chooses the link preview look from the numeric state that LinkPreviewUtils reports. State 4
     * hides the card. State 1 shows a spinner with the host and schedules another check. State 2
     * shows the invalid icon with the host. Any other state shows the full card with title,
     * subtitle and image.
     */
    private void refreshUrlPreview() {
        int linkState = LinkPreviewUtils.getLinkPreviewState(item);
        if (linkState == 4) {
            urlLayout.setVisibility(View.GONE);
        } else {
            // A null preview leaves the card's visibility as it was, since only state 4 hides it
            // explicitly.
            LinkPreviewUtils.LinkPreview linkPreview = LinkPreviewUtils.parseLinkPreview(item);
            if (linkPreview != null) {
                urlLayout.setVisibility(View.VISIBLE);
                // Rebound on every refresh. A malformed preview URL only prints the stack trace,
                // and the tap does nothing else.
                urlLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            DimenUtil.openUrl(AppContext.getContext(), new URL(linkPreview.getUrl()));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // In the load and invalid states the status row replaces the normal card, and only
                // one of the spinner and the invalid icon is visible.
                if (linkState == 1) {
                    urlLoadStatusLayout.setVisibility(View.VISIBLE);
                    urlNormalStatusLayout.setVisibility(View.GONE);
                    urlLoadProgress.setVisibility(View.VISIBLE);
                    urlLoadInvalidIcon.setVisibility(View.GONE);
                    urlLoadStatusText.setText(LinkPreviewUtils.getHost2(linkPreview.getUrl()));
                    urlLoadStatusText.setTextColor(MaterialColors.getColor(urlLoadStatusText, R.attr.colorOnSurfaceVariant));

                    // While the link preview is loading, check it again after 10s
                    Handler handler = new Handler();
                    // Each run calls refreshUrlPreview again, which posts another check while the
                    // state is still 1, so the row keeps polling every 10 seconds until the state
                    // changes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshUrlPreview();
                        }
                    }, 10000L);
                } else if (linkState == 2) {
                    // Invalid state: same status row as loading, but with the invalid icon and no
                    // spinner, and without scheduling another check.
                    urlLoadStatusLayout.setVisibility(View.VISIBLE);
                    urlNormalStatusLayout.setVisibility(View.GONE);
                    urlLoadInvalidIcon.setVisibility(View.VISIBLE);
                    urlLoadProgress.setVisibility(View.GONE);
                    urlLoadStatusText.setText(LinkPreviewUtils.getHost2(linkPreview.getUrl()));
                    urlLoadStatusText.setTextColor(MaterialColors.getColor(urlLoadStatusText, R.attr.colorOnSurface));
                } else {
                    // Title and subtitle are null-checked before use, but both image views are
                    // assumed present.
                    urlLoadStatusLayout.setVisibility(View.GONE);
                    urlNormalStatusLayout.setVisibility(View.VISIBLE);
                    if (urlNormalStatusTitle != null) {
                        urlNormalStatusTitle.setText(linkPreview.getTitle());
                    }
                    if (urlNormalStatusSubtitle != null) {
                        urlNormalStatusSubtitle.setText(linkPreview.getSubtitle());
                    }
                    // An empty image URL falls back to a fixed link icon. Otherwise the image
                    // loads with corner rounding of dimen_2.
                    if (TextUtils.isEmpty((linkPreview.getImage()))) {
                        urlNormalStatusImage.setVisibility(View.GONE);
                        urlNormalStatusNoImage.setVisibility(View.VISIBLE);
                        urlNormalStatusNoImage.setImageResource(R.drawable.invite_link);
                    } else {
                        urlNormalStatusImage.setVisibility(View.VISIBLE);
                        urlNormalStatusNoImage.setVisibility(View.GONE);
                        AvatarImageLoader.loadImage(linkPreview.getImage(), urlNormalStatusImage, AppContext.getDimensionPixelSize(R.dimen.dimen_2));
                    }
                }

                // Dark mode
                if (UiUtils.isDarkMode(context) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                    // The row background must be a GradientDrawable or this cast throws. Its fill
                    // is replaced with the dark preview colour.
                    GradientDrawable urlLayoutBg = ((GradientDrawable) urlLayout.getBackground());
                    urlLayoutBg.setColor(AppContext.getColor(R.color.url_preview_dark_bg));
                    urlLayout.setBackground(urlLayoutBg);

                    urlNormalStatusTitle.setTextColor(Color.WHITE);
                    urlNormalStatusSubtitle.setTextColor(Color.WHITE);
                    urlLoadStatusText.setTextColor(Color.WHITE);
                    urlNormalStatusNoImage.setColorFilter(AppContext.getColor(R.color.url_preview_icon_invalid));
                    urlLoadInvalidIcon.setColorFilter(AppContext.getColor(R.color.url_preview_icon_invalid));
                }
            }
        }
    }

    /**
     * Every audio state change funnels through here, so the view always redraws right after the
     * mode is stored.
     */
    private void setAudioState(TransferMode transferMode) {
        // Requires setItem() to have run first. audioItem is null until then, and a player callback
        // arriving earlier would throw here.
        audioItem.setInfo(transferMode);
        this.refreshAudioView();
    }
 
    @Override
    public void setItem(BinderMessage item) {
        // audioItem is rebuilt from the newly stored item, so binding a different message discards
        // the old transfer mode and progress.
        super.setItem(item);

        // Audio
        audioItem = EntityHolder.fromEntity(this.item);
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    /**
     * Acts only while the player reports playing. It stops, resets the view and clears the pending
     * entry, leaving an idle player untouched.
     */
    public void cancelAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            audioPlayer.stop();
            this.setAudioState(TransferMode.NORMAL);
            this.pendingAudioItem = null;
        }
    }

    /**
     * Redraws the audio row from audioItem. A missing item or missing mode is treated as NORMAL
     * with zero duration.
     */
    public void refreshAudioView() {
        long audioDurationTime = 0;
        TransferMode transferMode = null;
        if (this.audioItem != null) {
            audioDurationTime = this.audioItem.getMediaDuration();
            transferMode = this.audioItem.getInfo();
        }

        // Hidden up front so that only the DOWNLOAD branch leaves the sending spinner visible.
        if (this.sendingProgress != null) {
            this.sendingProgress.setVisibility(View.GONE);
        }

        if (transferMode == null) {
            transferMode = TransferMode.NORMAL;
        }

        if (transferMode == TransferMode.NORMAL) {
            this.playButton.setImageResource(R.drawable.ic_play_w);
            // Duration in milliseconds formatted as minutes and two-digit seconds, for example
            // 75000 gives "1:15" and 0 gives "0:00".
            String time = DurationFormatUtils.formatDuration(audioDurationTime, "m:ss");
            this.timerCounter.setText(time);

            ViewGroup.LayoutParams params = this.audioProgress.getLayoutParams();
            // In NORMAL mode the bar's width is recomputed from the clip length, so longer clips
            // get a wider bubble.
            params.width = UiHelper.calcBubbleWidth(audioDurationTime);
            this.audioProgress.setLayoutParams(params);
            this.audioProgress.setProgress(0);
        } else if (transferMode == TransferMode.DOWNLOAD) {
            this.playButton.setImageResource(R.drawable.ic_play_w);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
            String time = DurationFormatUtils.formatDuration(audioDurationTime, "m:ss");
            this.timerCounter.setText(time);
            this.audioProgress.setProgress(0);
        } else if (transferMode == TransferMode.PLAYING) {
            this.playButton.setImageResource(R.drawable.ic_stop_w);
            // transferMode can only be PLAYING when audioItem is non-null, because it was read
            // from audioItem above. The bar uses the stored index and the timer the stored
            // progress value.
            this.audioProgress.setProgress(this.audioItem.getIndex());

            String time = DurationFormatUtils.formatDuration((long) this.audioItem.getProgress(), "m:ss");
            this.timerCounter.setText(time);
        } else {
            // Any other mode clears the button icon and shows a bare "0".
            this.playButton.setImageResource(0);
            this.timerCounter.setText("0");
            this.audioProgress.setProgress(0);
            if (this.sendingProgress != null) {
                this.sendingProgress.setVisibility(View.GONE);
            }
        }

        // Publishes the global playing flag on every redraw, so whichever row redraws last decides
        // its value.
        if (transferMode == TransferMode.PLAYING) {
            AppContext.getAppState().setAudioPlaying(true);
        } else {
            AppContext.getAppState().setAudioPlaying(false);
        }
    }

    /**
     * Matches by equals on the entry and also requires the shared player to be playing.
     */
    private boolean isPendingAudio(EntityHolder entityHolder) {
        return pendingAudioItem != null && pendingAudioItem.equals(entityHolder) && AudioPlayerController.getInstance(AppContext.getContext()).isPlaying();
    }

    private boolean isAudioPlaying() {
        return AudioPlayerController.getInstance(AppContext.getContext()).isPlaying();
    }

    @Override
    public void onProgress(float currentPosition, float duration) {
        // Every tick marks the row PLAYING and redraws it, even when no entry is pending.
        this.setAudioState(TransferMode.PLAYING);

        if (pendingAudioItem != null) {
            float leftTime = currentPosition - duration;
            // Less than 400ms left: show the playback as finished
            if (leftTime < 400.0F) {
                int progress = (int) (100 * currentPosition / currentPosition);
                pendingAudioItem.setIndex(progress);
                float left = currentPosition - currentPosition;
                pendingAudioItem.setProgress(left);
            } else {
                int progress = (int) (100 * duration / currentPosition);
                pendingAudioItem.setIndex(progress);

                float left = leftTime;
                pendingAudioItem.setProgress(left);
            }

            // The second redraw picks up the index and progress just written to the pending entry.
            this.refreshAudioView();
        }
    }

    @Override
    public void onCompletion() {
        // Natural end of the clip: back to NORMAL, and the pending entry is forgotten.
        this.setAudioState(TransferMode.NORMAL);
        pendingAudioItem = null;
    }

    @Override
    public void onStopped() {
        // Unlike onCompletion, the pending entry is kept.
        this.setAudioState(TransferMode.NORMAL);
    }

    @Override
    public void setEnabledState(boolean bEnabled) {
        super.setEnabledState(bEnabled);
    }

    @Override
    public void onBindItem(int positon) {

        // In a swipeable list, position 0 is returned early, before the base class binds it.
        if (this.swipeable && positon == 0) {
            return;
        }

        super.onBindItem(positon);

        if (this.item != null) {
            // The name and time row is always hidden for comments, in both the audio and text
            // layouts.
            nameAndTime.setVisibility(View.GONE);
            if (item.hasMedia()) {
                audioLayout.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.GONE);
                refreshAudioView();
                // Reattached on each bind. The audioItem field is read when the tap happens, so
                // the click uses the item from the latest setItem.
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleAudio(v, audioItem);
                    }
                });
            } else {
                commentText.setVisibility(View.VISIBLE);

                // 设置行数
                if (maxLines != 0) {
                    commentText.setMaxLines(maxLines);
                }
                // 设置省略符
                if (ellipsize != null) {
                    commentText.setEllipsize(ellipsize);
                }

                // The comment body comes from BinderUtil.getTitle; an edit marker is appended for
                // modified messages.
                String content = BinderUtil.getTitle(item);
                if (item.isModified()) {
                    // 编辑过的消息添加标识，便于展示样式
                    content = content + "~!@#_EDIT_TAG_~!@#";
                }
                commentText.setText(content);

                // The preview is refreshed only for text comments, and the audio row is hidden
                // afterwards so just one layout shows.
                refreshUrlPreview();
                audioLayout.setVisibility(View.GONE);
            }
        }
    }
}
