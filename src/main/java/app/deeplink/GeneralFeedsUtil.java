/*
 * Fetches binder feeds through the session's profile manager and converts each feed whose comment
 * carries a "general" card into GeneralFeedData entries. Both loaders flatten the entries of all
 * feeds into one list, skipping feeds that toFeedData rejects, and pass it to the callback. Errors
 * are forwarded unchanged. A comparator orders the results newest first by creation time.
 */
package app.deeplink;

import android.text.TextUtils;

import app.board.SessionManager;
import app.board.SubscriptionFeedLoader;
import app.callback.Callback;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class GeneralFeedsUtil {
    private static final String TAG = "GeneralFeedsUtil";

    public static void loadFeedsForBinder(UserBinder binder, Callback<List<GeneralFeedData>> callback) {
        SubscriptionFeedLoader subscriptionManager = SessionManager.getInstance().getProfileManager();
        // When getProfileManager returns null, no fetch starts and neither callback method runs.
        if (subscriptionManager != null) {
            subscriptionManager.fetchBinderFeeds(binder, new Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> result) {
                    final List<GeneralFeedData> list = new ArrayList<>(3);
                    // A null result still completes, with an empty list.
                    if (result != null) {
                        for (BinderFeed feed : result) {
                            List<GeneralFeedData> entries = toFeedData(feed);
                            if (entries != null && !entries.isEmpty()) {
                                list.addAll(entries);
                            }
                        }
                    }
                    // A null callback is allowed: the fetch still runs and its result is dropped.
                    if (callback != null) {
                        callback.onCompleted(list);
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

    public static void loadAllFeeds(Callback<List<GeneralFeedData>> callback) {
        SubscriptionFeedLoader subscriptionManager = SessionManager.getInstance().getProfileManager();
        // Follows the same flow as loadFeedsForBinder, with the same null handling, but fetches
        // every feed instead of one binder's.
        if (subscriptionManager != null) {
            subscriptionManager.fetchAllFeeds(new Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> result) {
                    final List<GeneralFeedData> list = new ArrayList<>(3);
                    if (result != null) {
                        for (BinderFeed feed : result) {
                            List<GeneralFeedData> entries = toFeedData(feed);
                            if (entries != null && !entries.isEmpty()) {
                                list.addAll(entries);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(list);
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
     * Expects the comment's rich text to be a JSON object whose "card" has type "general" and a
     * "data" array of entries, for example {"card":{"type":"general","data":[...]}}. Returns null
     * for a null feed, a missing comment, empty text, another card type or a caught JSON failure.
     * An empty array gives an empty list.
     */
    public static List<GeneralFeedData> toFeedData(BinderFeed feed) {
        if (feed == null) {
            Log.w(TAG, "toFeedData: invalid feed!");
            return null;
        }
        BinderMessage message = feed.getBoardComment();
        if (message == null) {
            Log.w(TAG, "toFeedData: invalid comment!");
            return null;
        }

        String rawText = message.getRichText();
        Log.d(TAG, "toFeedData: richText={}", rawText);
        if (TextUtils.isEmpty(rawText)) {
            Log.w(TAG, "toFeedData: invalid rich text");
            return null;
        }
        UserBase creator = feed.getActor2();
        try {
            JSONObject json = new JSONObject(rawText);
            JSONObject content = json.optJSONObject("card");
            Log.d(TAG, "toFeedData: card={}", content);
            String type = content != null ? content.optString("type") : null;
            if (content != null && "general".equals(type)) {
                final JsonParser parser = new JsonParser();
                try {
                    // optString returns the JSON text whether "data" holds an array or a string
                    // containing one, so both forms parse. A non-array value makes getAsJsonArray
                    // throw IllegalStateException, which is caught below.
                    final JsonArray cards = parser.parse(content.optString("data")).getAsJsonArray();
                    final Gson mapper = new Gson();
                    final List<GeneralFeedData> feedDataList = new ArrayList<>();
                    for (final JsonElement card : cards) {
                        GeneralFeedData feedData = mapper.fromJson(card, GeneralFeedData.class);
                        // Each entry from one feed is stamped with that feed's key, id, creation
                        // time and board name.
                        feedData.setPrimaryKey(feed.getFeedKey());
                        feedData.setSecondaryKey(feed.getId());
                        feedData.setCreatedTime(feed.getCreatedTime());
                        // Entries whose creator is the owner get a null target. All others get the
                        // actor's full name from UserNameUtil.
                        if (creator != null && creator.isOwner()) {
                            feedData.setTargetUrl(null);
                        } else {
                            feedData.setTargetUrl(UserNameUtil.getActorFullNameFromFeed(feed));
                        }
                        feedData.setExtraData(feed.getBoardName());
                        feedDataList.add(feedData);
                    }
                    return feedDataList;
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                } catch (JsonParseException | IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Comparator<GeneralFeedData> getNewestFirstComparator() {
        return newestFirst;
    }

    /**
     * Returns -1 when lhs has the later creation time, so newer entries come first. Pairs where
     * either secondary key is empty, or where the times are equal, compare as 0 and keep their
     * relative order in a stable sort.
     */
    private static final Comparator<GeneralFeedData> newestFirst = new Comparator<GeneralFeedData>() {
        @Override
        public int compare(GeneralFeedData lhs, GeneralFeedData rhs) {
            if (!TextUtils.isEmpty(lhs.getSecondaryKey())
                    && !TextUtils.isEmpty(rhs.getSecondaryKey())) {
                if (lhs.getCreatedTime() > rhs.getCreatedTime()) {
                    return -1;
                } else if (lhs.getCreatedTime() < rhs.getCreatedTime()) {
                    return 1;
                }
            }
            return 0;
        }
    };
}
