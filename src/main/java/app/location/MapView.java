/*
 * Declares the presenter operations used by the map picker. It extends Presenter with PlaceView as
 * the view type and UserBinder as the data type, which matches MapFragment attaching itself.
 */
package app.location;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import java.util.ArrayList;

public interface MapView extends Presenter<PlaceView, UserBinder> {
    void onPlaceConfirmed();
    void clearSelection();
    void showProgress();
    void hideProgress();
    void setSearchAdapter(PlaceSearchAdapter popupMenuAdapter);
    void setAddress(String addressText, String geo);
    void setPlace(Place place, boolean isResult, boolean hasLocation);
    void showNearbyPlaces(ArrayList<Place> pois);
    void showSearchResults(ArrayList<Place> places);
    void setMapVisible(boolean visible);

    void updateAddressLabel();
}
