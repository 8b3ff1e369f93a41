/*
 * Binds the generic Presenter to MeetBriefView with a Void model.
 */
package app.meet.view;

import com.belrazo.binder.ui.base.Presenter;

public interface MeetSessionPresenter extends Presenter<MeetBriefView, Void> {

}
