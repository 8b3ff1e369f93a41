/*
 * View contract through which the region picker receives its choices.
 */
package app.ixvalor;

import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.Choice;

import java.util.List;

public interface RegionView extends BaseView {

    void setListItems(List<Choice> choices);
}
