/*
 * Presenter for the annotation tools view, with a Context as its data and a getter for the active
 * tools.
 */
package app.binder.ui;

import android.content.Context;

import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

import annotation.AnnotationTool;

public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {
    List<AnnotationTool> getActiveTools();
}
