/*
 * Holds a BinderFile and passes its pages to a view when one attaches. setData must come before
 * attachView, because setData itself never pushes to the view, and the pages reach it only through
 * attachView.
 */
package app.binder.ui;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;

import java.util.List;

public class PageGroupPresenterImpl implements PageGroupPresenter {
    private PageGroupView view;
    private BinderFile binderFile;

    @Override
    public void attachView(PageGroupView view) {
        this.view = view;
        if (binderFile != null) {
            List<BinderPage> pages = binderFile.getPages();
            this.view.setListItems(pages);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void setData(BinderFile data) {
        binderFile = data;
    }
}
