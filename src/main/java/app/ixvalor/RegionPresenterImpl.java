/*
 * Loads the telephony numbers from LiveMeetManager and hands them to the region picker as soon as
 * a view attaches; setData and cleanup do nothing, and the only state kept is the attached view.
 */
package app.ixvalor;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.binder.model.Choice;

import java.util.List;

public class RegionPresenterImpl implements RegionPresenter {

    private RegionView view;

    @Override
    public void attachView(RegionView view) {
        this.view = view;

        List<Choice> choices = LiveMeetManager.getInstance().getTelephonyNumbers();
        view.setListItems(choices);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void setData(Void data) {

    }
}
