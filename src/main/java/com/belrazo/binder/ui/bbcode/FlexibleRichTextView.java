package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.TextStyle;
import app.youtube.YouTubeVideo;
import app.youtube.YoutubeVideoView;

/**
 * Shows a message text, with links and @-mentions highlighted, and each YouTube video the text links to as a
 * YoutubeVideoView below it. Clicks on the text and long clicks go to the OnViewClickListener.
 */
public class FlexibleRichTextView extends LinearLayout {
    /** A YouTube video link: youtube.com/watch?v=ID, /embed/ID, /shorts/ID or youtu.be/ID. */
    private static final Pattern YOUTUBE_LINK = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?(?:[^\\s]*&)?v=|embed/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    /**
     * Every callback has an empty default, so listeners override only those they need.
     */
    public interface OnViewClickListener {
        default void onClick(View view) {
        }

        default void onContentClick(View view) {
        }

        default void onTextClick(View view) {
        }

        default void onItemClick(View view) {
        }

        default void onViewClick(View view) {
        }

        default void onImageClick(View image) {
        }

        default void onImageClick(ImageView imageView) {
        }

        default void onImageViewClick(ImageView imageView) {
        }

        default void onLinkClick(ImageView linkImage) {
        }

        default void onVideoClick(YouTubeVideo video) {
        }

        default boolean onLongClick(View view) {
            return false;
        }

        default boolean onViewLongClick(View view) {
            return false;
        }
    }

    private final TextView textView;
    private OnViewClickListener listener;
    private boolean imgClickable;
    private boolean linkClickable = true;
    private boolean highlightMentionMe;
    private boolean rootViewClickEnabled = true;
    private TextStyle highlightType = TextStyle.NORMAL;
    private CharSequence text;

    public FlexibleRichTextView(Context context) {
        this(context, null);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(FlexibleRichTextView.this);
                    listener.onContentClick(FlexibleRichTextView.this);
                    listener.onTextClick(FlexibleRichTextView.this);
                    listener.onItemClick(FlexibleRichTextView.this);
                    if (rootViewClickEnabled) {
                        listener.onViewClick(FlexibleRichTextView.this);
                    }
                }
            }
        });
        textView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return performLongClick();
            }
        });
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performLongClick() {
        if (listener != null && (listener.onLongClick(this) | listener.onViewLongClick(this))) {
            return true;
        }
        return super.performLongClick();
    }

    public void setText(CharSequence text) {
        this.text = text;
        // the videos of an earlier text go
        while (getChildCount() > 1) {
            removeViewAt(1);
        }
        if (TextUtils.isEmpty(text)) {
            textView.setText("");
            return;
        }
        SpannableString s = new SpannableString(text);
        if (highlightMentionMe && highlightType == TextStyle.BOLD) {
            int at = text.toString().indexOf('@');
            while (at >= 0) {
                int end = at + 1;
                while (end < s.length() && !Character.isWhitespace(s.charAt(end))) {
                    end++;
                }
                s.setSpan(new StyleSpan(Typeface.BOLD), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                at = text.toString().indexOf('@', end);
            }
        }
        if (linkClickable) {
            Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.setText(s);
        Matcher video = YOUTUBE_LINK.matcher(text);
        while (video.find()) {
            final YoutubeVideoView view = new YoutubeVideoView(getContext(), video.group(1));
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onVideoClick(view);
                }
            });
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextAppearance(int resId) {
        textView.setTextAppearance(resId);
    }

    public void setMaxLines(int maxLines) {
        textView.setMaxLines(maxLines);
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        textView.setEllipsize(where);
    }

    public void setMaxWidth(int maxWidth) {
        textView.setMaxWidth(maxWidth);
    }

    /**
     * Width available to the content, in pixels.
     */
    public void setContentWidth(int width) {
        textView.setMaxWidth(width);
    }

    public void setLineHeight(int lineHeight) {
        textView.setLineHeight(lineHeight);
    }

    public void setFirstBaselineToTopHeight(int height) {
        textView.setFirstBaselineToTopHeight(height);
    }

    public void setLastBaselineToBottomHeight(int height) {
        textView.setLastBaselineToBottomHeight(height);
    }

    public void setImgClickable(boolean clickable) {
        this.imgClickable = clickable;
    }

    public void setLinkClickable(boolean clickable) {
        this.linkClickable = clickable;
    }

    public void setNeedHighLightMentionMe(boolean highlight) {
        this.highlightMentionMe = highlight;
    }

    public void setHighlightType(TextStyle type) {
        this.highlightType = type;
    }

    public void setRootViewClickEnabled(boolean enabled) {
        this.rootViewClickEnabled = enabled;
    }
}
