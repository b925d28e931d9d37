/*
 * Runs a frame loop on its own thread. Pushed camera frames wait in a one-slot queue, are
 * converted from I420 YUV to BGR, and are shrunk to 320x240 for native finger detection and a
 * focus score. The found tip is scaled back to frame size, mapped through the frame-to-preview
 * matrix, and posted with the score to the handler as a Fingertip. Callers set the handler, run
 * the tracker on a thread, push frames, and call stop to end the loop.
 */
package com.talretor.onyxcamera.fingertip;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talretor.onyx.FillProperties;
import com.talretor.onyx.Finger;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.ui.util.Util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FingertipTracker implements Runnable {


    private static final String TAG = FingertipTracker.class.getSimpleName();

    private Matrix transform = null;
    private Matrix inverseTransform = null;

    /**
     * With one slot, frames that arrive while one is already waiting are dropped, so no backlog
     * builds up.
     */
    private BlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(1);
    private Handler handler = null;
    private AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * A region in preview coordinates; when it is non-null, the loop logs the finger's fill
     * properties inside it.
     */
    private RectF roi = null;

    private int frameCount = 0;

    private int width, height;

    public FingertipTracker(int frameWidth, int frameHeight, Matrix transform) {

        width = frameWidth;
        height = frameHeight;

        this.transform = transform; // frame->preview

        // preview->frame
        inverseTransform = new Matrix();
        // If transform cannot be inverted, the return value is ignored and inverseTransform stays
        // the identity.
        transform.invert(inverseTransform);

    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    public void pushFrame(byte[] frame) {

        // Null frames are ignored, and neither the check nor offer blocks the caller.
        if(frameQueue.remainingCapacity() > 0 && frame != null) {
            frameQueue.offer(frame);
        }

    }


    public void stop() {
        // The flag is set before the dummy is offered, so whichever frame the thread takes next
        // stops it; if the queue is full the dummy is dropped and a queued frame does that.
        stopped.set(true);
        frameQueue.offer(new byte[3]); // dummy frame to wake the thread
    }


    @Override
    public void run() {
        // A failed OpenCV load is only logged and the loop still runs; the native core is
        // initialized only after a successful load.
        boolean loaded = OpenCVLoader.initDebug();
        if (!loaded) {
            Log.d(TAG, "Failed to load OpenCV libraries");
        } else {
            Log.d(TAG, "Loaded OpenCV successfully");
            core.initOnyx();
        }

        while(true) {

            byte[] frame = null;

            try {
                // Blocks until a frame or stop's dummy arrives. An interrupt leaves frame null and
                // the loop goes on.
                frame = frameQueue.take();
            } catch (InterruptedException ignored) {}

            if(stopped.get()) {
                // Clearing the flag lets a later run of this tracker start without stopping at
                // once.
                stopped.set(false);
                return;
            }

            // Rows are set to width and columns to height, so a 640x480 frame gives a 640-row,
            // 480-column BGR image.
            Mat mat = new Mat(width, height, CvType.CV_8UC3);

            // An I420 buffer needs 1.5 times as many single-byte rows: 960x480 = 460800 bytes for
            // 640x480. A frame of any other length is not copied in.
            Mat frameMat = Mat.zeros(width + width /2, height, CvType.CV_8UC1);

            if (frame != null && frame.length == frameMat.total()) {
                frameMat.put(0, 0, frame);
                Imgproc.cvtColor(frameMat, mat, Imgproc.COLOR_YUV2BGR_I420);
            }

            // Size is taken before the resize; in the 640x480 example it is 480 wide and 640 high.
            Size size = mat.size();

            Size detectionSize = new Size(320, 240);

            Imgproc.resize(mat, mat, detectionSize);

            Finger finger = new Finger();
            double focusMeasureScore = -1.0;
            try {

                finger = core.findFinger(mat);
                focusMeasureScore = core.focusMeasure(mat, finger);

                // log the finger's fill properties within the ROI, if one is set
                if(roi != null) {
                     FillProperties props;
                     RectF modifiedROI = new RectF();
                     Matrix transformToCameraROICoords = new Matrix(inverseTransform);
                     // Maps the ROI from preview to frame space, then scales it to detection
                     // space: x by 320/480 and y by 240/640 in the example.
                     transformToCameraROICoords.postScale((float) (detectionSize.width / size.width), (float) (detectionSize.height / size.height));
                     transformToCameraROICoords.mapRect(modifiedROI, roi);

                    Rect roiRect = Util.rectFToCvRect(modifiedROI);
                    try {
                        props = finger.getFillProperties(roiRect);
                    } catch(Exception e) {
                        Log.e(TAG, "Failed to get FillProperties", e);
                        // Empty properties let the logging below still run.
                        props = new FillProperties();
                    }
                    Log.d(TAG, "props.heightRatio = " + props.getHeightRatio());
                    Log.d(TAG, "props.overlapRatio = " + props.getOverlapRatio());
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed during finger tracking.", e);
            }


            // Native buffers are released every frame, and every tenth frame also asks for garbage
            // collection.
            mat.release();
            frameMat.release();
            frameCount++;

            if(frameCount % 10 == 0) {
                System.gc();
            }

            Point tip = finger.tip();

            // A tip with a coordinate of zero or below counts as not found and is sent unmapped.
            if (isValid(tip)) {
                Matrix scaleMatrix = new Matrix();
                // Scales detection space back to the frame: x by height/320 and y by width/240, so
                // 1.5 and about 2.67 for 640x480.
                scaleMatrix.setScale((float)height / (float)detectionSize.width, (float)width / (float)detectionSize.height);
                tip = mapPoint(tip, scaleMatrix);
                tip = mapPoint(tip, transform);
            }

            // Update listeners
            if(handler != null) {
                // The message is delivered on the thread the handler belongs to.
                Message msg = handler.obtainMessage();
                msg.obj = new Fingertip(tip, focusMeasureScore);
                handler.sendMessage(msg);
            }

        }
    }


    private boolean isValid(Point p) {
        return p.x > 0 && p.y > 0;
    }


    /**
     * The point goes through float on the way, so precision beyond float is lost.
     */
    private Point mapPoint(Point p, Matrix matrix) {
        float[] pointArr = { (float)p.x, (float)p.y };
        matrix.mapPoints(pointArr);
        return new Point(pointArr[0], pointArr[1]);
    }

}
