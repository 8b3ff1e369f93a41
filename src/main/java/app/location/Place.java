/*
 * Plain Serializable value holder for one place: its coordinates, title and address, a distance,
 * and two file paths, ordered by distance through compareTo.
 */
package app.location;

import java.io.Serializable;

public class Place implements Serializable, Comparable<Place> {
    private double latitude;
    private double longitude;
    private String title;
    private String address;
    /**
     * Read only by compareTo and toString; this class declares no setter for it.
     */
    private double distance;
    private String originalPath;
    private String thumbnailPath;

    @Override
    public int compareTo(Place other) {
        // Casts each distance to int, dropping the fraction, then compares the boxed values: 12.9
        // against 12.1 gives 0 (a tie) and 12.9 against 13.0 gives -1. Truncation goes toward
        // zero, so -0.5 and 0.4 also tie.
        return ((Integer) (int) this.distance).compareTo((int) other.distance);
    }

    public String getAddress() {
        return this.address;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getOriginalPath() {
        return this.originalPath;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Lists every field, including distance and thumbnailPath, which have no getters here.
        return "MXPlace{" +
                "title='" + title + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", originalPath='" + originalPath + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                '}';
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
