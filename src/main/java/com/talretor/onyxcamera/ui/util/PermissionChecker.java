/*
 * Wraps the camera permission. hasCameraPermission checks it for the running process, and
 * requestCameraPermission asks for it through a fragment. RationaleDialog keeps its message in the
 * fragment arguments.
 */
package com.talretor.onyxcamera.ui.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

/**
 * Checks and requests the camera permission; results arrive in the requesting fragment's
 * onRequestPermissionsResult with request code 1.
 */
public class PermissionChecker {
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    public boolean hasCameraPermission(Context context) {
        // Checks against this process's pid and uid, so any Context works, not only an Activity.
        return context.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraPermission(Fragment fragment) {
        // Requested through the Fragment, so the answer goes to that fragment's
        // onRequestPermissionsResult and not to the activity's.
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Tells the user why the permission is needed; OK only closes it.
     */
    public static class RationaleDialog extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        /**
         * The message goes into the arguments Bundle rather than a field, because the framework
         * recreates a DialogFragment through its no-argument constructor and restores only its
         * arguments.
         */
        public static RationaleDialog newInstance(String message) {
            RationaleDialog dialog = new RationaleDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A null listener on OK means pressing it just dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
