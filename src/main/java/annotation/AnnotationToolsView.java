/*
 * View contract the presenter uses to deliver the tool list to display.
 */
package annotation;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface AnnotationToolsView extends BaseView {

    /**
     * init tools
     */
    public void setListItems(List<AnnotationTool> tools);
}
