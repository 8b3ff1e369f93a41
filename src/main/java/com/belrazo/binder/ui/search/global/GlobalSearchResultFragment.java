/*
 * Shows one tab of search results in a RecyclerView backed by SearchResultsAdapter, and acts as
 * the GlobalSearchView for its own presenter. The "type" argument maps to a comma-separated list
 * of content types sent with every query. search records the last query and filters so refresh and
 * scroll-to-end paging can replay them. showProgress clears and hides the list;
 * appendSearchResults replaces the contents, showSearchResults adds to them, and showLoadMoreError
 * turns the empty panel into an error with an inline retry link. Counts and progress go up through
 * ResultListener.
 */
package com.belrazo.binder.ui.search.global;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.mepsdk.R;

import core.AppContext;
import app.binder.model.FeedItem;
import app.globalsearch.GlobalSearchPresenter;
import app.globalsearch.GlobalSearchPresenterImpl;
import app.globalsearch.GlobalSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Also forwards tapped transactions to the presenter and opens a binder feed when asked.
 */
public class GlobalSearchResultFragment extends PresenterFragment<GlobalSearchPresenter> implements GlobalSearchView, SearchResultsAdapter.TransactionListener {

    private GlobalSearchPresenter mPresenter;

    private RecyclerView recyclerView;
    private SearchResultsAdapter resultAdapter;

    private String searchType;
    private boolean loadingMore;

    private ProgressBar progressBar;

    private ConstraintLayout emptyLayout;
    private LinearLayout errorLayout;
    private TextView titleView;
    private MaterialButton retryButton;
    private TextView messageView;

    private View.OnClickListener emptyClickListener;
    private View.OnClickListener filterClickListener;

    /**
     * Arguments of the latest search, replayed by refresh and by the scroll listener.
     */
    private String lastQuery;
    private List<String> lastBinderIds;
    private List<String> lastContactIds;
    private GlobalSearchInteractor.DateRange dateRange;
    /**
     * Comma-separated content types for the presenter. It stays null when the type argument
     * matches none of the four known keys.
     */
    private String searchTypes;
    private ResultListener resultListener;

    /**
     * Shows the panel when the adapter holds zero or one item; itemCount 1 gives 1 - 1 = 0, so the
     * panel shows. It also restores the "no results" look after showLoadMoreError hid the retry
     * button and showed the message.
     */
    private void updateEmptyState() {
        if (resultAdapter != null && emptyLayout != null) {
            emptyLayout.setVisibility(resultAdapter.getItemCount() - 1 <= 0 ? View.VISIBLE : View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            titleView.setText(AppContext.getString(R.string.No_Results_Found));
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Measures the view with unconstrained specs and lays it out at its natural size, so a view
     * never attached to a window can still be drawn into its drawing cache. The bitmap returned is
     * that cache.
     */
    private Bitmap captureBitmap(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * The type should be one of the four keys onCreate maps; any other leaves searchTypes null.
     */
    public static GlobalSearchResultFragment newInstance(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        GlobalSearchResultFragment fragment = new GlobalSearchResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Adds the items after those already shown instead of replacing them, then rechecks the empty
     * panel.
     */
    @Override
    public void showSearchResults(List<GlobalSearchInteractor.SearchItem> contents) {
        if (resultAdapter != null) {
            resultAdapter.appendResults(contents);
        }
        updateEmptyState();
    }

    /**
     * Reports each tab's count and progress, and a tap on the retry link, to the parent. total is
     * 0 while loading and after an error.
     */
    interface ResultListener{
        void onSearchStateChanged(String type, int total, boolean progress);
        void onRetry();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each instance creates its own presenter, which is attached to this view in
        // onViewCreated.
        mPresenter = new GlobalSearchPresenterImpl();
        mPresenter.setData(null);

        if (getArguments() != null) {
            // Example: "search_type_actions" sends six types in one string.
            searchType = getArguments().getString("type");
            if (searchType.equals("search_type_message")) {
                searchTypes = "message";
            } else if (searchType.equals("search_type_files")) {
                searchTypes = "file";
            } else if (searchType.equals("search_type_actions")) {
                searchTypes = "esign,todo,transaction,approval,acknowledge,file_request";
            } else if (searchType.equals("search_type_meetings")) {
                searchTypes = "meeting";
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_global_search_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.search_result_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        resultAdapter = new SearchResultsAdapter(getContext());
        resultAdapter.setTransactionListener(this);
        if (filterClickListener != null) {
            resultAdapter.setFilterClickListener(filterClickListener);
        }
        recyclerView.setAdapter(resultAdapter);

        // When scrolling stops with the adapter's last position visible, it repeats the last
        // search with load true. With 20 items, a last visible index of 19 triggers it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    loadingMore = true;
                } else {
                    loadingMore = false;
                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = -1;
                    if (manager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                    }
                    if (lastVisibleItemPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                        search(lastQuery, lastBinderIds, lastContactIds, dateRange, true);
                    }
                }
            }
        });

        progressBar = view.findViewById(R.id.search_progressbar);
        emptyLayout = view.findViewById(R.id.search_result_empty);
        errorLayout = view.findViewById(R.id.search_center_empty_layout);
        titleView = view.findViewById(R.id.tv_search_error_title);
        retryButton = (MaterialButton) view.findViewById(R.id.button_result_empty);
        retryButton.setOnClickListener(emptyClickListener);
        messageView = view.findViewById(R.id.tv_search_error_msg);

        // Attached last, after the widgets its callbacks use are bound.
        mPresenter.attachView(this);
    }

    /**
     * Reports progress with a count of 0, empties the adapter and hides both the list and the
     * empty panel behind the spinner. hideProgress brings the list back.
     */
    @Override
    public void showProgress() {
        if (resultListener != null) {
            resultListener.onSearchStateChanged(searchType, 0, true);
        }
        if (resultAdapter != null) {
            resultAdapter.setResults(new ArrayList<>());
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the adapter contents, scrolls to the top and reports contents.size() as the tab
     * total. A fresh result set therefore resets the count shown.
     */
    @Override
    public void appendSearchResults(List<GlobalSearchInteractor.SearchItem> contents) {
        if (resultAdapter != null) {
            resultAdapter.setResults(contents);
        }
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        if (resultListener != null) {
            resultListener.onSearchStateChanged(searchType, contents.size(), false);
        }
        updateEmptyState();
    }

    /**
     * Stores the arguments before delegating so later replays use the same filters. The scroll
     * listener passes load true; refresh passes false.
     */
    public void search(String query, List<String> binderIds, List<String> teamIds, GlobalSearchInteractor.DateRange dateRange, boolean load) {
        lastQuery = query;
        lastBinderIds = binderIds;
        lastContactIds = teamIds;
        this.dateRange = dateRange;
        if (mPresenter != null) {
            mPresenter.search(query, searchTypes, binderIds, teamIds, dateRange, load);
        }
    }

    /**
     * Works before or after onViewCreated: a listener stored early is applied when the retry
     * button is bound.
     */
    public void setEmptyClickListener(View.OnClickListener listener) {
        this.emptyClickListener = listener;
        if (retryButton != null) {
            retryButton.setOnClickListener(emptyClickListener);
        }
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void showSearchKeyword(String keyword) {
        resultAdapter.setQuery(keyword);
    }

    @Override
    public void openTransaction(BinderTransaction transaction) {
        mPresenter.loadTransaction(transaction);
    }

    @Override
    public void showBinder(FeedItem feedItem) {
        BinderNavigator.navigateToFlowWithKeyboard(getContext(), feedItem, false);
    }

    /**
     * Builds notification followed by retry, where the retry part both calls onRetry and is drawn
     * as an image of a primary-coloured TextView. For notification "N" and retry "Try", both spans
     * cover [1,4) of "NTry".
     */
    public void showRetryLink(String retry, String notification) {
        StringBuffer buffer = new StringBuffer(notification);
        buffer.append(retry);

        SpannableString spannableString = new SpannableString(buffer);

        TextView textView = new TextView(getContext());
        textView.setText(retry);
        textView.setTextColor(MaterialColors.getColor(textView, R.attr.colorPrimary));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (resultListener != null) {
                    resultListener.onRetry();
                }
            }
        }, buffer.indexOf(retry), buffer.indexOf(retry) + retry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Bitmap bitmap = captureBitmap(textView);
        Drawable bounceDrawable = new BitmapDrawable(bitmap);
        // The bounds use the size that captureBitmap has just laid out.
        bounceDrawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());
        ImageSpan span = new ImageSpan(bounceDrawable);

        spannableString.setSpan(span, buffer.length() - retry.length(), buffer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        messageView.setText(spannableString);
        // A transparent highlight hides the press colour, and LinkMovementMethod is what makes the
        // ClickableSpan respond to taps.
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reports a count of 0, then reuses the empty panel as an error panel: the title changes, the
     * retry button gives way to the inline link, and the error layout shrinks to wrap its content.
     */
    @Override
    public void showLoadMoreError() {
        if (resultListener != null) {
            resultListener.onSearchStateChanged(searchType, 0, false);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (titleView != null) {
            titleView.setText(R.string.Something_went_wrong);
        }
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
        if (messageView != null) {
            messageView.setVisibility(View.VISIBLE);
            showRetryLink(AppContext.getString(R.string.Try_again), AppContext.getString(R.string.We_were_not_able_to_complete_your_search));
        }

        if (errorLayout != null) {
            ViewGroup.LayoutParams layoutParams = errorLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            errorLayout.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the filter flag and active-filter count to the adapter.
     */
    public void updateItemCount(boolean changed, int count) {
        if (resultAdapter != null) {
            resultAdapter.setFilterState(changed, count);
        }
    }

    /**
     * Like setEmptyClickListener, it can be called before the adapter exists; onViewCreated
     * applies the stored listener.
     */
    public void setFilterClickListener(View.OnClickListener filterClickListener) {
        this.filterClickListener = filterClickListener;
        if (resultAdapter != null) {
            resultAdapter.setFilterClickListener(filterClickListener);
        }
    }

    /**
     * Replays the last search as a fresh load. Before any search, every replayed argument is null.
     */
    public void refresh() {
        search(lastQuery, lastBinderIds, lastContactIds, dateRange, false);
    }
}
