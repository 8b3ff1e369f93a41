package app.deeplink;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.util.NoUnderLineClickSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkifyHelper {
    /**
     * Makes every match of the pattern in the view's text clickable, based off of {@link Linkify}
     * but using a {@link NoUnderLineClickSpan} for each link. The text is set back on the view
     * only when at least one link was added.
     */
    public static void linkifyText(@NonNull TextView view, @NonNull Pattern p, @Nullable String scheme, @Nullable String[] schemes,
                                   @Nullable Linkify.MatchFilter matchFilter, @Nullable Linkify.TransformFilter transformFilter) {
        // The view's text is only replaced when at least one span was added.
        SpannableString spannable = SpannableString.valueOf(view.getText());
        boolean linksAdded = addLinkSpans(view, spannable, p, scheme, schemes, matchFilter, transformFilter);
        if (linksAdded) {
            view.setText(spannable);
        }
    }

    /**
     * Adds a {@link NoUnderLineClickSpan} for each accepted match of the pattern.
     *
     * @param text The {@link Spannable} to add spans to.
     * @return True if at least one link was added.
     */
    public static final boolean addLinkSpans(TextView view, @NonNull Spannable text, @NonNull Pattern pattern,
                                             @Nullable String scheme, @Nullable String[] schemes,
                                             @Nullable Linkify.MatchFilter matchFilter, @Nullable Linkify.TransformFilter transformFilter) {
        // The default schemes are always used.
        schemes = new String[]{"http://", "https://", "ftp://", "mailto:"};

        final Matcher matcher = pattern.matcher(text);
        boolean hasLinks = false;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            if (matchFilter == null || matchFilter.acceptMatch(text, start, end)) {
                String url = matcher.group(0);
                url = toLinkUrl(url, schemes, matcher, transformFilter);
                // Exclusive on both ends, so text typed at either edge does not extend the link.
                text.setSpan(new NoUnderLineClickSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasLinks = true;
            }
        }

        return hasLinks;
    }

    private static final String toLinkUrl(@NonNull String url, @NonNull String[] schemes, Matcher matcher, @Nullable Linkify.TransformFilter transformFilter) {
        if (transformFilter != null) {
            url = transformFilter.transformUrl(matcher, url);
        }
        boolean hasPrefix = false;

        for (int i = 0; i < schemes.length; i++) {
            // The scheme match ignores case. A differently cased prefix is rewritten to the
            // scheme's own spelling.
            if (url.regionMatches(true, 0, schemes[i], 0, schemes[i].length())) {
                hasPrefix = true;

                // Replace the url prefix with the scheme if the url doesn't start with the scheme prefix.
                if (!url.regionMatches(false, 0, schemes[i], 0, schemes[i].length())) {
                    url = schemes[i] + url.substring(schemes[i].length());
                }
                break;
            }
        }

        // Without a known prefix, anything containing "@" is treated as mail. Everything else gets
        // the first scheme.
        if (!hasPrefix && schemes.length > 0) {
            if (url.contains("@")) {
                url = "mailto:" + url;
            } else {
                url = schemes[0] + url;
            }
        }

        return url;
    }

    /**
     * Linkifies email addresses and web URLs that start with the FTP, FILE, HTTP or HTTPS
     * protocols or with "www.". Turns off the view's auto link mask when anything matches.
     */
    public static void linkifyEmailsAndUrls(TextView textView) {
        final String text = textView.getText().toString();
        final Pattern p = Pattern.compile("\\b(?:mailto:)?([\\w.]+@[-a-z\\d]+(?:\\.[-a-z\\d]+){1,2})\\b|" +
                        "\\b((?:((?:ftp|file|https?):\\/\\/)|(www\\.))([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*" +
                        "\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/(url|img)\\])",
                Pattern.CASE_INSENSITIVE
        );
        final Matcher m = p.matcher(text);
        if (m.find()) {
            // Clears the auto-link mask so the view's own auto-linking does not act on the text
            // set by linkify.
            textView.setAutoLinkMask(0);
            textView.setLinksClickable(true);
            String scheme = "";
            LinkifyHelper.linkify(textView, p, scheme, null, null);
        }
    }

    public static final void linkify(@NonNull TextView view, @NonNull Pattern pattern, @Nullable String scheme,
                                     @Nullable Linkify.MatchFilter matchFilter, @Nullable Linkify.TransformFilter transformFilter) {
        String[] schemes = null;
        linkifyText(view, pattern, null, schemes, matchFilter, transformFilter);
    }

}
