/*
 * Presenter contract for EvmeTroView that adds setTarget to choose the entity.
 */
package app.evmetro;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.Presenter;

public interface EvmeTroPresenter extends Presenter<EvmeTroView, Void> {

    void setTarget(EntityBase target);
}
