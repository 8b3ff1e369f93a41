package app.board;

import java.util.Collection;

/**
 * 对象列表快照监听器
 */
public interface SnapshotListener<T> extends ChangeListener<T> {
    /**
     * 订阅成功回调
     *
     * @param items 对象列表数据
     */
    void onSnapshot(Collection<T> items);
}
