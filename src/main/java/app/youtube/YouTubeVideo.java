package app.youtube;

/**
 * A YouTube video shown in rich text; FlexibleRichTextView.OnViewClickListener.onVideoClick hands one over.
 * YoutubeVideoView is the view that shows it.
 */
public interface YouTubeVideo {
}
