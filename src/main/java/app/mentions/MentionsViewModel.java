/*
 * Finds feed activities whose attached comment mentions the signed-in user or one of their teams,
 * and exposes them to the UI as LiveData. Feeds fetched from the activity repository are matched
 * against a list of "@name" tokens, converted to BinderFeedWrapper items on a CPU thread, then
 * published and appended to the shared mentions list on the callback thread. Paging works through
 * pageCursor and hasMoreObservable: a refresh starts with cursor -1, and each completed page saves
 * the cursor that the next load-more call sends. Removal of one or all mentions, the latest
 * mention timestamp and the last-viewed tag each go through the repository or profile singletons.
 */
package app.mentions;

import android.app.Application;
import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import resource.Resource;

import app.binder.client.LoggerProvider;
import app.binder.model.TeamGroup;

import app.board.BinderCache;
import app.board.helpers.RequestCacheManager;

import app.callback.ActivityRepository;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.MxTag;
import app.callback.TeamDirectory;

import app.util.BinderUtil;
import app.util.BinderUtil2;
import app.util.FeedMessageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each fetch and remove method first posts a requesting status to its own LiveData, then a
 * completed or failed Resource once the repository or background task answers.
 */
public class MentionsViewModel extends AndroidViewModel {
    // 紀錄分頁 cursor
    long pageCursor = -1L;

    /**
     * Package-private so the nested callback and task classes can post to it through their
     * viewModel reference.
     */
    final MutableLiveData<Resource<List<BinderFeedWrapper>>> mentionsLiveData = new MutableLiveData<>();
    /**
     * Fed only by the repository listener registered in the constructor. Created, updated and
     * deleted events all arrive here as COMPLETED, so an observer cannot tell the three apart.
     */
    private final MutableLiveData<Resource<List<BinderFeed>>> feedItemsLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<Long>> latestUpdatedTimeLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<BinderFeedWrapper>> removeResultLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<Boolean>> removeAllResultLiveData = new MutableLiveData<>();

    /**
     * True when the last page came back full (200 or more feeds), which tells the UI another
     * load-more call may return data.
     */
    final ObservableBoolean hasMoreObservable = new ObservableBoolean();

    // 紀錄所有的 mentions
    final List<BinderFeedWrapper> mentions = new ArrayList<>();
    private final ActivityRepository mentionRepository;
    private final BinderController binderRepository;
    private final BinderCache userManager;
    /**
     * Read from CPU threads in matchesMention while the team callback may still be appending. A
     * CopyOnWriteArrayList iterator walks a snapshot, so it never throws
     * ConcurrentModificationException during that overlap.
     */
    private List<String> mentionTokens = new CopyOnWriteArrayList<>();

    public MutableLiveData<Resource<List<BinderFeedWrapper>>> getMentionsLiveData() {
        return mentionsLiveData;
    }

    public MutableLiveData<Resource<List<BinderFeed>>> getFeedItemsLiveData() {
        return feedItemsLiveData;
    }

    public ObservableBoolean getHasMoreObservable() {
        return hasMoreObservable;
    }

    public MutableLiveData<Resource<Long>> getLatestUpdatedTimeLiveData() {
        return latestUpdatedTimeLiveData;
    }

    public MutableLiveData<Resource<Boolean>> getRemoveAllResultLiveData() {
        return removeAllResultLiveData;
    }

    public MutableLiveData<Resource<BinderFeedWrapper>> getRemoveResultLiveData() {
        return removeResultLiveData;
    }

    public MentionsViewModel(Application application, ActivityRepository mentionRepository,
                             BinderController binderRepository, BinderCache userManager) {
        super(application);
        this.mentionRepository = mentionRepository;
        this.binderRepository = binderRepository;
        this.userManager = userManager;

        // The user's own token is added synchronously, so matching works even before the team
        // fetch returns.
        UserBase current = binderRepository.getBinderInfo();
        String currentToken = "@" + current.getName();
        mentionTokens.add(currentToken);

        TeamDirectory teamDirectory = new TeamDirectory();
        // Team tokens arrive asynchronously. Any match run before this callback completes sees
        // only the user token, and a fetch error leaves the list as it is.
        teamDirectory.fetchTeams(new Callback<Collection<TeamGroup>>() {
            @Override
            public void onCompleted(Collection<TeamGroup> teamGroups) {
                if (teamGroups != null && teamGroups.size() > 0) {
                    for (TeamGroup tg : teamGroups) {
                        String token = "@" + tg.getName();
                        mentionTokens.add(token);
                    }
                }
            }
            @Override
            public void onError(int i, String s) {
            }
        });

        // Passes repository change events through unchanged, with no mention filtering.
        ActivityRepository.ActivityListener repositoryListener = new ActivityRepository.ActivityListener() {
            @Override
            public void onActivitiesCreated(List<BinderFeed> activities) {
                feedItemsLiveData.setValue(new Resource<>(activities, Resource.Status.COMPLETED));
            }

            @Override
            public void onActivitiesUpdated(List<BinderFeed> activities) {
                feedItemsLiveData.setValue(new Resource<>(activities, Resource.Status.COMPLETED));
            }

            @Override
            public void onActivitiesDeleted(List<BinderFeed> activities) {
                feedItemsLiveData.setValue(new Resource<>(activities, Resource.Status.COMPLETED));
            }
        };
        // 監聽，repository 查詢的結果會用 listener 回報資訊
        mentionRepository.registerListener(current, repositoryListener);
    }

    /**
     * 將 feed 與 mention 匹配，是才轉成 BinderFeedWrapper 型態
     *
     * @param list BinderFeed 集合
     * @return List of BinderFeedWrapper
     */
    final List<BinderFeedWrapper> toMentionItems(List<BinderFeed> list) {
        // Returns null rather than an empty list for null or empty input. LoadMentionsTask then
        // publishes null data and adds nothing to mentions.
        if (list != null && list.size() > 0) {
            List<BinderFeedWrapper> results = new ArrayList<>();
            for (BinderFeed feed : list) {
                if (matchesMention(feed)) {
                    // The same attached comment matchesMention tested is stored on the wrapper.
                    final BinderMessage msg = FeedMessageHelper.getAttachedComment(feed);
                    BinderFeedWrapper item = new BinderFeedWrapper();
                    item.setId(feed.getObjectId());
                    item.setTimestamp(feed.getFeedSequence());
                    item.setCreatedTime(feed.getCreatedTime());
                    item.setModifiedTime(feed.getUpdatedTime());
                    // The read time comes from the view token actor's creation time.
                    // removeAllMentions later sorts on this value to choose its cut-off time.
                    item.setReadTime(feed.getViewTokenActor().getCreatedTime());
                    item.setContent(feed.getActor2());
                    item.setSenderName(BinderUtil2.getConversationTitle(feed));
                    item.setText(feed.getBoardId());
                    item.setBinder(msg);
                    results.add(item);
                }
            }
            return results;
        }
        return null;
    }

    private boolean matchesMention(BinderFeed feed) {
        if (feed == null) {
            return false;
        }

        // Feeds whose board id has no cached binder are rejected before the comment is examined.
        UserBinder userBinder = userManager.findBinder(feed.getBoardId());
        if (userBinder == null || userBinder.isAcd() || userBinder.isSr()) {
            return false;
        }

        final BinderMessage msg = FeedMessageHelper.getAttachedComment(feed);
        if (msg != null) {
            String title = BinderUtil.getTitle(msg);
            for (String token : mentionTokens) {
                // Pattern.quote makes the token match literally, so a name containing "." or "+"
                // is not read as a regex. The first token that matches stops the loop.
                Pattern pattern = Pattern.compile(Pattern.quote(token), Pattern.CASE_INSENSITIVE);
                Matcher m = pattern.matcher(title);
                if (m.find()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks the list in its given order and returns the timestamp of the first feed that matches a
     * mention. It returns 0 when nothing matches or the list is null or empty.
     */
    private long findLatestUpdatedTime(List<BinderFeed> list) {
        if (list != null && list.size() > 0) {
            // 找出第一筆符合 mention 的 feed，回傳其時間
            for (BinderFeed feed : list) {
                // Feeds with an empty id get one from LoggerProvider before matching. This writes
                // into the feed object itself, not into a copy.
                if (TextUtils.isEmpty(feed.getId())) {
                    feed.setId(LoggerProvider.getInstance().createId(feed.getObjectId(), "", "last_feed"));
                }

                if (matchesMention(feed)) {
                    return feed.getTimestamp();
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Posts REQUESTING, asks the repository to remove the activity by the wrapper's id, then
     * reports the outcome on removeResultLiveData.
     */
    public void removeMention(BinderFeedWrapper feedWrapper) {
        Log.d("MentionsViewModel", "removeMention(), feedWrapper={}", feedWrapper);
        removeResultLiveData.setValue(new Resource<>(Resource.Status.REQUESTING));
        mentionRepository.removeActivity(feedWrapper.getId(), new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d("MentionsViewModel", "removeMention() omCompleted");
                removeResultLiveData.setValue(new Resource<>(feedWrapper, Resource.Status.COMPLETED));
                // The wrapper is taken out of mentions only after observers have received
                // COMPLETED.
                mentions.remove(feedWrapper);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Log.e("MentionsViewModel", "removeMention() onError, errorCode={}, message={}", errCode, errMessage);
                // Error codes 404 and 406 are reported as a completed removal rather than a
                // failure. Every other code becomes FAILED carrying the code and message.
                if (errCode == 404 || errCode == 406) {
                    removeResultLiveData.setValue(new Resource<>(feedWrapper, Resource.Status.COMPLETED));
                } else {
                    removeResultLiveData.setValue(new Resource<>(Resource.Status.FAILED, errCode, errMessage));
                }
            }
        });
    }

    /**
     * Fetches the first page (cursor -1, size 200) and publishes the timestamp of its first
     * matching feed, or 0 when none matches.
     */
    public void fetchLatestUpdatedTime() {
        Log.d("MentionsViewModel", "fetchLatestUpdatedTime()");
        latestUpdatedTimeLiveData.setValue(new Resource<>(Resource.Status.REQUESTING));
        mentionRepository.fetchActivities(new Callback<HashMap<Long, List<BinderFeed>>>() {
            @Override
            public void onCompleted(HashMap<Long, List<BinderFeed>> longListHashMap) {
                Log.d("MentionsViewModel", "fetchLatestUpdatedTime() onCompleted");
                ThreadUtils.executeByCpu(new ThreadUtils.Task<Long>() {
                    @Override
                    public Long doInBackground() throws Throwable {
                        final List<BinderFeed> list = new ArrayList<>();
                        // Only the first entry in the HashMap's iteration order is used; the loop
                        // breaks after one entry.
                        for (Map.Entry<Long, List<BinderFeed>> entry : longListHashMap.entrySet()) {
                            list.addAll(entry.getValue());
                            break;
                        }
                        return findLatestUpdatedTime(list);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess(Long aLong) {
                        latestUpdatedTimeLiveData.setValue(new Resource<>(aLong, Resource.Status.COMPLETED));
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        latestUpdatedTimeLiveData.setValue(new Resource<>(Resource.Status.FAILED, throwable));
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMessage) {
                latestUpdatedTimeLiveData.setValue(new Resource<>(Resource.Status.FAILED, errCode, errMessage));
            }
        }, -1L, 200L);
    }

    /**
     * Posts REQUESTING for a refresh or LOAD_MORE_REQUESTING for a next page, then fetches up to
     * 200 feeds. FetchMentionsCallback finishes the work.
     */
    public void fetchMentionsList(boolean loadMore) {
        Log.d("MentionsViewModel", "fetchMentionsList()");
        if (!loadMore) {
            mentionsLiveData.setValue(new Resource<>(Resource.Status.REQUESTING));
        } else {
            mentionsLiveData.setValue(new Resource<>(Resource.Status.LOAD_MORE_REQUESTING));
        }

        // Loading more passes the cursor saved from the last completed page; a refresh asks for the
        // first page with -1.
        mentionRepository.fetchActivities(new FetchMentionsCallback(this, loadMore), loadMore ? pageCursor : -1L, 200L);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Lets the repository release what it holds once the ViewModel is discarded.
        mentionRepository.cleanup();
    }

    /**
     * Handles one page. It records the cursor and hasMore state on the callback thread, then hands
     * the feeds to LoadMentionsTask for matching off that thread. loadMore is kept so the task
     * knows whether to replace or extend mentions.
     */
    class FetchMentionsCallback implements Callback<HashMap<Long, List<BinderFeed>>> {
        final MentionsViewModel viewModel;
        final boolean loadMore;

        @Override
        public void onCompleted(HashMap<Long, List<BinderFeed>> longListHashMap) {
            Log.d("MentionsViewModel", "fetchMentionsList() onCompleted");
            final List<BinderFeed> list = new ArrayList<>(0);
            // Only one map entry is used: its key becomes the next cursor and its list becomes the
            // page, then the loop breaks. An empty map leaves pageCursor and hasMore unchanged and
            // matches an empty list.
            for (Map.Entry<Long, List<BinderFeed>> entry : longListHashMap.entrySet()) {
                // 將 pageCursor 設定為下次要搜尋的 key 值
                viewModel.pageCursor = entry.getKey();
                list.addAll(entry.getValue());
                // 回傳筆數達到上限時，視為還有更多
                viewModel.hasMoreObservable.set(list.size() >= 200);
                break;
            }
            // Matching compiles one regex per token for each feed, so it runs on the utilcode CPU
            // pool. The task's onSuccess is delivered on the main thread.
            ThreadUtils.executeByCpu(new LoadMentionsTask(this, list));
        }

        @Override
        public void onError(int errCode, String errMessage) {
            Log.e("MentionsViewModel", "fetchMentionsList() onError, errorCode={}, message={}", errCode, errMessage);
            viewModel.mentionsLiveData.setValue(new Resource<>(Resource.Status.FAILED, errCode, errMessage));
        }

        FetchMentionsCallback(MentionsViewModel viewModel, boolean loadMore) {
            this.viewModel = viewModel;
            this.loadMore = loadMore;
        }

        /**
         * Converts the page in doInBackground with toMentionItems, then publishes it and merges it
         * into the view model's mentions list.
         */
        class LoadMentionsTask extends ThreadUtils.Task<List<BinderFeedWrapper>> {
            final FetchMentionsCallback callback;
            final List<BinderFeed> items;

            @Override
            public List<BinderFeedWrapper> doInBackground() throws Throwable {
                return callback.viewModel.toMentionItems(items);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(List<BinderFeedWrapper> mentionItems) {
                // 通知外部顯示狀態
                if (callback.loadMore) {
                    // For load-more, the LiveData carries only the new page, and the full set is
                    // built up in mentions.
                    callback.viewModel.mentionsLiveData.setValue(new Resource<>
                            (mentionItems, Resource.Status.LOAD_MORE_COMPLETED));
                } else {
                    // setValue notifies active observers immediately, so they receive the new page
                    // while mentions still holds the previous results. The clear happens only
                    // after that.
                    callback.viewModel.mentionsLiveData.setValue
                            (new Resource<>(mentionItems, Resource.Status.COMPLETED));
                    // 清空之前搜尋到的 mentions
                    callback.viewModel.mentions.clear();
                }

                // A null result (nothing matched, or an empty page) adds nothing. After a refresh,
                // mentions therefore stays empty.
                if (mentionItems != null) {
                    // 累加到儲存顯示所有 mentions
                    callback.viewModel.mentions.addAll(mentionItems);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                callback.viewModel.mentionsLiveData.setValue(new Resource<>(Resource.Status.FAILED, throwable));
            }

            LoadMentionsTask(FetchMentionsCallback callback, List<BinderFeed> items) {
                this.callback = callback;
                this.items = items;
            }
        }
    }

    /**
     * Picks the largest read time among the current mentions and asks the repository to delete
     * activities up to that time. With no mentions it reports FAILED without calling the
     * repository.
     */
    public void removeAllMentions() {
        // 清空訊息前要記錄最上面一個的訊息
        removeAllResultLiveData.setValue(new Resource<>(Resource.Status.REQUESTING));
        // Copied on the calling thread so the background sort never touches the live mentions
        // list.
        final List<BinderFeedWrapper> snapshot = new ArrayList<>(mentions);

        ThreadUtils.executeByCpu(new ThreadUtils.Task<Long>() {
            @Override
            public Long doInBackground() throws Throwable {
                // Sorting in descending read-time order puts the largest value first. Read times
                // 5, 9 and 7 give 9 as the cut-off.
                if (snapshot.size() > 0) {
                    List<BinderFeedWrapper> temp = new ArrayList<>(snapshot);
                    // 排序後取最上面一筆
                    Collections.sort(temp, mentionCreatedDescComparator);
                    return temp.get(0).getReadTime();
                }
                return -1L;
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(Long beforeTime) {
                Log.d("MentionsViewModel", "removeAllMentions(), beforeTime={}", beforeTime);
                // -1 is the value doInBackground returns for an empty snapshot.
                if (beforeTime != -1L) {
                    // 隱藏之前全部的 mentions
                    mentionRepository.deleteActivity(beforeTime,
                            new Callback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {
                                    Log.d("MentionsViewModel", "removeAllMentions() omCompleted");
                                    removeAllResultLiveData.setValue(new Resource<>(Resource.Status.COMPLETED));
                                    // mentions is cleared only after the repository confirms. On
                                    // error it keeps its contents.
                                    mentions.clear();
                                }

                                @Override
                                public void onError(int errCode, String errMessage) {
                                    Log.e("MentionsViewModel", "removeAllMentions() onError, errorCode={}, message={}", errCode,
                                            errMessage);
                                    removeAllResultLiveData.setValue(new Resource<Boolean>(Resource.Status.FAILED, errCode
                                            , errMessage));
                                }
                            });
                } else {
                    // A FAILED status with no code, message or throwable means there was nothing
                    // to remove.
                    removeAllResultLiveData.setValue(new Resource<Boolean>(Resource.Status.FAILED));
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                removeAllResultLiveData.setValue(new Resource<Boolean>(Resource.Status.FAILED, throwable));
            }
        });
    }

    // 要求 repository 重新擷取資料
    public void refreshMentions() {
        // Asks the repository to retrieve its data again. Arguments null and false are passed
        // unchanged.
        mentionRepository.retrieveFlows(null, false);
    }

    // 紀錄 mention list 進來的時間
    public void updateLastViewedTimestamp() {
        // Hands the work to RequestCacheManager, which either sends it now or caches it to send
        // later.
        RequestCacheManager.getInstance().sendOrCacheRequest(new RequestCacheManager.CachedRequest(null) {
            @Override
            public void send(Map<String, String> properties) {
                // The time is read when send runs, so a request that was cached and sent later
                // stores the sending time, not the time this method was called.
                long timestamp = System.currentTimeMillis();
                // 取得 tag
                MxTag tag = ProfileInteractorImpl.getInstance().findTag("Mention_List_Last_Timestamp");
                // When no "Mention_List_Last_Timestamp" tag exists yet, setPassword is called with
                // that key and the millisecond time as a string. Otherwise the existing tag is
                // updated with the new value.
                if (tag == null) {
                    // 第一次進來時會沒有 tag，需要建立一個
                    ProfileInteractorImpl.getInstance().setPassword("Mention_List_Last_Timestamp", String.valueOf(timestamp), null);
                } else {
                    ProfileInteractorImpl.getInstance().updateTag(tag, String.valueOf(timestamp), null);
                }
            }
        });
    }

    // 降冪排序
    private final Comparator<BinderFeedWrapper> mentionTimeDescComparator = new Comparator<BinderFeedWrapper>() {
        @Override
        public int compare(BinderFeedWrapper a, BinderFeedWrapper b) {
            long timeA = a.getModifiedTime();
            long timeB = b.getModifiedTime();
            if (timeA < timeB) {
                return 1;
            }

            if (timeA > timeB) {
                return -1;
            }
            return 0;
        }
    };

    // 降冪排序
    private final Comparator<BinderFeedWrapper> mentionCreatedDescComparator = new Comparator<BinderFeedWrapper>() {
        // Despite the name, this compares getReadTime values and puts larger ones first; equal
        // read times return 0.
        @Override
        public int compare(BinderFeedWrapper a, BinderFeedWrapper b) {
            long createdTimeA = a.getReadTime();
            long createdTimeB = b.getReadTime();
            if (createdTimeA < createdTimeB) {
                return 1;
            }

            if (createdTimeA > createdTimeB) {
                return -1;
            }
            return 0;
        }
    };

    private final Comparator<BinderFeed> feedUpdatedDescComparator = new Comparator<BinderFeed>() {
        @Override
        public int compare(BinderFeed a, BinderFeed b) {
            long timeA = a.getUpdatedTime();
            long timeB = b.getUpdatedTime();
            if (timeA < timeB) {
                return 1;
            }

            if (timeA > timeB) {
                return -1;
            }
            return 0;
        }
    };
}
