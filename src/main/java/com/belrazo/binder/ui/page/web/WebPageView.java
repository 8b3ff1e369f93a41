/*
 * View contract for a web page: open a url or the original file, show an error, and report
 * progress.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.ProgressView;

public interface WebPageView extends ProgressView {

    void openUrl(String url, boolean isExternal);

    /**
     * Open the original file url
     */
    void openFile(String url);

    void showError(String error);
}
