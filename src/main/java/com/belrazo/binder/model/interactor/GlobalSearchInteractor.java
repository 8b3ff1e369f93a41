/*
 * Defines the global search contract and the value types that carry a query out and a result back.
 * A caller builds either a SearchCriteria, which becomes a JSON body through toJson, or an
 * AggregatedCriteria, which writes its fields straight into an ApiRequest through fillRequest. The
 * caller then passes it to search or searchAggregated with a callback. Results come back as a
 * SearchResult that holds SearchItem rows, and getEntity turns each row into an EntityBase subtype
 * chosen by its type string. clearCache takes the same id that a criteria sends as "sequence".
 */
package com.belrazo.binder.model.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;

import app.binder.model.MeetSettings;

import app.callback.Callback;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface GlobalSearchInteractor {

    /**
     * Time window for a keyword search, sent by SearchCriteria.toJson as from_time and to_time. It
     * is Parcelable so it can be put into Android bundles and intents.
     */
    class DateRange implements Parcelable {
        private long from;
        private long to;

        /**
         * Android calls this to rebuild instances from a Parcel; createFromParcel delegates to the
         * Parcel constructor.
         */
        public static final Creator CREATOR = new Creator() {

            @Override
            public DateRange createFromParcel(Parcel source) {
                return new DateRange(source);
            }

            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (from, then to) must match the read order in the Parcel constructor,
            // or the two bounds come back swapped.
            dest.writeLong(from);
            dest.writeLong(to);
        }

        public DateRange(Parcel in) {
            from = in.readLong();
            to = in.readLong();
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        @Override
        public String toString() {
            return "DateRange{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }
    }

    /**
     * Extra name/value pairs that are merged into the search JSON. put returns this for chaining,
     * and putting a name a second time replaces its earlier value.
     */
    class SearchFilter {
        private Map<String, String> filters = new HashMap<>(5);

        public SearchFilter put(String name, String value) {
            filters.put(name, value);

            return this;
        }

        Set<Map.Entry<String, String>> entries() {
            return filters.entrySet();
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "filters=" + filters +
                    '}';
        }
    }

    /**
     * Keyword search parameters, set through chained setters. The id is required at construction,
     * while category stays null until setCategory is called.
     */
    class SearchCriteria {
        private String keyword;
        @NonNull
        private String category;
        private int pageNumber;
        /**
         * Default page size for keyword searches; aggregated searches default to 20 instead.
         */
        private int pageSize = 40;
        private SearchFilter filter;
        private DateRange dateRange;
        @NonNull
        private String id;
        private boolean searchContentLibrary = false;

        public SearchCriteria(@NonNull String id) {
            this.id = id;
        }

        public SearchCriteria addFilter(String name, String value) {
            if (filter == null) {
                filter = new SearchFilter();
            }

            filter.put(name, value);

            return this;
        }

        /**
         * A null keyword or category is simply absent from the result, because JSONObject.put with
         * a null value removes the key. A JSONException is printed and the partly built object is
         * still returned.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // An empty id leaves out the "sequence" key entirely rather than sending an empty
                // value.
                if (!TextUtils.isEmpty(id)) {
                    json.put("sequence", id);
                }
                json.put("keyword", keyword);
                json.put("category", category);
                if (dateRange != null) {
                    json.put("from_time", dateRange.from);
                    json.put("to_time", dateRange.to);
                }
                // pageNumber is sent as-is under start_index; it is not multiplied by pageSize
                // here.
                json.put("start_index", pageNumber);
                json.put("page_size", pageSize);
                json.put("is_search_content_library", searchContentLibrary);

                if (filter != null) {
                    // Filter entries are written last, so a filter named like a standard key wins.
                    // For example, addFilter("page_size", "10") replaces the 40 written just
                    // above.
                    for (Map.Entry<String, String> entry : filter.entries()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        public SearchCriteria setCategory(@NonNull String category) {
            this.category = category;

            return this;
        }

        public SearchCriteria setDateRange(DateRange dateRange) {
            this.dateRange = dateRange;

            return this;
        }

        public SearchCriteria setKeyword(String keyword) {
            this.keyword = keyword;

            return this;
        }

        public SearchCriteria setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;

            return this;
        }

        public SearchCriteria setSearchContentLibrary(boolean flag) {
            this.searchContentLibrary = flag;

            return this;
        }

        public SearchCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;

            return this;
        }

        @Override
        public String toString() {
            return "Criteria{" +
                    "keyword='" + keyword + '\'' +
                    ", category='" + category + '\'' +
                    ", pageNumber=" + pageNumber +
                    ", pageSize=" + pageSize +
                    ", filter=" + filter +
                    ", dateRange=" + dateRange +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Category-scoped search. Instances come only from the static factories, because the
     * constructor is private. Each instance draws a random UUID as its sequence when it is built,
     * so paging with setStartIndex on the same object keeps the same sequence, while a new object
     * gets a new one.
     */
    class AggregatedCriteria {
        private int startIndex = 0;
        private int pageSize = 20;
        @NonNull
        private String category;
        /**
         * Three states: null sends no created-by filter, and true or false come from
         * filterCreatedByMe or filterCreatedByOthers.
         */
        private Boolean createdByMe;
        private String assignedTo;

        private final String sequence = UUID.randomUUID().toString();

        private AggregatedCriteria(@NonNull String category) {
            this.category = category;
        }

        /**
         * Optional filters are added only when they are set. For example,
         * createFile().filterAssignedToMe() sends category "file" and assigned_to
         * "ASSIGNED_TO_ME", with no created_by_me key at all.
         */
        void fillRequest(@NonNull ApiRequest request) {
            request.put("sequence", sequence);
            request.put("start_index", startIndex);
            request.put("page_size", pageSize);
            request.put("aggregate_filter_category", category);
            if (createdByMe != null) {
                request.put("aggregate_filter_created_by_me", createdByMe);
            }
            if (!TextUtils.isEmpty(assignedTo)) {
                request.put("aggregate_filter_assigned_to", assignedTo);
            }
        }

        public static AggregatedCriteria create(String category) {
            return new AggregatedCriteria(category);
        }

        /**
         * Produces the same object as create.
         */
        public static AggregatedCriteria createWithCategory(String category) {
            return new AggregatedCriteria(category);
        }

        public static AggregatedCriteria createFile() {
            return new AggregatedCriteria("file");
        }

        public AggregatedCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;

            return this;
        }

        public AggregatedCriteria setStartIndex(int startIndex) {
            this.startIndex = startIndex;

            return this;
        }

        @NonNull
        public AggregatedCriteria filterCreatedByMe() {
            this.createdByMe = true;

            return this;
        }

        @NonNull
        public AggregatedCriteria filterCreatedByOthers() {
            this.createdByMe = false;

            return this;
        }

        @NonNull
        public AggregatedCriteria filterAssignedToMe() {
            // The assigned-to filters share one field, so whichever of filterAssignedToMe and
            // filterAssignedToOthers is called last wins.
            this.assignedTo = "ASSIGNED_TO_ME";

            return this;
        }

        @NonNull
        public AggregatedCriteria filterAssignedToOthers() {
            this.assignedTo = "ASSIGNED_TO_OTHERS";

            return this;
        }

        @Override
        public String toString() {
            return "AggregatedCriteria{" +
                    "category='" + category + '\'' +
                    ", createdByMeOrOthers=" + createdByMe +
                    ", assignedTo='" + assignedTo + '\'' +
                    ", startIndex=" + startIndex +
                    ", pageSize=" + pageSize +
                    ", sequence='" + sequence + '\'' +
                    '}';
        }
    }

    /**
     * Parsed search reply. count stays -1 when a successful reply had no data, and items is never
     * null, only empty. The setters are package-private, so only code in this package fills it.
     */
    class SearchResult {
        private int count = -1;
        private List<SearchItem> items = new ArrayList<>();
        private String sequence;

        void addItem(SearchItem item) {
            items.add(item);
        }

        public int getCount() {
            return count;
        }

        public List<SearchItem> getItems() {
            return items;
        }

        void setCount(int count) {
            this.count = count;
        }

        void setSequence(String sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * One result row, filled by the implementation from a reply item. Optional fields that were
     * absent in the reply stay null, or 0 for feedSequence.
     */
    class SearchItem {
        @NonNull
        private String type;
        private long feedSequence;
        private MeetSettings innerBoard;
        private String boardId;
        private String userBoardId;
        private String objectId;
        private String itemId;

        public String getBoardId() {
            return boardId;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        /**
         * Returns null for "session" items. For every other type it builds a MeetSettings from
         * objectId on the first call and returns that cached object afterwards, so later changes
         * to objectId do not reach it.
         */
        public MeetSettings getInnerBoard() {
            if ("session".equals(type)) {
                return null;
            }

            if (innerBoard == null) {
                innerBoard = new MeetSettings();
                innerBoard.setObjectId(objectId);
            }

            return innerBoard;
        }

        @NonNull
        public String getType() {
            return type;
        }

        public String getUserBoardId() {
            return userBoardId;
        }

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setFeedSequence(long sequence) {
            this.feedSequence = sequence;
        }

        void setItemId(String itemId) {
            this.itemId = itemId;
        }

        void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        void setType(@NonNull String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "boardId='" + boardId + '\'' +
                    ", userBoardId='" + userBoardId + '\'' +
                    ", innerBoard=" + innerBoard +
                    ", feedSequence=" + feedSequence +
                    ", type='" + type + '\'' +
                    '}';
        }

        public EntityBase getEntity() {
            EntityBase entity = null;
            if ("comment".equals(type) || "page_comment".equals(type)
                    || "todo_comment".equals(type)
                    || "reply_comment".equals(type)) {
                entity = new BinderMessage();
            } else if ("file".equals(type)) {
                entity = new BinderFile();
            } else if ("todo".equals(type)) {
                entity = new TaskEntity();
            } else if ("session".equals(type) || "user_board".equals(type)) {
                entity = new UserBinder();
            } else if ("signature".equals(type)) {
                entity = new SignatureFile();
            } else if ("transaction".equals(type)) {
                entity = new BinderTransaction();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
                return null;
            }

            // Special handling for session and userboard
            if ("session".equals(type)
                    || "user_board".equals(type)) {
                entity.setObjectId(objectId);
                entity.setId(userBoardId);
            } else {
                entity.setObjectId(objectId);
                entity.setId(itemId);
            }

            return entity;
        }
    }

    /**
     * Hook for releasing the interactor's resources.
     */
    void cleanup();

    /**
     * Runs a category-scoped search and reports the parsed result, or an error, through the
     * callback; the callback may be null.
     */
    void searchAggregated(@NonNull AggregatedCriteria criteria, @Nullable Callback<SearchResult> callback);

    /**
     * Runs a keyword search described by criteria, with the reply delivered through callback.
     */
    void search(SearchCriteria criteria, Callback<SearchResult> callback);

    /**
     * Asks the server to drop the cached results stored under the given sequence id.
     */
    void clearCache(@NonNull String criteriaId);
}
