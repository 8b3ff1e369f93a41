/*
 * Presenter contract for binder info screens, bound to a BinderView and taking Binder2 data.
 */
package app.login2;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.Presenter;

interface BinderInfoView extends Presenter<BinderView, Binder2> {
    void showBinderName(String binderName);

    void showBinderInfo(String binderNumber, String binderRole, String binderCreator, String binderHistory);
}
