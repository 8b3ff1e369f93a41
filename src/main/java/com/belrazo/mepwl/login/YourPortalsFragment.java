/*
 * Lists the portals found for an identity and lets the user start logging in to one of them. The
 * identity and domain strings arrive as arguments from newInstance. onCreate passes the domains to
 * YourPortalsPresenter, which builds the Group2 list, and onViewCreated fills a PortalListAdapter
 * from that list. An empty list shows a not-found message instead. Tapping a portal opens the
 * login for its domain, and the try-different link asks the hosting LoginListener to restart the
 * search.
 */
package com.belrazo.mepwl.login;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import config.AppConfig;

import app.binder.model.Group2;
import app.deeplink.LoginNavigator;
import app.util.AppManager;

import java.util.ArrayList;
import java.util.List;

public class YourPortalsFragment extends PresenterFragment<YourPortalsPresenter> implements PortalClickListener {

    public static final String KEY_IDENTITY = "identity";
    public static final String KEY_PORTALS = "portals";
    private RecyclerView portalsList;
    private YourPortalsPresenter presenter;
    private PortalListAdapter adapter;
    private Group tryDifferentGroup;

    public YourPortalsFragment() {
        // Required empty public constructor
    }

    /**
     * Returns an empty string when the arguments or the identity are absent, so the result is
     * never null.
     */
    @NonNull private String getIdentity() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return "";
        }
        return bundle.getString(KEY_IDENTITY, "");
    }

    /**
     * Unlike getIdentity, this returns null when the arguments are absent.
     * YourPortalsPresenter.initialize accepts null and then adds no portals.
     */
    private ArrayList<String> getPortals() {
        Bundle bundle = super.getArguments();
        if (bundle == null) {
            return null;
        }
        return bundle.getStringArrayList(KEY_PORTALS);
    }

    public static YourPortalsFragment newInstance(String identity, ArrayList<String> portals) {
        YourPortalsFragment fragment = new YourPortalsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_IDENTITY, identity);
        args.putStringArrayList(KEY_PORTALS, portals);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_your_portals, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and filled in onCreate, before onViewCreated reads its portals,
        // so the list is ready when the adapter is set up.
        presenter = new YourPortalsPresenter();
        presenter.initialize(getPortals());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.your_portals_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        TextView titleView = view.findViewById(R.id.your_portals_title);
        TextView subtitleView = view.findViewById(R.id.tv_your_portals_subtitle);
        tryDifferentGroup = view.findViewById(R.id.group_try_diff);
        portalsList = view.findViewById(R.id.rv_portals);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        portalsList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The last row gets no divider space, while earlier rows keep the default offset.
                // With 3 items, position 2 gets an empty rect.
                if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                    outRect.setEmpty();
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        Drawable divider = getContext().getResources().getDrawable(R.drawable.portal_list_divider);
        dividerItemDecoration.setDrawable(divider);
        portalsList.addItemDecoration(dividerItemDecoration);
        portalsList.setNestedScrollingEnabled(false);
        adapter = new PortalListAdapter(getContext(), this);
        portalsList.setAdapter(adapter);
        List<Group2> currentList = presenter.getPortals();
        // With no portals, the title and subtitle say none were found, and both the list and the
        // try-different group are hidden.
        if (currentList.isEmpty()) {
            titleView.setText(R.string.no_portals_found);
            subtitleView.setText(R.string.could_not_find_any_portal_urls);
            portalsList.setVisibility(View.GONE);
            tryDifferentGroup.setVisibility(View.GONE);

        } else {
            titleView.setText(R.string.your_portals);
            // The identity taken from the arguments fills the subtitle's format placeholder.
            subtitleView.setText(getString(R.string.your_portals_subtitle, getIdentity()));
            portalsList.setVisibility(View.VISIBLE);
            tryDifferentGroup.setVisibility(View.VISIBLE);
        }
        // The adapter is filled in both branches. An empty list adds nothing.
        adapter.addItems(currentList);
        // try different portal url
        TextView tryDiffView = view.findViewById(R.id.tv_try_diff);
        tryDiffView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a host that implements LoginListener, such as PortalUrlHelpActivity, is
                // told to restart. With any other host the click does nothing.
                if (getActivity() instanceof LoginListener) {
                    ((LoginListener)getActivity()).onCancel();
                }
            }
        });
        presenter.attachView(this);
    }

    @Override
    public void onPortalClicked(Group2 portal) {
        Log.d("YourPortalsFragment", "onPortalClicked: ");
        // With AppConfig enabled and MepClient linked, open AddAccountActivity screens are closed
        // and LoginNavigator starts the login for the portal's domain. Otherwise open
        // OnBoardingActivity screens are closed and a new one is started with that domain.
        if(AppConfig.isEnabled() && MepClient.isLinked()){
            AppManager.getInstance().finishActivitiesOf(AddAccountActivity.class);
            LoginNavigator.startLoginWithOptions(getContext(), portal.getOrgDomain(), null, null, null, false, true);
        } else {
            AppManager.getInstance().finishActivitiesOf(OnBoardingActivity.class);
            Intent intent = OnBoardingActivity.createLoginIntent(getContext(), portal.getOrgDomain(), null, null, true, true, null, null, true);
            startActivity(intent);
        }
    }
}
