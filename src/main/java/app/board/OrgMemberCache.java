/*
 * Keeps an in-memory, de-duplicated list of organization members for local searching, pages more
 * of them in from the server on demand, and also runs online keyword and user-id lookups. Every
 * server call is a SEARCH_ORG_MEMBER request sent through createBinder, and its result arrives
 * later in a callback. fetchPage is the only path that fills the shared PageState: a non-positive
 * start sequence reloads and replaces the cache, and a positive one adds a 100-member page.
 * getCachedMembers reads that state without a request, while searchMembers and searchByUserIds
 * bypass it. The first full load runs from the constructor when already connected, or else on a
 * connection change while the cache is empty; release detaches that listener and clears the cache.
 */
package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.GroupMember;
import app.board.helpers.CollectionUtils;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Cached the organization users for searching, like at-mention
 * 1. retrieve 1000 org users for cache at first time, and at least the cached count plus one when reloading.
 * 2. retrieve the first pages once connected if the cache is still empty.
 * 3. retrieve next page, 100 each time.
 * 4. search users online by keyword, 100 each time.
 */
final class OrgMemberCache {
    private static final String TAG = "p";

    /**
     * Result contract for searchOrgMembers: nextSequence is null when the page was not full, and
     * totalCount is the number of members in this one response, not an organization-wide total.
     */
    private interface PageCallback {
        void onSuccess(@NonNull List<UserBase> users, Long nextSequence, int totalCount);

        void onError(int code, String message);
    }

    /**
     * Shared cache state, written by fetchPage callbacks and release and read by getCachedMembers.
     */
    private final PageState pageState = new PageState();
    private final BinderSdk apiClient;
    private final SessionManager syncManager;
    private final RelationCache source;
    /**
     * Stays registered until release, so every reconnect while the cache is still empty starts
     * another full load; it passes no callback, so the result only fills the cache.
     */
    private final SessionManager.ConnectionListener syncListener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (connected && pageState.members.isEmpty()) {
                // First time to refresh the cached pages
                fetchPage(null, 0, true, true, null);
            }
        }
    };

    OrgMemberCache(BinderSdk apiClient, RelationCache source) {
        this.apiClient = apiClient;
        this.source = source;
        this.syncManager = SessionManager.getInstance();
        // When not yet connected, the first load waits for syncListener instead of being sent now.
        if (syncManager.isConnected()) {
            // First time to retrieve the cached pages
            fetchPage(null, 0, true, true, null);
        } else {
            syncManager.addConnectionListener(syncListener);
        }
    }

    /**
     * Key used to collapse duplicates: the user id, else the email, else the unique id, so two
     * records sharing an id count as one member.
     */
    private static String memberKey(@NonNull UserBase user) {
        String id = user.getUserId();
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        String email = user.getEmail();
        if (!TextUtils.isEmpty(email)) {
            return email;
        }

        return user.getUniqueId();
    }

    private void searchOrgMembers(@NonNull String keyword,
                                  long startSequence,
                                  int pageSize,
                                  boolean includeRelationUser,
                                  boolean includeSuggestedUser,
                                  @NonNull PageCallback callback) {
        // The organization id is read on each call and serves both as the request's object id and
        // as the owner of each GroupMember built from the response.
        String orgId = ProfileInteractorImpl.getInstance().getOrgId();
        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        // Each request gets a fresh random request id.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addParam("keyword", keyword);
        req.addParam("start", startSequence);
        req.addParam("limit", pageSize);
        req.addParam("filter_internal", Boolean.TRUE);
        req.addParam("include_relation_user", includeRelationUser);
        req.addParam("include_suggested_user", includeSuggestedUser);

        Log.d(TAG, "searchGroupMembers: req={}", req);
        long startTime = System.currentTimeMillis();
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String id) {
                Log.d(TAG, "request takes {}ms", (System.currentTimeMillis() - startTime));
                if (!resp.isSuccess()) {
                    Log.i(TAG, "searchGroupMembers failed: code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                ResponseData d = resp.getData();
                if (d == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    // A successful response without data is reported as an empty last page, not as
                    // an error.
                    callback.onSuccess(Collections.<UserBase>emptyList(), null, 0);
                    return;
                }

                List<ResponseData> respMembers = d.getDataList("group_users");
                if (CollectionUtils.isEmpty(respMembers)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    callback.onSuccess(Collections.<UserBase>emptyList(), null, 0);
                    return;
                }

                int count = respMembers.size();
                List<UserBase> members = new ArrayList<>(respMembers.size());
                // Stays null unless the response holds at least pageSize members, so a short page
                // signals that nothing more can be loaded. Example: with pageSize 100, a response
                // of 100 members sets it to the 100th member's sequence, while 99 members leave it
                // null.
                Long lastSequence = null; // The last sequence for this time response
                int i = 0;
                for (ResponseData respMember : respMembers) {
                    String groupUserId = respMember.getString("id");
                    GroupMember member = new GroupMember(orgId, groupUserId);
                    members.add(member);
                    // Only the member at position pageSize sets the sequence, so members beyond
                    // that count do not move it.
                    if (++i == pageSize) {
                        lastSequence = member.getSequence();
                    }
                }
                callback.onSuccess(members, lastSequence, count);
            }
        });
    }

    /**
     * Stops the listener from triggering further loads and empties the cache; afterwards hasMore
     * is true and totalCount is 0 again.
     */
    void release() {
        syncManager.removeConnectionListener(syncListener);
        pageState.reset();
    }

    /**
     * Retrieve users with paged info. It reloads the cached pages from the beginning and
     * replaces the cache if <code>startSequence</code> is not positive, or retrieves the next page only.
     *
     * @param filter                    Filter the matched accounts
     * @param startSequence             The sequence to start retrieving
     * @param includeRelationUser       If load contact
     * @param includeSuggestedUser      If load suggested user
     * @param callback                  The result callback
     */
    void fetchPage(@Nullable final SearchManager.UserFilter filter,
                   final long startSequence,
                   final boolean includeRelationUser,
                   final boolean includeSuggestedUser,
                   final SearchManager.UserLoadCallback callback) {
        // Page size by case: an empty cache asks for 1000; a cache whose totalCount is 1250 asks
        // for 1251, one more than cached, so a full reload can still report that more pages exist;
        // a totalCount of 300 asks for 1000; any positive startSequence asks for 100.
        final boolean first = startSequence <= 0;
        int pageSize;
        if (first) {
            if (pageState.members.isEmpty()) {
                Log.d(TAG, "retrieve pages for cache at first time...");
                pageSize = 1000;
            } else {
                pageSize = Math.max(pageState.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            Log.d(TAG, "retrieve next page...");
            pageSize = 100;
        }

        final int requestedPageSize = pageSize;
        searchOrgMembers("", startSequence, requestedPageSize,
                includeRelationUser, includeSuggestedUser, new PageCallback() {
            @Override
            public void onSuccess(@NonNull List<UserBase> members,
                                     Long nextSequence,
                                     int totalCount) {
                // What the caller receives: only this response's members that pass the filter,
                // never the whole cache.
                List<UserBase> matchedMembers = new ArrayList<>(members.size());
                LinkedHashMap<String, UserBase> newKeyMap;
                // A reload fills a fresh map, so members the server no longer returns drop out; a
                // next page writes straight into the live cache map.
                if (first) {
                    // New users map for full page updating
                    newKeyMap = new LinkedHashMap<>(members.size());
                } else {
                    newKeyMap = pageState.members;
                }

                // On a next page, the remove and re-put moves a known key to the end of the
                // insertion order. A key repeated inside one response finds nothing left to remove
                // the second time, so the later record replaces the earlier one in newKeyMap and
                // both are added to matchedMembers.
                for (UserBase user : members) {
                    String key = memberKey(user);
                    // Remove the old instance and keep it in place of the new one
                    UserBase cachedUser = pageState.members.remove(key);

                    if (cachedUser == null) {
                        cachedUser = user;
                    }

                    UserBase dupUser = newKeyMap.put(key, cachedUser);
                    if (dupUser != null) {
                        Log.d(TAG, "duplicated user(key={}, old={}, new={})", key, dupUser, cachedUser);
                    }

                    // The filter is tested on the freshly loaded record, while the list receives
                    // the cached instance for the same key.
                    if (filter == null || filter.matches(user)) {
                        matchedMembers.add(cachedUser);
                    }
                }

                // The reset drops any old entries this response did not return and zeroes
                // totalCount before the new map is copied in, so the cache ends up holding exactly
                // the reloaded members in server order.
                if (first) {
                    // Reset the old cache
                    pageState.reset();
                    // Replace all items with the reloaded pages
                    pageState.members.putAll(newKeyMap);
                }

                // With no next sequence, hasMore becomes false and nextSequence 0; the caller
                // passes nextSequence back to fetchPage as startSequence for the next page.
                pageState.hasMore = nextSequence != null;
                pageState.nextSequence = nextSequence == null ? 0 : nextSequence;
                // Adds raw response sizes, duplicates included: a reload of 1000 followed by one
                // next page of 100 leaves 1100, which then sets the next reload's page size.
                pageState.totalCount += totalCount;
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, " +
                        "nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence, requestedPageSize, nextSequence, matchedMembers.size(),
                        members.size(), totalCount);

                if (callback != null) {
                    callback.onUsersLoaded(matchedMembers, pageState.hasMore, pageState.nextSequence);
                }
            }

            // A failure leaves the cache and paging state unchanged.
            @Override
            public void onError(int errCode, String errMsg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}",
                        startSequence, requestedPageSize, errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Answers synchronously from the cache in insertion order, with no server call; before any
     * load completes it returns an empty list with hasMore true.
     */
    void getCachedMembers(@Nullable SearchManager.UserFilter filter, @NonNull SearchManager.UserLoadCallback callback) {
        Collection<UserBase> members = pageState.members.values();
        List<UserBase> matchedMembers = new ArrayList<>(members.size());
        if (filter == null) {
            matchedMembers.addAll(members);
        } else {
            for (UserBase user : members) {
                if (filter.matches(user)) {
                    matchedMembers.add(user);
                }
            }
        }
        callback.onUsersLoaded(matchedMembers, pageState.hasMore, pageState.nextSequence);
    }

    /**
     * Search the members by keyword
     *
     * @param keyword                   The keyword to match, includes name, email etc.
     * @param filter                    Filter the matched accounts
     * @param startSequence             The sequence to start retrieving
     * @param includeRelationUser       If load contact
     * @param includeSuggestedUser      If load suggested user
     * @param callback                  The result callback
     */
    void searchMembers(@NonNull final String keyword,
                       @Nullable final SearchManager.UserFilter filter,
                       final long startSequence,
                       final boolean includeRelationUser,
                       final boolean includeSuggestedUser,
                       @NonNull final SearchManager.UserLoadCallback callback) {
        // Keyword searches never read or write the cache; each page holds 100 members, and paging
        // state goes back to the caller only.
        final int pageSize = 100;
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...",
                keyword, startSequence, pageSize);

        searchOrgMembers(keyword, startSequence, pageSize,
                includeRelationUser, includeSuggestedUser, new PageCallback() {
            @Override
            public void onSuccess(@NonNull List<UserBase> memberList,
                                     Long nextSequence,
                                     int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, " +
                                "count={}, nextSequence={}, totalCount={}",
                        keyword, startSequence, pageSize, memberList.size(), nextSequence, totalCount);
                // Filtering runs after paging, so a page can return fewer than 100 members, or
                // none, while hasMore is still true.
                if (filter != null) {
                    List<UserBase> matchedMember = new ArrayList<>(memberList.size());
                    for (UserBase user : memberList) {
                        if (filter.matches(user)) {
                            matchedMember.add(user);
                        }
                    }
                    memberList = matchedMember;
                }

                callback.onUsersLoaded(memberList, nextSequence != null, nextSequence == null ? 0 : nextSequence);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, " +
                                "code={}, msg={}",
                        keyword, startSequence, pageSize, errCode, errMsg);
                callback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Looks up specific members by id in a single request, with no paging and no change to the
     * cache.
     */
    void searchByUserIds(@NonNull List<String> userIds,
                         final Callback<List<GroupMember>> callback) {
        // With no callback, the method returns and no request is sent.
        if (callback == null) {
            return;
        }

        // An empty id list completes at once with an empty list and sends no request.
        if (CollectionUtils.isEmpty(userIds)) {
            callback.onCompleted(Collections.<GroupMember>emptyList());
            return;
        }

        String orgId = ProfileInteractorImpl.getInstance().getOrgId();
        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addParam("user_ids", userIds);

        Log.d(TAG, "search: req={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String id) {
                Log.i(TAG, "search: resp={}", resp);
                if (!resp.isSuccess()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                ResponseData d = resp.getData();
                if (d == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    callback.onCompleted(Collections.<GroupMember>emptyList());
                    return;
                }

                List<ResponseData> respMembers = d.getDataList("group_users");
                if (CollectionUtils.isEmpty(respMembers)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    callback.onCompleted(Collections.<GroupMember>emptyList());
                    return;
                }

                // Builds one GroupMember per returned entry, in response order, owned by the
                // organization id read when the request was built.
                List<GroupMember> members = new ArrayList<>(respMembers.size());
                for (ResponseData respMember : respMembers) {
                    String groupUserId = respMember.getString("id");
                    GroupMember member = new GroupMember(orgId, groupUserId);
                    members.add(member);
                }
                callback.onCompleted(members);
            }
        });
    }

    /**
     * Paging state changed from response callbacks, so its values reflect the most recently
     * completed fetchPage.
     */
    private final class PageState {
        // A user indexing map with user key for dropping the duplicated users.
        final LinkedHashMap<String, UserBase> members = new LinkedHashMap<>();
        long nextSequence = 0;
        /**
         * Starts true, so callers treat a cache that was never loaded as having more to fetch.
         */
        boolean hasMore = true;
        int totalCount = 0;

        void reset() {
            members.clear();
            nextSequence = 0;
            hasMore = true;
            totalCount = 0;
        }
    }
}
