/*
 * Shows a YouTube video as a thumbnail loaded by Glide, a play button that opens
 * YoutubePlayActivity for the video id, and a title view filled in by a background task. The
 * constructor stores the id before inflating, because the thumbnail URL and the click handler both
 * read it.
 */
package app.youtube;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.bbcode.YoutubePlayActivity;
import com.belrazo.mepsdk.R;

public class YoutubeVideoView extends LinearLayout implements YouTubeVideo {
    private ImageView thumbnailView;
    private ImageView playButton;
    private TextView titleView;

    private String videoId;

    public YoutubeVideoView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
        // videoId must already be set here, since inflateView uses it for the thumbnail URL and
        // play target.
        this.inflateView(this);

    }

    private void inflateView(ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        // With attachToRoot false, the inflated child is returned instead of the parent, so
        // addView attaches it below.
        View view = LayoutInflater.from(context).inflate(R.layout.default_youtube_view, viewGroup, false);
        this.thumbnailView = view.findViewById(R.id.iv_video_src);
        this.playButton = view.findViewById(R.id.iv_video_play_btn);

        Glide.with(viewGroup.getContext()).load(String.format("https://img.youtube.com/vi/%s/sddefault.jpg", videoId)).into(this.thumbnailView);
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubePlayActivity.start(context, videoId);
            }
        });
        this.titleView = view.findViewById(R.id.tv_video_title);
        addView(view);
        // Started only after titleView is assigned, because onPostExecute writes to it.
        new VideoTitleTask().execute();
    }

    // Looks up the video title in the background and shows it only when one is found.
    class VideoTitleTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object title) {
            // A null result leaves the title view as the layout defined it.
            if (title != null) {
                titleView.setText((String) title);
                titleView.setVisibility(VISIBLE);
            }
            super.onPostExecute(title);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs fetchTitle off the main thread, and AsyncTask hands its result to onPostExecute
            // on the main thread.
            return fetchTitle();
        }

        public String fetchTitle() {
            return null;
        }
    }
}
