/*
 * Presenter contract for the tools screen, bound to an AnnotationToolsView and given a Context,
 * that also saves selected tools.
 */
package annotation;

import android.content.Context;

import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

public interface ToolsPresenter extends Presenter<AnnotationToolsView, Context> {

    /**
     * save selected tools
     */
    public void saveTools(List<AnnotationTool> tools);
}
