package com.belrazo.mepsdk.subscription;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.webnote.MXWebView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;

import feed.presenters.FeedItemPresenter;
import feed.presenters.FeedItemView;

import java.util.List;

import app.util.DateUtil;
import core.AppContext;

/**
 * This fragment shows the feed item details.
 */
public class GeneralFeedDetailFragment extends BaseFragment implements FeedItemView {
    private ImageView coverView;
    private TextView titleView;
    private TextView postTimeView;
    private TextView creatorView;
    private MXWebView contentWebView;
    private TextView categoryView;
    private TextView subtitleView;
    private FeedItemPresenter presenter;

    /**
     * Returns null when the fragment was created without arguments. The "data" key must match
     * newInstance.
     */
    private GeneralFeedData getFeedData() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("data");
    }

    static Fragment newInstance(GeneralFeedData data) {
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        Fragment fragment = new GeneralFeedDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * setting text to the categoryView. categoryView gets invisible when no text is present.
     * @param description description of the card representing its category.
     */
    @Override
    public void setDescription(String description) {
        categoryView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        categoryView.setText(description);
    }

    /**
     * setting text to the subtitleView. subtitleView gets invisible when no text is present.
     * @param footer viewing the footer details.
     */
    @Override
    public void setFooter(String footer) {
        subtitleView.setVisibility(TextUtils.isEmpty(footer) ? View.GONE : View.VISIBLE);
        subtitleView.setText(footer);
    }

    /**
     * setting text to the creatorView. creatorView gets invisible when no text is present.
     * @param subtitle the details of the subtitle
     */
    @Override
    public void setSubtitle(String subtitle) {
        // Text is set only when non-empty. An empty subtitle hides the view and leaves its
        // previous text in place.
        creatorView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(subtitle)) {
            creatorView.setText(getString(R.string.general_feed_author, subtitle));
        }
    }

    /**
     * setting a list of name/value pairs followed by the HTML content
     * @param pairs list of name/value pairs to be shown
     * @param all HTML content appended to the webview
     */
    @Override
    public void setDetails(List<GeneralFeedData.Pair> pairs, String all) {
        StringBuffer sb = new StringBuffer(100);
        if (pairs != null && pairs.size() > 0) {
            sb.append("<p>");
            for (GeneralFeedData.Pair pair : pairs) {
                sb.append("<span>");
                sb.append(htmlText(pair.getName()));
                sb.append(": <b>");
                sb.append(htmlText(pair.getValue()));
                sb.append("</b>");
                sb.append("</span></br>");
            }
            sb.append("</p>");
        }
        if (!TextUtils.isEmpty(all)) {
            sb.append(all);
        }

        // The web view is hidden when there are no pairs and no HTML.
        contentWebView.setVisibility(TextUtils.isEmpty(sb) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(sb)) {
            String contentUrlHtml = sb.toString();
            contentWebView.loadDataWithBaseURL(null, contentUrlHtml, "text/html", "utf-8", null);
        }
    }

    /**
     * String.valueOf turns a null name or value into the text "null" rather than failing.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * setting up icon using glide
     * @param iconPath A URL or any path of the icon
     */
    @Override
    public void setIconPath(String iconPath) {
        // Loads with the application context, so the request is not bound to this fragment's
        // lifecycle. A missing or failed image shows the placeholder.
        Glide.with(AppContext.getContext())
                .load(iconPath)
                .placeholder(R.drawable.general_feed_placeholder)
                .error(R.drawable.general_feed_placeholder)
                .into(coverView);
    }

    /**
     * creating presenter for feed item detail.
     * @param savedInstanceState the saved state bundle.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feed is handed over before any view exists. The view methods are driven after bind
        // in onViewCreated.
        presenter = new FeedItemPresenter();
        GeneralFeedData data = getFeedData();
        presenter.setData(data);
    }

    /**
     * destroying presenter of feed items detail.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

     /**
     * detaching the view from the presenter of feed items detail
     */
    @Override
    public void onDestroyView() {
        // Pairs with presenter.bind in onViewCreated. The presenter itself is kept until
        // onDestroy.
        presenter.detachView();
        super.onDestroyView();
    }

    /** Initialize View
     * @param view forming the view for feed item detail page.
     * @param savedInstanceState bundle method
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverView = view.findViewById(R.id.iv_cover);
        postTimeView = view.findViewById(R.id.tv_post_time);
        titleView = view.findViewById(R.id.tv_title);
        creatorView = view.findViewById(R.id.tv_creator);
        contentWebView = view.findViewById(R.id.webview);
        categoryView = view.findViewById(R.id.tv_category);
        subtitleView = view.findViewById(R.id.tv_subtitle);

        // All views are looked up first, because the presenter may call the setters as soon as it
        // is bound.
        presenter.attachView(this);
    }

    /**
     * setting time when the feed was created; hidden when the time is 0
     * @param createdTime long value
     */
    @Override
    public void setCreatedTime(long createdTime) {
        // A time of 0 hides the view, but the text is still formatted and set.
        postTimeView.setVisibility(createdTime != 0 ? View.VISIBLE : View.GONE);
        postTimeView.setText(DateUtil.formatDateFull(createdTime));
    }

    /**
     * Setting the title of the card; hidden when empty.
     *
     * @param title name
     */
    @Override
    public void setTitle(String title) {
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    /** inflates the layout.
     * @param inflater           the layout inflater
     * @param container          the view group
     * @param savedInstanceState the bundle
     * @return will return inflated view.
     */
    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(
                R.layout.fragment_general_feed_detail,
                container,
                false);
        return mRootView;
    }

}
