package animation;

/**
 * A drawable that animates and can be started or stopped (AnimatedImageView toggles it with its
 * visibility).
 */
public interface AnimatedDrawable {

    void setAnimating(boolean animating);
}
