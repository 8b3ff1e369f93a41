/*
 * Operations a presenter invokes on an image page: progress, blank background, annotation element
 * add, replace, update and removal, comment display, id remapping, network check, and change
 * notifications.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.ui.page.ProgressView;

import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;

import java.util.List;

public interface ImagePageView extends ProgressView {
    void setBlankPage();
    
    void updateTextContent(String elementId);
    
    void showPositionComments(List<CommentPosition> positionComments);

    void setPlayButtonVisible(boolean visible);

    void addAnnotations(List<BinderElement> binderElements);

    void updateElement(String id, int position, boolean editable, boolean deleteable);

    void addElements(List<BinderElement> elements);

    void replaceElements(List<BinderElement> elements);

    /**
     * Renames an element from a temporary id to a permanent id so later updates address the same
     * element.
     */
    void remapId(String tempId, String permanentId);

    boolean isNetworkConnected();

    void removeElements(List<BinderElement> elements);

    void dismissOverlay();

    void notifyChanged();

    void notifyElementAdded(BinderElement e);
}
