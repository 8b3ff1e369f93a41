/*
 * Lets the presenter pass the screen a signature path or text to display, which may be null.
 */
package app.signature.ui;

import com.belrazo.binder.ui.base.BaseView;

public interface SignatureView extends BaseView {
    void showSignature(String text);
}
