package callbacks;

/**
 * <p>
 * <b>IdCallback</b>
 * </p>
 */
public interface IdCallback {
    /**
     * Single-method interface, so a lambda can implement it.
     */
    void id(int id);
}
