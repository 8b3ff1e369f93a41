/*
 * View that receives the list of active annotation tools to show.
 */
package app.binder.ui;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

import annotation.AnnotationTool;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<AnnotationTool> activeTools);
}
