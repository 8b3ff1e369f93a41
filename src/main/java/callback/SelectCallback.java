package callback;

/**
 * The selection of the page's elements, as a draw tool changes it.
 */
public interface SelectCallback {
    /** A press outside the element being edited: no element stays selected. */
    void deselectAll();
}
