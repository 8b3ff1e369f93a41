/*
 * Dial-in presenter, seeded with a saved label and code array.
 */
package app.ixvalor;

import com.belrazo.binder.ui.base.Presenter;

public interface IxvaLorPresenter extends Presenter<IxvaLorView, String[]> {

    void placeCall(String number);
}
