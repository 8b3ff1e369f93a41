package app.util;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TodoEntity;

import java.util.List;

public class BinderHelper {
    /**
     * References that are neither files nor pages are skipped, and a page without a file counts as
     * owned. An empty list, or one holding only such items, therefore gives true.
     */
    public static boolean isOwnedByMe(@NonNull TodoEntity todo) {
        final List<EntityBase> references = todo.getReferences();
        for (EntityBase reference : references) {
            if (reference instanceof BinderFile) {
                final BinderFile file = (BinderFile) reference;
                if (!file.getCreator().isMyself()) return false;
            } else if (reference instanceof PageEntity) {
                PageEntity page = (PageEntity) reference;
                final BinderFile file = page.getBinderFile();
                if (file != null && !file.getCreator().isMyself()) return false;
            }
        }
        return true;
    }

    /**
     * A referenced file passes only if PageHelper.allViewable accepts its page list, and that
     * check rejects a file with no pages. References of other kinds are ignored.
     */
    public static boolean allItemsViewable(@NonNull TodoEntity todo) {
        final List<EntityBase> references = todo.getReferences();
        for (EntityBase reference : references) {
            if (reference instanceof PageEntity) {
                final PageEntity page = (PageEntity) reference;
                if (!PageHelper.isViewable(page)) return false;
            } else if (reference instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) reference;
                if (!PageHelper.allViewable(binderFile.getPages())) return false;
            }
        }
        return true;
    }

    /** The name of the attached file: the first item of the reference. */
    public static String getFileName(TodoEntity entity) {
        return getFirstItemName(entity);
    }

    public static String getFirstItemName(TodoEntity entity) {
        String name = "";

        if (entity == null) return name;

        List<EntityBase> entities = entity.getReferences();
        if (entities == null || entities.isEmpty()) return name;

        EntityBase referer = entities.get(0);
        if (referer != null) {
            name = null;
            if (referer instanceof BinderFile) {
                name = EntityFileUtil.getEntityName(referer);
            } else if (referer instanceof PageEntity) {
                name = PageHelper.getDisplayName((PageEntity) referer);
            }
        }
        return name;
    }
}
