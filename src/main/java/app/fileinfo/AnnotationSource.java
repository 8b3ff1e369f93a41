package app.fileinfo;

import com.belrazo.binder.model.entity.PageEntity;

import java.util.List;

import app.binder.model.BinderElement;

/**
 * Gives the annotation elements (drawings, links, ...) of a page, as the presenter holding the
 * page's subscription knows them. Page rendering, sharing and downloading ask it.
 */
public interface AnnotationSource {

    List<BinderElement> getAnnotations(PageEntity page);

    default List<BinderElement> getLinkedItems(PageEntity page) {
        return getAnnotations(page);
    }

    default List<BinderElement> loadElements(PageEntity page) {
        return getAnnotations(page);
    }
}
