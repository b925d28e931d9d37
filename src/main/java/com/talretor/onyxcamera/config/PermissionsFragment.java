/*
 * A headless fragment that asks for the camera permission when it resumes and, once the permission
 * is held, tells the PermissionsCallback stored in its arguments. The callback travels through the
 * arguments Bundle as a Parcelable and is read back in onRequestPermissionsResult. The permission
 * is requested at most once per fragment instance, and a denial shows a rationale dialog instead
 * of calling back.
 */
package com.talretor.onyxcamera.config;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.ui.util.PermissionChecker;

public class PermissionsFragment extends Fragment {

    /**
     * The grant is recognised only when the request made by PermissionChecker carries this same
     * code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private boolean permissionRequested = false;
    private boolean hasPermission = false;

    public static PermissionsFragment newInstance(PermissionsCallback permissionsCallback) {
        PermissionsFragment fragment = new PermissionsFragment();
        Bundle args = new Bundle();
        // Throws ClassCastException if the callback does not implement Parcelable.
        args.putParcelable("permissions_callback", (Parcelable) permissionsCallback);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission is checked again on each resume until it is held; permissionRequested
        // limits the request to one, so coming back from the system dialog does not ask again.
        if (!hasPermission) {
            PermissionChecker mPermissionChecker = new PermissionChecker();
            hasPermission = mPermissionChecker.hasCameraPermission(getActivity());

            if (!permissionRequested && !hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mPermissionChecker.requestCameraPermission(this);
                permissionRequested = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only a single granted result counts; an empty array, as returned for a cancelled
            // request, goes to the denial branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // hasPermission is set only on Marshmallow and up, the only level where
                    // onResume makes a request.
                    getActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
                    hasPermission = true;
                }
            } else {
                // A denial shows a rationale dialog, and the callback below does not run, so setup
                // does not go on without the permission. The dialog belongs to the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    PermissionChecker.RationaleDialog.newInstance(getString(R.string.request_camera_permission))
                            .show(getFragmentManager(), "dialog");
                }
            }
        }
        // The callback is sent for any request code once a request was made and the permission
        // is held.
        PermissionsCallback permissionsCallback = (PermissionsCallback) getArguments().getParcelable("permissions_callback");
        if (permissionsCallback != null && permissionRequested && hasPermission) {
            permissionsCallback.onPermissionsReady();
        }
    }

    public interface PermissionsCallback {
        void onPermissionsReady();
    }
}
