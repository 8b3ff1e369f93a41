package callback;

/**
 * Handed to the draw tools with the other callbacks of the draw layer (DrawLayer.setMovableCallback);
 * no tool calls it yet.
 */
public interface MovableCallback {
}
