/*
 * Pairs a mutable int value with a selection flag that starts false; withValue builds through
 * create and then sets the value.
 */
package app.payload;

/**
 * 值持有类
 */
public class ValueHolder {
    public int value;
    public boolean selected = false;

    public static ValueHolder withValue(int value) {
        ValueHolder holder = create();
        holder.value = value;
        return holder;
    }

    public static ValueHolder create() {
        return new ValueHolder();
    }
}
