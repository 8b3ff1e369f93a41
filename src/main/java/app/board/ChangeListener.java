package app.board;

import java.util.Collection;

/**
 * 列表变化监听器
 */
public interface ChangeListener<T> {
    /**
     * 新增对象通知
     *
     * @param created 新增对象列表
     */
    void onCreated2(Collection<T> created);

    /**
     * 更新对象通知
     *
     * @param updated 更新对象列表
     */
    void onUpdated2(Collection<T> updated);

    /**
     * 删除对象通知
     *
     * @param deleted 删除对象列表
     */
    void onDeleted2(Collection<T> deleted);
}
