package com.ralnevan.android.sdk;

/**
 * One position reading. A fix from the network provider (cell or Wi-Fi) is estimated; a GPS fix is
 * exact.
 */
class LocationFix implements Comparer.Similar, Describable {

    private double latitude;
    private double longitude;
    private float accuracy;
    private Long timestamp;
    private boolean estimated;

    public LocationFix(double latitude, double longitude, float accuracy, long timestamp, boolean estimated) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        this.estimated = estimated;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isEstimated() {
        return estimated;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public String toXml() {
        return LocationPayload.xmlElement("Lat", Double.valueOf(latitude))
                + LocationPayload.xmlElement("Long", Double.valueOf(longitude))
                + LocationPayload.xmlElement("Acc", Float.valueOf(accuracy))
                + LocationPayload.xmlElement("ts", timestamp)
                + LocationPayload.xmlElement("Estimated", Boolean.valueOf(estimated));
    }

    /**
     * The same position from the same kind of source, whenever it was read.
     */
    @Override
    public boolean isSimilar(Object obj) {
        if (!(obj instanceof LocationFix)) {
            return false;
        }
        LocationFix other = (LocationFix) obj;
        return latitude == other.latitude && longitude == other.longitude && estimated == other.estimated;
    }

    @Override
    public boolean equals(Object obj) {
        return isSimilar(obj) && accuracy == ((LocationFix) obj).accuracy
                && Comparer.equalsNullSafe(timestamp, ((LocationFix) obj).timestamp);
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() ^ Double.valueOf(longitude).hashCode();
    }
}
