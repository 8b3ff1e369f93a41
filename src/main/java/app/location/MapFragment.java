/*
 * Hosts a place picker. onCreate builds a PlacePresenter and, when AppContext supplies a
 * MapProvider, a MapDelegate that receives the presenter and the lifecycle calls. The presenter
 * reports back through the PlaceView methods here. setSearchMode switches between two modes:
 * normal mode shows toolbar, map and the nearby list, and search mode hides them and shows search
 * results in the same ListView. The place field holds the current selection; it drives the address
 * label and is returned to the host activity as a Serializable extra. Map actions such as search,
 * save and current location go through mapPresenter, so they do nothing without a MapProvider.
 */
package app.location;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;

import core.AppContext;
import app.core.MapProvider;
import app.map.MapDelegate;

/**
 * UI for map
 */
public class MapFragment extends PresenterFragment<MapView> implements PlaceView, View.OnClickListener, BaseActivity2.BackPressInterceptor {
    private static final String TAG = MapFragment.class.getSimpleName();

    private Toolbar toolbar;
    private RelativeLayout mapLayout;
    public AutoCompleteTextView searchView;
    public Drawable thisLocationIcon;
    private Drawable currentLocationIcon;
    public ProgressBar progressBar;
    private ListView poiList;
    private ImageButton myLocationButton;

    private PlaceAdapter nearbyAdapter;
    public PlaceAdapter searchAdapter;
    private MapDelegate mapPresenter;
    public TextView addressLabel;
    /**
     * Starts as an empty Place rather than null, so onDataEmpty and the list handlers can read it
     * before any selection.
     */
    public Place place = new Place();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create presenter
        presenter = new PlacePresenter();

        // Initialize presenter
        presenter.setData(null);

        // Create view delegate
        MapProvider sdk = AppContext.getInstance().getMapProvider();
        // Without a MapProvider no delegate exists, and every mapPresenter use below is skipped.
        if (sdk != null) {
            mapPresenter = sdk.createMapDelegate();
            mapPresenter.setPresenter(presenter);
            mapPresenter.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        if (mapPresenter != null) {
            mapPresenter.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (mapPresenter != null) {
            mapPresenter.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mapPresenter != null) {
            mapPresenter.onPause(this);
        }
        super.onPause();
    }

    /**
     * Unlike the other lifecycle forwards, the delegate is told after super here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mapPresenter != null) {
            mapPresenter.onStart(this);
        }
    }

    @Override
    public void onStop() {
        if (mapPresenter != null) {
            mapPresenter.onStop(this);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_branding_text, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_text);
        String saveStr = AppContext.getString(R.string.Save);
        SpannableString spanString = new SpannableString(saveStr);
        // Colors the whole Save title with the theme's colorPrimary; 0 is used if the attribute
        // cannot be resolved.
        spanString.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Save item asks the delegate to confirm the place; other items get the default
        // handling.
        if (item.getItemId() == R.id.menu_item_text) {
            onSaveClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar becomes the support action bar only when a host activity exists. The Save
        // menu is enabled only when that action bar is present.
        AppCompatActivity act = (AppCompatActivity) getHostActivity();
        if (act != null) {
            toolbar = view.findViewById(R.id.toolbar_map);
            act.setSupportActionBar(toolbar);
            ActionBar ab = act.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            // Up behaves like the host activity's back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }

        if (mapPresenter != null) {
            mapPresenter.onViewCreated(this, view, savedInstanceState);
        }

        // Bounds are set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, uses a drawable's existing bounds.
        currentLocationIcon = getResources().getDrawable(R.drawable.location_current_position);
        currentLocationIcon.setBounds(0, 0, currentLocationIcon.getMinimumWidth(), currentLocationIcon.getMinimumHeight());

        thisLocationIcon = getResources().getDrawable(R.drawable.location_pin_2);
        thisLocationIcon.setBounds(0, 0, thisLocationIcon.getMinimumWidth(), thisLocationIcon.getMinimumHeight());

        addressLabel = (TextView) view.findViewById(R.id.tv_map_select_address);
        addressLabel.setText(getString(R.string.current_location));
        mapLayout = (RelativeLayout) view.findViewById(R.id.rl_map_view_layout);
        searchView = (AutoCompleteTextView) view.findViewById(R.id.et_map_search);
        searchView.setOnClickListener(this);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search is sent only for non-empty text; an empty query just hides progress.
                // Returning true consumes the search key, and other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = searchView.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        searchPlace(text);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String dataStr = s.toString();
                // Clearing the field hides any progress from a pending search.
                if (dataStr.length() == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Picks from the autocomplete dropdown go to onPoiSelected by index, separate from taps on
        // the list below.
        searchView.setOnItemClickListener(poiClickListener);
        searchAdapter = new PlaceAdapter(getHostActivity());
        poiList = (ListView) view.findViewById(R.id.map_poi_list);
        progressBar = (ProgressBar) view.findViewById(R.id.map_progress_loading);
        nearbyAdapter = new PlaceAdapter(getHostActivity());
        poiList.setAdapter(nearbyAdapter);
        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick position:" + position);
                if (mapPresenter != null) {
                    mapPresenter.onPlaceListItemClicked();
                }
                // The toolbar is visible only outside search mode. This tells which adapter the
                // list holds, and so which adapter position refers to.
                if (toolbar.isShown()) {
                    // In normal mode the tapped row is highlighted and becomes the place, and the
                    // map stays shown.
                    nearbyAdapter.selectedPosition = position;
                    nearbyAdapter.notifyDataSetChanged();
                    place = nearbyAdapter.getItem(position);
                    notifyPlaceSelected(place);
                    onDataEmpty();
                } else {
                    place = searchAdapter.getItem(position);
                    // A search result's address is trimmed before it is sent to the delegate and
                    // shown. Search mode is left afterwards.
                    if (place.getAddress() != null) {
                        place.setAddress(place.getAddress().trim());
                    }
                    notifyPlaceSelected(place);
                    onDataEmpty();
                    setSearchMode(false);
                }
            }
        });

        myLocationButton = view.findViewById(R.id.mx_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the label to current location at once, before the delegate moves the map.
                addressLabel.setText(getString(R.string.current_location));
                addressLabel.setCompoundDrawables(currentLocationIcon, null, null, null);

                requestCurrentLocation();
            }
        });

        // Attach view
        if (presenter != null) {
            // Attached last, after every view field is assigned, because presenter callbacks such
            // as showProgress and setRefreshing use them.
            presenter.attachView(this);
        }
    }

    private AdapterView.OnItemClickListener poiClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onPoiSelected(position);
        }
    };

    /**
     * Search mode hides toolbar and map and puts searchAdapter on the shared list. Leaving it
     * restores nearbyAdapter, empties the query and search results and hides the keyboard.
     * Progress is hidden in both directions.
     */
    public void setSearchMode(boolean search) {
        if (search) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
            if (mapLayout != null) {
                mapLayout.setVisibility(View.GONE);
            }
            poiList.setAdapter(searchAdapter);
            progressBar.setVisibility(View.GONE);
        } else {
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
            if (mapLayout != null) {
                mapLayout.setVisibility(View.VISIBLE);
            }
            poiList.setAdapter(nearbyAdapter);
            searchView.setText("");
            UiUtils.hideSoftKeyboard(getHostActivity(), searchView);
            searchAdapter.clear();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.et_map_search) {
            setSearchMode(true);
        }
    }

    /**
     * Resets the highlight to the first row along with emptying the nearby list.
     */
    @Override
    public void onNoPlaces() {
        if (nearbyAdapter == null) {
            return;
        }
        nearbyAdapter.selectedPosition = 0;
        nearbyAdapter.clear();
    }

    @Override
    public void setPlaces(ArrayList<Place> places) {
        // Null results leave the current search list as it is.
        if (searchAdapter == null || places == null) {
            return;
        }

        searchAdapter.clear();
        searchAdapter.addAll(places);
    }

    /**
     * Clears before adding, so the nearby list holds only the given places, with the highlight
     * back on the first row.
     */
    @Override
    public void appendPlaces(ArrayList<Place> places) {
        if (nearbyAdapter == null) {
            return;
        }

        nearbyAdapter.selectedPosition = 0;
        nearbyAdapter.clear();
        nearbyAdapter.addAll(places);
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * One flag controls both the list and the my-location button; false hides both.
     */
    @Override
    public void setRefreshing(boolean visible) {
        if (visible) {
            poiList.setVisibility(View.VISIBLE);
            myLocationButton.setVisibility(View.VISIBLE);
        } else {
            poiList.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the two paths on the current place without any UI change.
     */
    @Override
    public void showAlert(String original, String thumbnail) {
        if (place != null) {
            place.setOriginalPath(original);
            place.setThumbnailPath(thumbnail);
        }
    }

    /**
     * The label text falls back from title to address to the this-location string, skipping values
     * that are empty or only spaces. For example, a title of spaces and a non-blank address shows
     * the address.
     */
    @Override
    public void onDataEmpty() {
        addressLabel.setCompoundDrawables(thisLocationIcon, null, null, null);
        if (!TextUtils.isEmpty(place.getTitle()) && !TextUtils.isEmpty(place.getTitle().trim())) {
            addressLabel.setText(place.getTitle());
        } else if (!TextUtils.isEmpty(place.getAddress()) && !TextUtils.isEmpty(place.getAddress().trim())) {
            addressLabel.setText(place.getAddress());
        } else {
            addressLabel.setText(getString(R.string.this_location));
        }
    }

    /**
     * Returns the current place to the host activity when one is set.
     */
    @Override
    public void hideEmptyView() {
        if (place != null) {
            returnPlace(place);
        }
    }

    @Override
    public void showMenu(PlaceSearchAdapter popupMenuAdapter) {
        if (searchView != null && popupMenuAdapter != null) {
            searchView.setAdapter(popupMenuAdapter);
        }
    }

    /**
     * Notify presenter that place has been selected
     */
    public void notifyPlaceSelected(Place place) {
        if (mapPresenter != null) {
            mapPresenter.selectPlace(place);
        }
    }

    public void requestCurrentLocation() {
        if (mapPresenter != null) {
            mapPresenter.moveToCurrentLocation();
        }
    }

    /**
     * The place goes in as a Serializable extra under the key place, with RESULT_OK.
     */
    public void returnPlace(Place place) {
        Intent results = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("place", place);
        results.putExtras(extras);
        DimenUtil.setActivityResult(getHostActivity(), Activity.RESULT_OK, results);
    }

    public void finishSelection() {
        if (mapPresenter != null) {
            mapPresenter.confirmPlace();
        }
    }

    public void searchPlace(String place) {
        if (mapPresenter != null) {
            mapPresenter.searchPlace(place);
        }
    }

    /**
     * The place is always replaced, but the label changes only when hasLocation is true. isResult
     * picks the current-location label; otherwise the this-location label is shown.
     */
    @Override
    public void onPlaceUpdated(Place p, boolean isResult, boolean hasLocation) {
        place = p;
        if (hasLocation) {
            if (isResult) {
                showCurrentLocationLabel();
            } else {
                showThisLocationLabel();
            }
        }
    }

    public void showCurrentLocationLabel() {
        if (addressLabel != null) {
            addressLabel.setText(getString(R.string.current_location));
            addressLabel.setCompoundDrawables(currentLocationIcon, null, null, null);
        }
    }

    public void showThisLocationLabel() {
        if (addressLabel != null) {
            addressLabel.setText(getString(R.string.this_location));
            addressLabel.setCompoundDrawables(thisLocationIcon, null, null, null);
        }
    }

    /**
     * A hidden map layout means search mode is on. Back then only leaves search mode and consumes
     * the press; otherwise the press is left to the host.
     */
    @Override
    public boolean handleBackPress() {
        if (!mapLayout.isShown()) {
            setSearchMode(false);
            return true;
        }
        return false;
    }

    /**
     * The dropdown index goes to the delegate. The label is then refreshed from the current place
     * before search mode closes.
     */
    public void onPoiSelected(int index) {
        if (mapPresenter != null) {
            mapPresenter.selectSuggestion(index);
        }
        onDataEmpty();
        setSearchMode(false);
    }

    private void onSaveClicked() {
        finishSelection();
    }

    /**
     * Forwarded to the delegate after the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mapPresenter != null) {
            mapPresenter.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
