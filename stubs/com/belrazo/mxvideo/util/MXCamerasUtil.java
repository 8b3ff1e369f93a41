// Stand-in for the meeting engine's video renderer (com.belrazo.mxvideo), a native SDK no registry serves.
// Camera lookup over android.hardware.Camera: the id of the front/back camera, or -1.
package com.belrazo.mxvideo.util;

import android.hardware.Camera;

public final class MXCamerasUtil {

    private MXCamerasUtil() {
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public static int getFrontCameraId() {
        return find(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getBackCameraId() {
        return find(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int find(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
