package core;

import android.content.Context;

import app.callback.Callback;
import app.location.Place;

/**
 * The host app's location plug-in (AppContext.getConfig().getLocationProvider()); none unless a host app sets one.
 */
public interface LocationProvider {

    LocationTool getLocationTool();

    interface LocationTool {
        /** Looks up the place the device is at now. */
        void requestCurrentPlace(Context context, Callback<Place> callback);
    }
}
