/*
 * View contract for showing, updating and hiding progress, and for showing a message.
 */
package com.belrazo.binder.ui.page;

public interface ProgressView {
    void showProgress();

    void setProgress(int current, int max);

    void hideProgress();

    void showMessage(String message);
}
