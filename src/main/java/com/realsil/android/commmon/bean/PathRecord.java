/*
 * Carries one sport record between screens as a Parcelable, with the track as a list of LatLng
 * rather than text. The Parcel constructor and writeToParcel must read and write the fields in the
 * same order and with matching types. CREATOR is what Android uses to rebuild the record from an
 * intent extra.
 */
package com.realsil.android.commmon.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A sport record with its points parsed, handed to the detail screen as an intent extra. Units
 * as in SportMotionRecord.
 */
public class PathRecord implements Parcelable {
    private long id;
    private double distance;
    private long duration;
    /**
     * Starts empty for records built with setters; a parcelled record gets the list read from the
     * Parcel instead.
     */
    private List<LatLng> pathline = new ArrayList<>();
    private LatLng startpoint;
    private LatLng endpoint;
    private long startTime;
    private long endTime;
    private double calorie;
    private double speed;
    private double distribution;
    private String dateTag;

    public PathRecord() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one must
     * go in the same position in the other, or every later value is misread.
     */
    protected PathRecord(Parcel in) {
        id = in.readLong();
        distance = in.readDouble();
        duration = in.readLong();
        pathline = in.createTypedArrayList(LatLng.CREATOR);
        // Start and end points may be null: writeParcelable writes a null marker that
        // readParcelable turns back into null.
        startpoint = in.readParcelable(LatLng.class.getClassLoader());
        endpoint = in.readParcelable(LatLng.class.getClassLoader());
        startTime = in.readLong();
        endTime = in.readLong();
        calorie = in.readDouble();
        speed = in.readDouble();
        distribution = in.readDouble();
        dateTag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(distance);
        dest.writeLong(duration);
        // writeTypedList writes the size and then each LatLng, matching createTypedArrayList on
        // the read side.
        dest.writeTypedList(pathline);
        dest.writeParcelable(startpoint, flags);
        dest.writeParcelable(endpoint, flags);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeDouble(calorie);
        dest.writeDouble(speed);
        dest.writeDouble(distribution);
        // dateTag goes last and may be null; writeString and readString carry null through.
        dest.writeString(dateTag);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<PathRecord> CREATOR = new Creator<PathRecord>() {
        @Override
        public PathRecord createFromParcel(Parcel in) {
            return new PathRecord(in);
        }

        @Override
        public PathRecord[] newArray(int size) {
            // Used by Parcel for arrays of records; the slots start null.
            return new PathRecord[size];
        }
    };

    public void setId(long id) {
        this.id = id;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<LatLng> getPathline() {
        return pathline;
    }

    public void setPathline(List<LatLng> pathline) {
        this.pathline = pathline;
    }

    public LatLng getStartpoint() {
        return startpoint;
    }

    public void setStartpoint(LatLng startpoint) {
        this.startpoint = startpoint;
    }

    public LatLng getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(LatLng endpoint) {
        this.endpoint = endpoint;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getCalorie() {
        return calorie;
    }

    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getDistribution() {
        return distribution;
    }

    public void setDistribution(double distribution) {
        this.distribution = distribution;
    }

    public String getDateTag() {
        return dateTag;
    }

    public void setDateTag(String dateTag) {
        this.dateTag = dateTag;
    }
}
