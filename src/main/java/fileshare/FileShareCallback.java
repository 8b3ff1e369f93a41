/*
 * Callback contract through which FileShareFragment reports pager and page tool events to its
 * host, and asks the host for the current page in getCurrentEntity.
 */
package fileshare;

import android.graphics.RectF;

import com.belrazo.binder.model.entity.PageEntity;

import app.editor.ElementType2;

public interface FileShareCallback {

    void onMessage(String text);

    /**
     * FileShareFragment fills start and end from int times, widened to long.
     */
    void onRangeSelected(String pageId, long start, long end);

    PageEntity getCurrentPage();

    void onBubbleTagAdded(Object object);

    void onBubbleTagAction(Object object);

    void onShapeDrawn(RectF rect, ElementType2 type, boolean complted);

    void onPageAction(String pageId, int action, long param);

    void onPageSelected(PageEntity page);

    void onNavigateBack();

    void onUndoStateChanged(boolean enabled);

    void onRedoStateChanged(boolean enabled);

    void onSelectionRectChanged(boolean show, RectF rect);

    void onSaveRequested();

    void onExitRequested();

    void onPanelDismissed();
}
