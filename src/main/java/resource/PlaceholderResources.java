package resource;

/**
 * Placeholders shown while an image loads.
 */
public final class PlaceholderResources {

    /** Transparent: whatever the view shows underneath stays visible until the image is ready. */
    public static final int DEFAULT_PLACEHOLDER = android.R.color.transparent;

    private PlaceholderResources() {
    }
}
