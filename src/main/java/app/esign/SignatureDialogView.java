/*
 * BaseView contract for a signature dialog: confirm deletion, warn, show messages or a title, show
 * the empty state or signer list, and dismiss.
 */
package app.esign;

import com.belrazo.binder.ui.base.BaseView;

public interface SignatureDialogView extends BaseView {

    void onDeleteConfirmed();

    void showWarning(String message);

    void showMessage(String message);

    void dismissDialog();

    void showTitle(String title);

    void showEmptyState();

    void showSignerList();
}
