package editor;

/**
 * The resize/rotate handles of a selected annotation shape (app.svg.Shape.getHandles(); shapes
 * without handles return null).
 */
public class ShapeHandles {
}
