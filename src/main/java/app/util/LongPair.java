package app.util;

/**
 * Two long values, e.g. a screen size: first/width and second/height.
 */
public class LongPair {
    public final long first;
    public final long second;
    public final long width;
    public final long height;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
        this.width = first;
        this.height = second;
    }

    @Override
    public String toString() {
        return "LongPair{" + first + ", " + second + "}";
    }
}
