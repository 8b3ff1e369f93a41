package app.signature.draw;

/**
 * Sizes of e-sign fields on the page, in unscaled page units (callers multiply by the zoom or the
 * scale). A signature box keeps the 4:1 shape the text fields start with (width four times the
 * height, see SignTextElement.updateSize); a check field is square.
 */
public final class LayoutConstants {
    /** Smallest width a signature box can be resized to. */
    public static final float MIN_WIDTH = 80f;
    /** Smallest height a signature box can be resized to. */
    public static final float MIN_HEIGHT = 20f;
    /** Side of a new (and the smallest) square sign field. */
    public static final float INITIAL_SIGN_WIDTH = 20f;

    private LayoutConstants() {
    }
}
