package app.gesture;

import android.graphics.Matrix;

/**
 * 变换矩阵回调
 */
public interface MatrixCallback {
    /**
     * 变换矩阵变化
     */
    void onMatrixChanged(Matrix matrix);
}
