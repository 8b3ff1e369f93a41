/*
 * Minimal binder presenter that only holds the view between attach and detach; cleanup and setData
 * do nothing.
 */
package app.presenter;

public class SimpleBinderPresenter implements BinderPresenter {
    private BinderView view;

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void setData(Void aVoid) {

    }

    @Override
    public void attachView(BinderView baseView) {
        this.view = baseView;
    }
}
