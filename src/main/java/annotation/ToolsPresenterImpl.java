/*
 * Connects the tools screen to a SharedPrefsToolsStore. setData creates and attaches the store,
 * attachView reads the tools and pushes them to the view at once, and saveTools forwards to the
 * store. setData must run before attachView, which uses the store without a null check.
 */
package annotation;

import android.content.Context;

import java.util.List;

public class ToolsPresenterImpl implements ToolsPresenter {
    private ToolsStore store;

    private AnnotationToolsView view;

    @Override
    public void saveTools(List<AnnotationTool> tools) {
        if (store != null) {
            store.saveTools(tools);
        }
    }

    @Override
    public void setData(Context context) {
        store = new SharedPrefsToolsStore();
        store.attach(context);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void attachView(final AnnotationToolsView view) {
        this.view = view;

        List<AnnotationTool> tools = store.getTools();
        this.view.setListItems(tools);

    }

    @Override
    public void detachView() {
        this.view = null;
    }
}
