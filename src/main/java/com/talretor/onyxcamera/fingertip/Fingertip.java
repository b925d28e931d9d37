/*
 * Holds a fingertip position and focus score that the tracker posts to listeners. As a Parcelable
 * it writes x, y and the score as three doubles.
 */
package com.talretor.onyxcamera.fingertip;

import android.os.Parcel;
import android.os.Parcelable;

import org.opencv.core.Point;

public class Fingertip implements Parcelable {

    /**
     * These -1 defaults fail FingertipTracker.isValid, so an instance built with the no-argument
     * constructor reads as no detection.
     */
    private Point position = new Point(-1, -1);
    private double focusMeasure = -1.0f;


    public Fingertip() {}


    private Fingertip(Parcel parcel) {
        // Reads in the same order that writeToParcel writes: x, then y, then the focus score. It
        // fills the default Point instead of allocating a new one.
        position.x = parcel.readDouble();
        position.y = parcel.readDouble();
        focusMeasure = parcel.readDouble();
    }


    public Fingertip(Point position, double focusMeasure) {
        this.position = position;
        this.focusMeasure = focusMeasure;
    }


    public Point getPosition() {
        return position;
    }


    public double getFocusMeasure() {
        return focusMeasure;
    }


    @Override
    public String toString() {
        return String.format("Fingertip: (%.2f,  %.2f, %.2f)", position.x, position.y, focusMeasure);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(position.x);
        dest.writeDouble(position.y);
        dest.writeDouble(focusMeasure);
    }


    public static final Creator<Fingertip> CREATOR = new Creator<Fingertip>() {

        @Override
        public Fingertip createFromParcel(Parcel p) {
            return new Fingertip(p);
        }

        @Override
        public Fingertip[] newArray(int size) {
            return new Fingertip[size];
        }

    };


    @Override
    public int describeContents() {
        return 0;
    }

}
