// Stand-in for the default map module (a map SDK that can't be had here): the share-a-location
// screen gets a map delegate that draws no map and acts on nothing.
package location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.core.MapProvider;
import app.location.MapFragment;
import app.location.MapView;
import app.location.Place;
import app.map.MapDelegate;

public class DefaultLocationServiceFactory implements MapProvider {

    @Override
    public MapDelegate createMapDelegate() {
        return new MapDelegate() {
            @Override public void setPresenter(MapView presenter) { }
            @Override public void onCreate(MapFragment fragment, Bundle savedInstanceState) { }
            @Override public void onViewCreated(MapFragment fragment, View view, Bundle savedInstanceState) { }
            @Override public void onStart(MapFragment fragment) { }
            @Override public void onResume(MapFragment fragment) { }
            @Override public void onPause(MapFragment fragment) { }
            @Override public void onStop(MapFragment fragment) { }
            @Override public void onDestroy(MapFragment fragment) { }
            @Override public void onActivityResult(MapFragment fragment, int requestCode, int resultCode, Intent data) { }
            @Override public void onPlaceListItemClicked() { }
            @Override public void selectPlace(Place place) { }
            @Override public void moveToCurrentLocation() { }
            @Override public void confirmPlace() { }
            @Override public void searchPlace(String place) { }
            @Override public void selectSuggestion(int index) { }
        };
    }
}
