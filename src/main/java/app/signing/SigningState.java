package app.signing;

/**
 * Whether the signed-in user may sign (or decline) the signature file a row shows now.
 */
public interface SigningState {

    boolean isSignable();
}
