/*
 * Builds quick-link lists from two sources. The first is the JSON card in the rich text of
 * subscription feeds. The second is the organization's group tags, read under a key chosen by
 * whether the user is a client or an internal user. Feed-based fetches run asynchronously through
 * the session's feed cache, convert each feed with toQuickLinks, and then remove app links that
 * exclude android. Tag-based lists are parsed synchronously and are also filtered by
 * display-option bits. A shared comparator orders links by order number and then puts newer feed
 * links first.
 */
package app.deeplink;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.board.SessionManager;
import app.board.SubscriptionFeedCache;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonParser;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinkUtils {

    /**
     * Collects the links from one binder's feeds. If the session has no feed cache, the callback
     * is never called.
     */
    public static void fetchQuickLinks(UserBinder userBinder, final Callback<List<QuickLinkData>> callback) {
        SubscriptionFeedCache subscriptionFeedCache = SessionManager.getInstance().getTeamManager();
        if (subscriptionFeedCache != null) {
            subscriptionFeedCache.fetchFeeds2(userBinder, new Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> binderFeeds) {
                    List<QuickLinkData> quickLinks = new ArrayList<>(3);
                    // A null feed list is treated as empty, so the callback receives an empty
                    // list.
                    if (binderFeeds != null) {
                        for (BinderFeed feed : binderFeeds) {
                            List<QuickLinkData> quickLink = toQuickLinks(feed);
                            if (quickLink != null && !quickLink.isEmpty()) {
                                quickLinks.addAll(quickLink);
                            }
                        }
                    }
                    // Platform filtering runs on the merged list before delivery. No flag
                    // filtering happens here.
                    QuickLinkUtils.removeUnsupportedPlatforms(quickLinks);

                    if (callback != null) {
                        callback.onCompleted(quickLinks);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Same flow as fetchQuickLinks, but over all subscription feeds instead of one binder's feeds.
     */
    public static void fetchSubscriptionQuickLinks(final Callback<List<QuickLinkData>> callback) {
        SubscriptionFeedCache subscriptionFeedCache = SessionManager.getInstance().getTeamManager();
        if (subscriptionFeedCache != null) {
            subscriptionFeedCache.fetchAllFeeds(new Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> binderFeeds) {
                    Log.d("QuickLinksUtil", "fetchSubscriptionFeeds() omCompleted, response size={}", binderFeeds.size());
                    List<QuickLinkData> quickLinks = new ArrayList<>(3);
                    for (BinderFeed feed : binderFeeds) {
                        List<QuickLinkData> quickLink = toQuickLinks(feed);
                        if (quickLink != null && !quickLink.isEmpty()) {
                            quickLinks.addAll(quickLink);
                        }
                    }
                    QuickLinkUtils.removeUnsupportedPlatforms(quickLinks);

                    if (callback != null) {
                        callback.onCompleted(quickLinks);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Keeps a link only if its display options share at least one bit with flags. For example,
     * options 1 with flags 2 gives 1&2=0, so the link is removed, while flags 3 keeps it. Flags 0
     * removes every non-null link, and null entries are never removed.
     */
    private static void retainByFlags(List<QuickLinkData> quickLinks, int flags) {
        if (quickLinks != null) {
            for (Iterator<QuickLinkData> iterator = quickLinks.iterator(); iterator.hasNext();) {
                QuickLinkData quickLink = iterator.next();
                if (quickLink != null && (quickLink.getDisplayOptions() & flags) == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Removes only links whose identity is "app" and whose platform list exists but lacks
     * "android". A link with a null platform list, another identity, or a null entry stays.
     */
    public static void removeUnsupportedPlatforms(List<QuickLinkData> quickLinks) {
        if (quickLinks != null) {
            for (Iterator<QuickLinkData> iterator = quickLinks.iterator(); iterator.hasNext();) {
                QuickLinkData quickLink = iterator.next();
                if (quickLink != null && "app".equals(quickLink.getIdentity())) {
                    List<String> platforms = quickLink.getPlatforms();
                    if (platforms != null && !platforms.contains("android")) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns the current user's quick links from the org tags. The tag string is parsed as a JSON
     * object, and the chosen key must hold a string containing a JSON array of links. A missing
     * key, bad tag JSON or a Gson parse error gives Collections.emptyList(), which is immutable. A
     * successful parse gives a mutable ArrayList.
     */
    @NonNull
    public static List<QuickLinkData> getQuickLinks(int flags) {
        // The quick links are org tags (as Group2's other tags): one list for clients, one for
        // internal users.
        JSONObject config = null;
        String orgTags = SessionManager.getInstance().getSessionInfo().getOrgInfo().getGroupTags();
        if (!TextUtils.isEmpty(orgTags)) {
            try {
                config = new JSONObject(orgTags);
            } catch (JSONException e) {
                Log.w("QuickLinksUtil", "getQuickLinks: invalid org tags", e);
            }
        }
        // Client users read Quick_Links_Client, and everyone else reads Quick_Links_Internal.
        String quick_links_key = ProfileInteractorImpl.getInstance().getBinderInfo().isClientUser() ? "Quick_Links_Client" :
                "Quick_Links_Internal";
        if (config != null) {
            String data = config.optString(quick_links_key, "");
            if (!TextUtils.isEmpty(data)) {
                JsonParser parser = new JsonParser();
                try {
                    JsonElement dataNode = parser.parse(data);
                    JsonArray nodes = dataNode.getAsJsonArray();
                    Gson mapper = new Gson();
                    List<QuickLinkData> quickLinks = new ArrayList<>();
                    for (JsonElement node : nodes) {
                        QuickLinkData quickLinkData = mapper.fromJson(node, QuickLinkData.class);
                        quickLinks.add(quickLinkData);
                    }

                    // Platform filtering runs before the flag mask, and both edit the list in
                    // place.
                    removeUnsupportedPlatforms(quickLinks);

                    retainByFlags(quickLinks, flags);

                    return quickLinks;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return Collections.emptyList();
    }

    /**
     * Applies the same rule as removeUnsupportedPlatforms to a single link. Null, non-app and
     * platform-less links all count as supported.
     */
    public static boolean isAndroidSupported(QuickLinkData quickLinkData) {
        if (quickLinkData != null && "app".equals(quickLinkData.getIdentity())) {
            List<String> platforms = quickLinkData.getPlatforms();
            if (platforms != null) {
                return platforms.contains("android");
            }
        }

        return true;
    }

    /**
     * Converts one feed into links. The feed's comment rich text must be a JSON object whose
     * "card" has type "quicklink" and whose "data" holds a JSON array. Any missing piece, wrong
     * card type, non-array data or parse error returns null rather than an empty list, and callers
     * check for both.
     */
    public static List<QuickLinkData> toQuickLinks(BinderFeed feed) {

        if (feed == null) {
            Log.w("QuickLinksUtil", "toQuickLink: invalid feed!");
            return null;
        }

        BinderMessage comment = feed.getBoardComment();
        if (comment == null) {
            Log.w("QuickLinksUtil", "toQuickLink: invalid comment!");
            return null;
        }

        String richText = comment.getRichText();
        Log.d("QuickLinksUtil", "toQuickLink: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w("QuickLinksUtil", "toQuickLink: invalid rich text");
            return null;
        }

        try {
            JSONObject object = new JSONObject(richText);
            JSONObject card = object.optJSONObject("card");
            Log.d("QuickLinksUtil", "toQuickLink: card={}", card);
            if (card != null && "quicklink".equals(card.optString("type"))) {

                JsonParser parser = new JsonParser();
                try {
                    JsonElement dataNode = parser.parse(card.optString("data"));
                    // Only an array is accepted, and each element is mapped to one link.
                    if (dataNode == null || !dataNode.isJsonArray()) {
                        Log.w("QuickLinksUtil", "toQuickLink: invalid card data");
                        return null;
                    }
                    JsonArray nodes = dataNode.getAsJsonArray();
                    Gson mapper = new Gson();
                    List<QuickLinkData> quickLinks = new ArrayList<>();
                    for (JsonElement node : nodes) {
                        QuickLinkData quickLink = mapper.fromJson(node, QuickLinkData.class);
                        // Each link is stamped with its source feed's object id, feed id and
                        // creation time. The feed id becomes the config key, which the comparator
                        // uses to recognize feed-derived links.
                        quickLink.setTargetKey(feed.getObjectId());
                        quickLink.setConfigKey(feed.getId());
                        quickLink.setCreatedTime(feed.getCreatedTime());
                        // Display options are forced to 1, so these links would pass any
                        // retainByFlags mask that has bit 1 set.
                        quickLink.setDisplayOptions(1);
                        quickLinks.add(quickLink);
                    }
                    return quickLinks;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sorts ascending by order number, so order 1 comes before order 2.
     */
    private static final Comparator<QuickLinkData> comparator = new Comparator<QuickLinkData>() {
        @Override
        public int compare(QuickLinkData q1, QuickLinkData q2) {
            if (q1.getOrderNumber() > q2.getOrderNumber()) {
                return 1;
            } else if (q1.getOrderNumber() < q2.getOrderNumber()) {
                return -1;
            }

            // Ties are broken by newest first only when both links carry a config key. For
            // example, times 200 and 100 put 200 first. Any other tie compares equal, which leaves
            // the order to the sort's stability.
            if (!TextUtils.isEmpty(q1.getConfigKey()) && !TextUtils.isEmpty(q2.getConfigKey())) {
                if (q1.getCreatedTime() > q2.getCreatedTime()) {
                    return -1;
                } else if (q1.getCreatedTime() < q2.getCreatedTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }

            return 0;
        }
    };

    /**
     * Returns one shared comparator, which holds no state.
     */
    public static Comparator<QuickLinkData> getComparator() {
        return comparator;
    }
}
