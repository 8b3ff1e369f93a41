package app.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.location.MapFragment;
import app.location.MapView;
import app.location.Place;

/**
 * The map of the share-a-location screen: a map module draws it inside MapFragment, which forwards its
 * lifecycle and the user's choices here. Made by app.core.MapProvider.
 */
public interface MapDelegate {
    void setPresenter(MapView presenter);

    void onCreate(MapFragment fragment, Bundle savedInstanceState);

    void onViewCreated(MapFragment fragment, View view, Bundle savedInstanceState);

    void onStart(MapFragment fragment);

    void onResume(MapFragment fragment);

    void onPause(MapFragment fragment);

    void onStop(MapFragment fragment);

    void onDestroy(MapFragment fragment);

    void onActivityResult(MapFragment fragment, int requestCode, int resultCode, Intent data);

    void onPlaceListItemClicked();

    void selectPlace(Place place);

    void moveToCurrentLocation();

    void confirmPlace();

    void searchPlace(String place);

    void selectSuggestion(int index);
}
