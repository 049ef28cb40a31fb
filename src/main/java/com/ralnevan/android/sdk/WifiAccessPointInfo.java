/*
 * Describes one access point by MAC address, SSID, signal strength and active flag, and writes it
 * as a wifi element for location XML. It compares two ways: isSimilar matches on MAC address
 * alone, while equals needs all four fields to match.
 */
package com.ralnevan.android.sdk;

/**
 * A Wi-Fi access point seen in the last scan; the active one is the one the phone is connected to.
 */
class WifiAccessPointInfo implements Comparer.Similar, Describable {

    private String macAddress;
    private String ssid;
    /**
     * Integer rather than int, so a strength can be null; how a null is written is up to
     * LocationPayload.xmlElement.
     */
    private Integer signalStrength;
    private boolean active;

    public WifiAccessPointInfo(String macAddress, String ssid, Integer signalStrength, boolean active) {
        this.macAddress = macAddress;
        this.ssid = ssid;
        this.signalStrength = signalStrength;
        this.active = active;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toXml() {
        // The child elements come in the order MAC, SSID, SS, Active inside one wifi element.
        return LocationPayload.xmlElement("wifi", LocationPayload.xmlElement("MAC", macAddress)
                + LocationPayload.xmlElement("SSID", ssid)
                + LocationPayload.xmlElement("SS", signalStrength)
                + LocationPayload.xmlElement("Active", Boolean.valueOf(active)));
    }

    /**
     * The same access point, whatever its signal strength.
     */
    @Override
    public boolean isSimilar(Object obj) {
        return obj instanceof WifiAccessPointInfo
                && Comparer.equalsNullSafe(macAddress, ((WifiAccessPointInfo) obj).macAddress);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WifiAccessPointInfo)) {
            return false;
        }
        WifiAccessPointInfo other = (WifiAccessPointInfo) obj;
        return Comparer.equalsNullSafe(macAddress, other.macAddress) && Comparer.equalsNullSafe(ssid, other.ssid)
                && Comparer.equalsNullSafe(signalStrength, other.signalStrength) && active == other.active;
    }

    @Override
    public int hashCode() {
        // Hashes the MAC address only, so objects that are equal share a hash, and two readings of
        // one access point with different strengths land in the same bucket.
        return macAddress == null ? 0 : macAddress.hashCode();
    }
}
