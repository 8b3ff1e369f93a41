/*
 * Receives map-screen callbacks through the MapView interface and forwards each one to the
 * attached PlaceView. While no view is attached, the callback does nothing. Each callback makes
 * one call and passes its arguments on unchanged, but the target names differ: clearSelection
 * reaches onNoPlaces, setMapVisible reaches setRefreshing, and updateAddressLabel reaches
 * onDataEmpty. attachView must run first, because every callback before it is silently dropped.
 */
package app.location;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;

import java.util.ArrayList;

public class PlacePresenter extends BasePresenter<PlaceView, UserBinder> implements MapView {

    @Override
    public void setData(UserBinder data) {

    }


    @Override
    public void clearSelection() {
        if (view != null) {
            view.onNoPlaces();
        }
    }

    @Override
    public void setAddress(String title, String address) {
        if (view != null) {
            view.showAlert(title, address);
        }
    }

    @Override
    public void attachView(PlaceView view) {
        super.attachView(view);
        // Also stores the view in the inherited view field, which every forwarding method checks
        // for null.
        this.view = view;
    }

    @Override
    public void showSearchResults(ArrayList<Place> places) {
        if (view != null) {
            view.setPlaces(places);
        }
    }

    @Override
    public void onPlaceConfirmed() {
        if (view != null) {
            view.hideEmptyView();
        }
    }

    @Override
    public void setSearchAdapter(PlaceSearchAdapter adapter) {
        if (view != null) {
            view.showMenu(adapter);
        }
    }

    @Override
    public void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Override
    public void showNearbyPlaces(ArrayList<Place> places) {
        if (view != null) {
            view.appendPlaces(places);
        }
    }

    @Override
    public void setMapVisible(boolean isEnable) {
        if (view != null) {
            view.setRefreshing(isEnable);
        }
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void updateAddressLabel() {
        if (view != null) {
            view.onDataEmpty();
        }
    }

    @Override
    public void setPlace(Place place, boolean refreshMap, boolean needNotify) {
        if (view != null) {
            view.onPlaceUpdated(place, refreshMap, needNotify);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }
}
