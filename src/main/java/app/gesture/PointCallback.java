package app.gesture;

/**
 * 坐标回调
 */
public interface PointCallback {
    /**
     * 接收一对坐标
     */
    void onPointMoved(float x, float y);
}
