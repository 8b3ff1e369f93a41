/*
 * Sort choices backed by integer values; there is no value 2, so fromValue(2), like any other
 * unknown value, returns CREATION_TIME.
 */
package app.binder.client;

public enum SortOrder {
    ALPHABETICALLY(0),
    DUE_DATE(1),
    CREATION_TIME(3);

    private int value;

    private SortOrder(int value) {
        this.value = value;
    }

    public static SortOrder fromValue(int value) {
        for (SortOrder b : SortOrder.values()) {
            if (b.value == value) {
                return b;
            }
        }
        return CREATION_TIME;
    }

}
