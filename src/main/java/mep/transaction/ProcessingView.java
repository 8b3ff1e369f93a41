/*
 * View that shows processing counts; all zeros mean nothing is outstanding.
 */
package mep.transaction;

import com.belrazo.binder.ui.base.BaseView;

public interface ProcessingView extends BaseView {

    void showProcessProgress(int total, int success, int failure);
}
