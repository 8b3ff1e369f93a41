/*
 * Declares three int-to-int operations: map, unmap and clamp.
 */
package com.belrazo.binder.ui.widget;

public interface IntMapper {
    int map(int value);

    int unmap(int value);

    int clamp(int value);
}
