/*
 * Exercises the core bindings on synthetic images from FingerImages. It covers template comparison
 * through verify and identify, a WSQ encode and decode round trip, and finger detection on a
 * finger image and on an empty one. loadCore runs before every test and asserts that both OpenCV
 * and the core have loaded, so a load failure shows there rather than inside a test.
 */
package com.talretor.onyx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talretor.onyxcamera.testing.FingerImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void loadCore() {
        assertTrue(OpenCVLoader.initDebug());
        assertTrue(core.initOnyx());
    }

    @Test
    public void templatesOfOneRidgePatternVerifyHigherThanAnother() throws Exception {
        // first and second are built with the same arguments except the last; other is a lines
        // image instead of a whorl.
        FingerprintTemplate first = core.generateFingerprintTemplate(FingerImages.whorl(320, 320, 150, 170, 9, 1));
        FingerprintTemplate second = core.generateFingerprintTemplate(FingerImages.whorl(320, 320, 150, 170, 9, 2));
        FingerprintTemplate other = core.generateFingerprintTemplate(FingerImages.lines(320, 320, 30, 9, 3));

        // The same-pattern score must beat the other score by more than 0.3, a margin rather than
        // mere ordering.
        assertTrue(core.verify(first, second) > core.verify(first, other) + 0.3f);
    }

    @Test
    public void identifyReturnsTheIndexOfTheMatchingTemplate() throws Exception {
        FingerprintTemplateVector database = new FingerprintTemplateVector();
        database.push_back(core.generateFingerprintTemplate(FingerImages.lines(320, 320, 30, 9, 4)));
        database.push_back(core.generateFingerprintTemplate(FingerImages.whorl(320, 320, 150, 170, 9, 5)));
        database.push_back(core.generateFingerprintTemplate(FingerImages.whorl(320, 320, 10, 300, 9, 6)));
        // The probe shares all arguments but the last with the entry at index 1, so identify must
        // pick index 1 out of the three.
        FingerprintTemplate probe = core.generateFingerprintTemplate(FingerImages.whorl(320, 320, 150, 170, 9, 7));

        MatchResult match = core.identify(database, probe);

        assertEquals(1, match.getIndex());
        // identify's score must equal verify of the chosen entry against the probe, within 1e-6.
        assertEquals(core.verify(database.get(1), probe), match.getScore(), 1e-6);
    }

    @Test
    public void wsqRoundTripsTheImage() {
        Mat image = FingerImages.whorl(200, 120, 90, 60, 8, 8);

        int[] header = new int[3];
        // wsqToMat fills the three header ints; here they are expected to be 200 and 120, the
        // image's first two arguments, followed by 500, the value passed as a string to matToWsq.
        Mat decoded = core.wsqToMat(core.matToWsq(image, "500"), header);

        assertEquals(CvType.CV_8UC1, decoded.type());
        // A norm of 0 means every pixel came back unchanged, so for this image the round trip is
        // lossless.
        assertEquals(0, Core.norm(image, decoded), 0);
        assertArrayEquals(new int[]{200, 120, 500}, header);
    }

    @Test
    public void findFingerFindsTheFingerAndItsTipOrNothing() throws Exception {
        Finger finger = core.findFinger(FingerImages.finger(320, 240, 200, true));
        Point tip = finger.tip();

        assertTrue(finger.isValid());
        // The tip must lie within 6 pixels of x = 200 and within 15 pixels of y = 120.
        assertEquals(200, tip.x, 6);
        assertEquals(120, tip.y, 15);

        // An all-black 240 by 320 three-channel image yields an invalid Finger whose tip is (-1,
        // -1), rather than an exception.
        Finger none = core.findFinger(Mat.zeros(240, 320, CvType.CV_8UC3));
        assertFalse(none.isValid());
        assertEquals(new Point(-1, -1), none.tip());
    }
}
