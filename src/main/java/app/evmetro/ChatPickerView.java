/*
 * View contract for the chat picker that only adds close.
 */
package app.evmetro;

import com.belrazo.binder.ui.base.BaseView;

public interface ChatPickerView extends BaseView {

    void close();

}
