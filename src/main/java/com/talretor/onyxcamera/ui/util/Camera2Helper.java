package com.talretor.onyxcamera.ui.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.talretor.onyxcamera.config.remoteconfig.ConfigValues;

/**
 * Decides whether the Camera2 path can be used, and finds the back camera for it.
 */
public class Camera2Helper {

    /**
     * True for a back camera at FULL (or LEVEL_3) hardware level, unless the remote cam2Blacklist
     * setting turns Camera2 off for this device.
     */
    public static boolean isCamera2FullSupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ConfigValues.isCam2Blacklist(context)) {
            return false;
        }
        String cameraId = findBackCameraId(context);
        if (cameraId == null) {
            return false;
        }
        try {
            Integer level = getCameraManager(context).getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return level != null && (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /**
     * The first camera facing back, or null when there is none.
     */
    public static String findBackCameraId(Context context) {
        CameraManager manager = getCameraManager(context);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static CameraManager getCameraManager(Context context) {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }
}
