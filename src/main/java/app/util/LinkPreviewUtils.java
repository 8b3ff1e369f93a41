/*
 * Finds URLs in message text and builds link previews for them. fetchLinkPreview downloads the
 * page with Jsoup on an AsyncTask. It fills a LinkPreview from Open Graph and HTML metadata with
 * fallbacks, stamps it with the current time and hands it to a LinkPreviewCallback. The preview is
 * kept as JSON on a BinderMessage. parseLinkPreview reads it back with Gson, and
 * getLinkPreviewState classifies it by whether it has text and by how old its timestamp is. Plain
 * http links are rewritten to https, both for the request and for the stored URL.
 */
package app.util;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belrazo.binder.model.entity.BinderMessage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import util.StringUtils;

public class LinkPreviewUtils {
    public static String URL_PATTERN = "\\b((?:https?:\\/\\/)([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/\\])";

    public static String getHost2(String url) {
        String host = url;

        try {
            URL urlObj = new URL(url);
            host = urlObj.getHost();

        } catch (MalformedURLException e) {

        }

        return host;
    }

    public static LinkPreview parseLinkPreview(@NonNull BinderMessage message) {
        String previewJson = message.getUrlPreview();

        if (StringUtils.isEmpty(previewJson)) {
            return null;
        }

        // Returns null for an empty payload. Unlike in getLinkPreviewState, a Gson parse error is
        // not caught here and reaches the caller.
        return new Gson().fromJson(previewJson, LinkPreview.class);
    }

    public static int getLinkPreviewState(@NonNull BinderMessage message) {
        String previewJson = message.getUrlPreview();

        if (StringUtils.isEmpty(previewJson)) {
            // 4 covers two cases: a missing payload, and one that throws while being parsed or
            // read. JSON null is one such case, because the getter calls then throw.
            return 4;
        }

        try {
            LinkPreview linkPreview = new Gson().fromJson(previewJson, LinkPreview.class);
            // A title or a subtitle alone is enough to report 3, whatever the preview's age.
            if (!StringUtils.isEmpty(linkPreview.getTitle()) || !StringUtils.isEmpty(linkPreview.getSubtitle())) {
                return 3;
            }

            // Without text, age decides: a timestamp 4000 ms old gives 1 and one 15000 ms old
            // gives 2. The timestamp is the one fetchLinkPreview sets.
            return System.currentTimeMillis() - linkPreview.getTimestamp() < 10000L ? 1 : 2;
        } catch (Exception e) {
            return 4;
        }
    }

    // returns the url only when the text contains exactly one, otherwise an empty string
    public static String extractFirstUrl(String body) {
        Pattern urlPattern = Pattern.compile(URL_PATTERN, 2);
        String url = "";
        int count = 0;
        Matcher urlMatcher = urlPattern.matcher(body);

        while (urlMatcher.find()) {
            ++count;

            if (count != 1) {
                url = "";
                continue;
            }

            url = urlMatcher.group();
        }

        return url;
    }

    public static String upgradeToHttps(@NonNull String url) {
        if (url.toLowerCase().startsWith("http://")) {
            return "https://" + url.substring(7);
        }

        return url;
    }

    public static void fetchLinkPreview(@NonNull final String rawUrl, @NonNull final LinkPreviewUtils.LinkPreviewCallback callback) {
        (new AsyncTask() {
            // Runs on the AsyncTask worker thread and uses the captured rawUrl; the argument
            // passed to execute is not read.
            protected Object doInBackground(Object[] objects) {
                Document doc = null;
                String url = rawUrl;

                try {
                    if (url.toLowerCase().startsWith("http://")) {
                        //https
                        doc = Jsoup.connect("https://" + url.substring(7)).get();
                    } else {
                        doc = Jsoup.connect(url).get();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a failed download onError is called from this worker thread, not the main
                    // thread. Returning null keeps onPostExecute from calling onLoaded.
                    if (callback != null) {
                        callback.onError();
                    }

                    return null;
                }
                LinkPreviewUtils.LinkPreview linkPreview = new LinkPreviewUtils.LinkPreview();

                // The stored URL gets the same https upgrade as the request, so it names the page
                // that was actually fetched.
                if (url.toLowerCase().startsWith("http://")) {
                    linkPreview.setUrl("https://" + url.substring(7));
                } else {
                    linkPreview.setUrl(url);
                }

                //title is og:title or html title
                ArrayList videos = doc.select("meta[property=og:title]");
                String ogTitle = videos.size() > 0 ? ((Element)videos.get(0)).attr("content") : "";

                // The title falls back from og:title to the page title and then to the host of
                // rawUrl, so it is empty only if getHost2 returns an empty string.
                if (StringUtils.isEmpty(ogTitle)) {
                    ogTitle = doc.title();
                    if (StringUtils.isEmpty(ogTitle)) {
                        ogTitle = LinkPreviewUtils.getHost2(rawUrl);
                    }
                }

                linkPreview.setTitle(ogTitle);
                //meta og:description
                videos = doc.select("meta[property=og:description]");
                String ogDetail = videos.size() > 0 ? ((Element)videos.get(0)).attr("content") : "";

                // The subtitle falls back from og:description to the meta description and then to
                // the upgraded URL.
                if (StringUtils.isEmpty(ogDetail)) {
                    videos = doc.select("meta[name=description]");
                    ogDetail = videos.size() > 0 ? ((Element)videos.get(0)).attr("content") : "";

                    if (StringUtils.isEmpty(ogDetail)) {
                        if (url.toLowerCase().startsWith("http://")) {
                            ogDetail = "https://" + url.substring(7);
                        } else {
                            ogDetail = url;
                        }
                    }
                }

                linkPreview.setSubtitle(ogDetail);
                videos = doc.select("meta[property=og:image]");
                // The first og:image content is stored exactly as written, or "" when the page has
                // none.
                String ogImage = videos.size() > 0 ? ((Element)videos.get(0)).attr("content") : "";
                linkPreview.setImage(ogImage);
                // The fetch time is in epoch milliseconds, and getLinkPreviewState measures age
                // against it.
                linkPreview.setTimestamp(System.currentTimeMillis());

                return linkPreview;
            }

            // Runs on the main thread, so onLoaded may touch views. A null result means onError
            // was already sent.
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (callback != null && o != null) {
                    callback.onLoaded((LinkPreviewUtils.LinkPreview)o);
                }

            }
        }).execute(rawUrl);
    }

    public static class LinkPreview {
        @SerializedName("url")
        private String url;
        @SerializedName("image")
        private String image;
        @SerializedName("title")
        private String title;
        @SerializedName("subtitle")
        private String subtitle;
        @SerializedName("timestamp")
        private long timestamp;

        public LinkPreview() {
        }

        public String getImage() {
            return this.image;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public interface LinkPreviewCallback {
        void onError();

        void onLoaded(LinkPreview linkPreview);
    }

    public static String getHostName(String url) {
        return getHost2(url);
    }

    public static void fetchPreview(@NonNull String rawUrl, @NonNull LinkPreviewUtils.LinkPreviewCallback callback) {
        fetchLinkPreview(rawUrl, callback);
    }
}
