// Stand-in for the default map module (a map SDK that can't be had here). As a map module does, it takes the
// device's location (Android's LocationManager), draws the place into the share-a-location screen's map area,
// hands the place to the screen's presenter and, on Save, a picture of the map with it, then closes the screen
// with the place as its result. It has no map tiles and no place search (a search finds nothing).
package location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.core.MapProvider;
import app.location.MapFragment;
import app.location.MapView;
import app.location.Place;
import app.map.MapDelegate;

public class DefaultLocationServiceFactory implements MapProvider {

    @Override
    public MapDelegate createMapDelegate() {
        return new DeviceMap();
    }

    static class DeviceMap implements MapDelegate {
        private MapView presenter;
        private MapFragment fragment;
        private ImageView mapImage;
        private Place place;

        @Override public void setPresenter(MapView presenter) { this.presenter = presenter; }
        @Override public void onCreate(MapFragment fragment, Bundle savedInstanceState) { this.fragment = fragment; }

        @Override
        public void onViewCreated(MapFragment fragment, View view, Bundle savedInstanceState) {
            this.fragment = fragment;
            ViewGroup area = view.findViewById(com.belrazo.mepsdk.R.id.rl_map_view_layout);
            if (area != null) {
                mapImage = new ImageView(view.getContext());
                mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                area.addView(mapImage, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // The screen opens on the device's location.
        @Override public void onStart(MapFragment fragment) { if (place == null) moveToCurrentLocation(); }
        @Override public void onResume(MapFragment fragment) { }
        @Override public void onPause(MapFragment fragment) { }
        @Override public void onStop(MapFragment fragment) { }
        @Override public void onDestroy(MapFragment fragment) { this.fragment = null; }
        @Override public void onActivityResult(MapFragment fragment, int requestCode, int resultCode, Intent data) { }
        @Override public void onPlaceListItemClicked() { }

        @Override
        public void selectPlace(Place place) {
            if (place != null) show(place, false);
        }

        @Override
        public void moveToCurrentLocation() {
            Location location = lastKnownLocation();
            if (location == null) {
                presenter.clearSelection();
                presenter.hideProgress();
                return;
            }
            Place here = new Place();
            here.setLatitude(location.getLatitude());
            here.setLongitude(location.getLongitude());
            here.setAddress(String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude()));
            ArrayList<Place> nearby = new ArrayList<>();
            nearby.add(here);
            presenter.showNearbyPlaces(nearby);
            show(here, true);
        }

        @Override
        public void confirmPlace() {
            if (place == null || fragment == null || fragment.getActivity() == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            File picture = writePicture(activity, place);
            if (picture == null) {
                return;
            }
            presenter.setAddress(picture.getAbsolutePath(), picture.getAbsolutePath());
            presenter.onPlaceConfirmed();
            activity.finish();
        }

        @Override
        public void searchPlace(String query) {
            presenter.showSearchResults(new ArrayList<>());
            presenter.hideProgress();
        }

        @Override public void selectSuggestion(int index) { }

        private void show(Place p, boolean current) {
            place = p;
            presenter.setPlace(p, current, true);
            presenter.updateAddressLabel();
            presenter.hideProgress();
            if (mapImage != null) {
                mapImage.setImageBitmap(draw(p));
            }
        }

        private Location lastKnownLocation() {
            if (fragment == null || fragment.getContext() == null) {
                return null;
            }
            LocationManager manager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            Location best = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
            return best;
        }

        /** The map area's picture of the place: a grid with a pin at the centre and the coordinates. */
        private static Bitmap draw(Place p) {
            Bitmap bm = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            c.drawColor(Color.rgb(232, 238, 226));
            Paint line = new Paint();
            line.setColor(Color.rgb(200, 208, 196));
            line.setStrokeWidth(2);
            for (int x = 0; x < 480; x += 40) c.drawLine(x, 0, x, 320, line);
            for (int y = 0; y < 320; y += 40) c.drawLine(0, y, 480, y, line);
            Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
            pin.setColor(Color.rgb(214, 48, 49));
            c.drawCircle(240, 150, 14, pin);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.DKGRAY);
            text.setTextSize(22);
            text.setTextAlign(Paint.Align.CENTER);
            c.drawText(String.format(Locale.US, "%.5f, %.5f", p.getLatitude(), p.getLongitude()), 240, 200, text);
            return bm;
        }

        private static File writePicture(Context context, Place p) {
            File file = new File(context.getCacheDir(), String.format(Locale.US, "location_%d.png", System.currentTimeMillis()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                draw(p).compress(Bitmap.CompressFormat.PNG, 100, out);
                return file;
            } catch (IOException e) {
                return null;
            }
        }
    }
}
