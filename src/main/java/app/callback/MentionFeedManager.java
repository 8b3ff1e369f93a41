/*
 * Loads and tracks mentions for the binder in the inherited binder field as BinderFeed objects,
 * using the inherited apiClient, callback and two shared caches. Paged loads send a
 * GET_MENTIONMES_BY_PAGINATION request and turn the response into a map from next page start to
 * feeds. handleMentionFeeds builds a plain list the same way, and handleMentionFeedsUpdate applies
 * ADD, UPDATE and DELETE entries and notifies the inherited callback. mentionsById holds one feed
 * per id-plus-last_feed key and mentionTexts maps each id to that suffix, so repeated responses
 * reuse the same feed objects.
 */
package app.callback;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import util.StringUtils;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MentionFeedManager extends AbstractMentionFeed {

    private static final String TAG = "d4";

    /**
     * Returns without calling the callback when no binder is set, so a caller waiting on it gets
     * no reply. A start of -1 leaves the start parameter out, while count is always sent, and each
     * call gets a fresh random request id.
     */
    @Override
    public void fetchActivities(Callback<HashMap<Long, List<BinderFeed>>> callback, long start, long count) {
        if (binder == null) {
            Log.w(TAG, "retrievePagedMentionFeeds(), no entity!");
            return;
        }
        ApiRequest req = new ApiRequest("GET_MENTIONMES_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getId());
        if (start != -1L) {
            req.addParam("start", start);
        }
        // add count property
        req.addParam("count", count);
        Log.i(TAG, "retrievePagedMentionFeeds(), req={}", req);
        // The raw response, possibly null, is handed to handlePagedMentionsResponse together with
        // the same callback.
        apiClient.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String message) {
                Log.i(TAG, "retrievePagedMentionFeeds(), response={}", resp);
                handlePagedMentionsResponse(resp, callback);
            }
        });
    }

    /**
     * A null response is only logged: the callback is not invoked, so the caller gets neither
     * onCompleted nor onError.
     */
    private void handlePagedMentionsResponse(ApiResponse resp, Callback<HashMap<Long, List<BinderFeed>>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = resp.getStatus();
        // Stays -1 when the response carries no data object, so the result map then has the key
        // -1.
        long nextPageStart = -1L;
        Log.d(TAG, "handleMentionsResponse()");
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFeed> arrayList = new ArrayList<BinderFeed>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> mentionMesResArrayList = data.getList("mentionmes");
                if (mentionMesResArrayList != null && !mentionMesResArrayList.isEmpty()) {
                    for (ResponseData mentionRes : mentionMesResArrayList) {
                        String id = mentionRes.getString("id");
                        // Each feed is keyed by the mention id plus that id's last_feed property
                        // read through apiClient; for id m1 with property f9 the cache key is m1f9
                        // and mentionTexts maps m1 to f9.
                        String idx = apiClient.getStringProperty(id, "", "last_feed");
                        BinderFeed binderFeed = mentionsById.get((id + idx));
                        // On a cache miss a new BinderFeed is built and recorded in both caches,
                        // so a later response for the same key returns this same object.
                        if (binderFeed == null) {
                            binderFeed = new BinderFeed();
                            binderFeed.setObjectId(id);
                            binderFeed.setId(idx);
                            mentionsById.put((id + idx), binderFeed);
                            mentionTexts.put(id, idx);
                        }
                        arrayList.add(binderFeed);
                    }
                }
                // Read whenever data exists, even when the mention list was missing or empty.
                nextPageStart = data.getLong("next_page_start");
            }

            // The single-entry map pairs the next page start with this page's feeds, for example
            // {20=[feedA, feedB]}.
            HashMap<Long, List<BinderFeed>> result = new HashMap<>();
            result.put(nextPageStart, arrayList);
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    @Override
    protected void handleMentionFeedsUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = resp.getStatus();
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            // One lazily created list per kind, arrayList for updates, arrayList2 for additions
            // and arrayList3 for deletions, so an absent kind stays null and its notification is
            // skipped.
            List<BinderFeed> arrayList = null;
            List<BinderFeed> arrayList2 = null;
            List<BinderFeed> arrayList3 = null;
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> mentionMesResArrayList = data.getList("mentionmes");
                if (mentionMesResArrayList != null && !mentionMesResArrayList.isEmpty()) {
                    for (ResponseData mentionRes : mentionMesResArrayList) {
                        String id = mentionRes.getString("id");
                        String idx = apiClient.getStringProperty(id, "", "last_feed");
                        String operation = mentionRes.getString("operation");
                        // ADD and UPDATE both reuse or create the cached feed and differ only in
                        // the list they land in; entries with any other operation are ignored.
                        if ("ADD".equals(operation)) {
                            BinderFeed binderFeed = mentionsById.get((id + idx));
                            if (binderFeed == null) {
                                binderFeed = new BinderFeed();
                                binderFeed.setObjectId(id);
                                binderFeed.setId(idx);
                                mentionsById.put((id + idx), binderFeed);
                                mentionTexts.put(id, idx);
                            }

                            if (arrayList2 == null) {
                                arrayList2 = new ArrayList<BinderFeed>();
                            }
                            arrayList2.add(binderFeed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed binderFeed2 = mentionsById.get((id + idx));
                            if (binderFeed2 == null) {
                                binderFeed2 = new BinderFeed();
                                binderFeed2.setObjectId(id);
                                binderFeed2.setId(idx);
                                mentionsById.put((id + idx), binderFeed2);
                                mentionTexts.put(id, idx);
                            }

                            if (arrayList == null) {
                                arrayList = new ArrayList<BinderFeed>();
                            }
                            arrayList.add(binderFeed2);
                        } else if ("DELETE".equals(operation)) {
                            // DELETE uses the suffix recorded for this id rather than the one just
                            // read, so the cached feed is found under the key it was stored with;
                            // ids with no recorded suffix are skipped.
                            String entity = mentionTexts.remove(id);
                            if (StringUtils.isEmpty(entity)) {
                                continue;
                            }
                            BinderFeed binderFeed3 = mentionsById.remove((id + entity));
                            if (binderFeed3 == null) {
                                binderFeed3 = new BinderFeed();
                                binderFeed3.setObjectId(id);
                                binderFeed3.setId(idx);
                                mentionsById.put((id + idx), binderFeed3);
                                mentionTexts.put(id, idx);
                            }

                            if (arrayList3 == null) {
                                arrayList3 = new ArrayList<BinderFeed>();
                            }
                            arrayList3.add(binderFeed3);
                        }
                    }
                }
            }
            // Notifications go out in a fixed order, created, then updated, then deleted, and only
            // for non-empty lists.
            if (callback != null) {
                if (arrayList2 != null && !arrayList2.isEmpty()) {
                    callback.onActivitiesCreated(arrayList2);
                }
                if (arrayList != null && !arrayList.isEmpty()) {
                    callback.onActivitiesUpdated(arrayList);
                }
                if (arrayList3 != null && !arrayList3.isEmpty()) {
                    callback.onActivitiesDeleted(arrayList3);
                }
            }
        }
    }

    @Override
    public void deleteActivity(long beforeTime, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONMES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getId());
        req.addParam("before_time", beforeTime);
        Log.i(TAG, "removeAllMentions(), req={}", req);
        apiClient.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String message) {
                ApiResponse.ResponseStatus status = resp.getStatus();
                if (status == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    protected void handleMentionFeeds(ApiResponse resp, Callback<List<BinderFeed>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = resp.getStatus();
        Log.d(TAG, "handleMentionsResponse()");
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFeed> arrayList = new ArrayList<BinderFeed>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> mentionMesResArrayList = data.getList("mentionmes");
                if (mentionMesResArrayList != null && !mentionMesResArrayList.isEmpty()) {
                    for (ResponseData mentionRes : mentionMesResArrayList) {
                        String id = mentionRes.getString("id");
                        String idx = apiClient.getStringProperty(id, "", "last_feed");
                        BinderFeed binderFeed = mentionsById.get((id + idx));
                        if (binderFeed == null) {
                            binderFeed = new BinderFeed();
                            binderFeed.setObjectId(id);
                            binderFeed.setId(idx);
                            mentionsById.put((id + idx), binderFeed);
                            mentionTexts.put(id, idx);
                        }
                        arrayList.add(binderFeed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(arrayList);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }
}
