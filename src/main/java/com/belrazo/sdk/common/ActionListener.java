package com.belrazo.sdk.common;

import android.view.View;

/**
 * Called when the user acts on an SDK screen element (a button, a list item); view is the element
 * touched, or null when the action did not come from a view.
 */
public interface ActionListener<T> {

    void onAction(View view, T data);
}
