/*
 * Screen contract that PlacePresenter drives: each method is the target of one presenter callback
 * and carries place lists, a chosen place, an adapter or a UI state change.
 */
package app.location;

import com.belrazo.binder.ui.base.BaseView;

import java.util.ArrayList;

public interface PlaceView extends BaseView {
    void onNoPlaces();

    void showAlert(String title, String address);

    void setPlaces(ArrayList<Place> places);

    void hideEmptyView();

    void showMenu(PlaceSearchAdapter searchAdapter);

    void appendPlaces(ArrayList<Place> places);

    void setRefreshing(boolean enable);

    void onDataEmpty();

    void onPlaceUpdated(Place place, boolean refreshMap, boolean needNotify);
}
