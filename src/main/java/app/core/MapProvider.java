package app.core;

import app.map.MapDelegate;

/**
 * A map module: makes the map shown by the share-a-location screen (AppContext.getMapProvider()).
 */
public interface MapProvider {
    MapDelegate createMapDelegate();
}
