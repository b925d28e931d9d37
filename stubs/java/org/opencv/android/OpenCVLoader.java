/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which cannot run on the
 * JVM: it loads Debian's OpenCV JNI library (libopencv-java) from java.library.path instead.
 */
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    /**
     * Loads the OpenCV JNI library once; says whether it is loaded.
     */
    public static synchronized boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }
}
