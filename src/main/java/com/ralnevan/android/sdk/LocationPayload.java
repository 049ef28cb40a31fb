package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The payload sent to the servers.
 *
 */
class LocationPayload implements Comparer.Similar, Describable {
    /**
     * The version has no setter, so it is always 3. It is part of both isSimilar and equals.
     */
    private int version = 3;

    private String xKey = "";

    private String deviceId = "";

    private long clientTimestamp = 0;

    private String clientStatus = "";

    private String provider = "";

    private List<CellTowerInfo> cellTowers = new ArrayList<CellTowerInfo>();

    private LocationFix towerLookup;

    private List<WifiAccessPointInfo> wifiAccessPoints = new ArrayList<WifiAccessPointInfo>();

    private LocationFix wifiLookup;

    private LocationFix gpsLookup;

    private List<String> subscribedCpIds;

    public LocationPayload() {
    }

    public int getVersion() {
        return version;
    }

    public String getXKey() {
        return xKey;
    }

    public void setXKey(String xKey) {
        this.xKey = xKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getClientTimestamp() {
        return clientTimestamp;
    }

    public void setClientTimestamp(long clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    public String getClientStatus() {
        return clientStatus;
    }

    public void setClientStatus(String clientStatus) {
        this.clientStatus = clientStatus;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public List<CellTowerInfo> getCellTowers() {
        return cellTowers;
    }

    public LocationFix getTowerLookup() {
        return towerLookup;
    }

    public void setTowerLookup(LocationFix towerLookup) {
        this.towerLookup = towerLookup;
    }

    public List<WifiAccessPointInfo> getWifiAccessPoints() {
        return wifiAccessPoints;
    }

    public LocationFix getWifiLookup() {
        return wifiLookup;
    }

    public void setWifiLookup(LocationFix wifiLookup) {
        this.wifiLookup = wifiLookup;
    }

    public LocationFix getGpsLookup() {
        return gpsLookup;
    }

    public void setGpsLookup(LocationFix gpsLookup) {
        this.gpsLookup = gpsLookup;
    }

    public void setSubscribedCpIds(List<String> subscribedCpIds) {
        this.subscribedCpIds = subscribedCpIds;
    }

    /**
     * Elements are written in a fixed order inside one <LD> element. Towers and access points add
     * their own XML with no wrapper. Null lookups produce no element.
     */
    @Override
    public String toXml() {
        StringBuilder b = new StringBuilder();
        b.append(xmlElement("version", Integer.valueOf(getVersion())));

        b.append(xmlElement("xKey", getXKey()));
        b.append(xmlElement("DeviceId", getDeviceId()));
        b.append(xmlElement("ClientStatus", getClientStatus()));
        // A timestamp of 0 is still written; only Long.MIN_VALUE is left out.
        b.append(xmlElement("Clientts", Long.valueOf(getClientTimestamp())));
        b.append(xmlElement("Provider", getProvider()));
        for (CellTowerInfo cti : cellTowers) {
            b.append(xmlElement(cti));
        }
        b.append(xmlElement("towerLookup", towerLookup));
        for (WifiAccessPointInfo wapi : wifiAccessPoints) {
            b.append(xmlElement(wapi));
        }
        b.append(xmlElement("wifiLookup", wifiLookup));
        b.append(xmlElement("gps", gpsLookup));
        b.append(xmlElement("subscribedCpIds", cpIdsToXml(subscribedCpIds)));
        return xmlElement("LD", b.toString());
    }

    private static String cpIdsToXml(List<String> subscribedCpIds) {
        StringBuilder b = new StringBuilder();
        if (subscribedCpIds != null) {
            for (String cpId : subscribedCpIds) {
                b.append(xmlElement("cpId", cpId));
            }
        }
        return b.toString();
    }

    /**
     * A null or empty value produces no element at all.
     */
    public static String xmlElement(String fieldName, String value) {
        return (value == null || value.length() == 0) ? "" : "<" + fieldName + ">" + value + "</" + fieldName + ">";
    }

    public static String xmlElement(String fieldName, Boolean value) {
        return (value == null) ? "" : "<" + fieldName + ">" + value + "</" + fieldName + ">";
    }

    /**
     * Integer.MIN_VALUE counts as "no value" and is left out, like null. The Long, Double and
     * Float overloads do the same with Long.MIN_VALUE and NaN.
     */
    public static String xmlElement(String fieldName, Integer value) {
        return (value == null || Integer.MIN_VALUE == value.intValue()) ? "" : "<" + fieldName + ">" + Integer.toString(value.intValue()) + "</" + fieldName + ">";
    }

    public static String xmlElement(String fieldName, Long value) {
        return (value == null || Long.MIN_VALUE == value.longValue()) ? "" : "<" + fieldName + ">" + Long.toString(value.longValue()) + "</" + fieldName + ">";
    }

    public static String xmlElement(String fieldName, Double value) {
        return (value == null || Double.isNaN(value.doubleValue())) ? "" : "<" + fieldName + ">" + Double.toString(value.doubleValue()) + "</" + fieldName + ">";
    }

    public static String xmlElement(String fieldName, Float value) {
        return (value == null || Float.isNaN(value.floatValue())) ? "" : "<" + fieldName + ">" + Float.toString(value.floatValue()) + "</" + fieldName + ">";
    }

    /**
     * Convenience method to transform value to an xml block. If value is null, the empty string is returned.
     * 
     * @param value
     *            the value (possibly null)
     * @return the xml block
     */
    public static String xmlElement(Describable value) {
        return (value == null) ? "" : value.toXml();
    }

    /**
     * Convenience method to transform value to an xml block, encapsulated within <code>elemName</code> tags. If value is null,
     * the empty string is returned.
     * 
     * @param elemName
     *            the tag name
     * @param value
     *            the value (possibly null)
     * @return the xml block
     */
    public static String xmlElement(String elemName, Describable value) {
        return (value == null) ? "" : "<" + elemName + ">" + value.toXml() + "</" + elemName + ">";
    }

    /**
     * {@inheritDoc}<br />
     * <br />
     * The contract for this method is the following:
     * <ol>
     * <li>if both <code>this</code> and <code>obj</code> reference the same object in memory (not just its contents), then return true
     * <li>if the other object isn't a LocationPayload or is null, return false
     * <li>if the active cell tower, the active wifi access point or any of the tower, wifi and gps lookups aren't similar,
     * return false
     * <li>otherwise return whether <code>deviceId</code>, <code>xKey</code> and <code>version</code> match
     * </ol>
     */
    @Override
    public boolean isSimilar(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocationPayload)) {
            return false;
        }

        LocationPayload other = (LocationPayload) obj;

        // Only the first active tower and the first active access point are compared. Inactive
        // entries and all later entries never affect the result.
        if (!Comparer.matchesSimilar(findActiveCellTower(), other.findActiveCellTower())
                || !Comparer.matchesSimilar(findActiveWifiAccessPoint(), other.findActiveWifiAccessPoint())
                || !Comparer.matchesSimilar(getTowerLookup(), other.getTowerLookup())
                || !Comparer.matchesSimilar(getWifiLookup(), other.getWifiLookup())
                || !Comparer.matchesSimilar(getGpsLookup(), other.getGpsLookup())) {
            return false;
        }

        return Comparer.equalsNullSafe(this.getDeviceId(), other.getDeviceId())
                && Comparer.equalsNullSafe(this.getXKey(), other.getXKey())
                && Comparer.equalsNullSafe(getVersion(), other.getVersion());
    }

    /**
     * Compares the active cell tower, active wifi access point, the lookups, the device id, the key and the version.
     * 
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocationPayload)) {
            return false;
        }

        LocationPayload other = (LocationPayload) obj;
        // Timestamp, status, provider, subscribed ids and inactive list entries take no part in
        // equality.
        return Comparer.equalsNullSafe(this.findActiveCellTower(), other.findActiveCellTower())
                && Comparer.equalsNullSafe(this.findActiveWifiAccessPoint(), other.findActiveWifiAccessPoint())
                && Comparer.equalsNullSafe(this.getTowerLookup(), other.getTowerLookup())
                && Comparer.equalsNullSafe(this.getWifiLookup(), other.getWifiLookup())
                && Comparer.equalsNullSafe(this.getGpsLookup(), other.getGpsLookup())
                && Comparer.equalsNullSafe(this.getDeviceId(), other.getDeviceId())
                && Comparer.equalsNullSafe(this.getXKey(), other.getXKey())
                && Comparer.equalsNullSafe(this.getVersion(), other.getVersion());
    }

    /**
     * Built from the device id, the key and the version, which equal payloads share.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { getDeviceId(), getXKey(), Integer.valueOf(getVersion()) });
    }

    /**
     * Finds the active cell tower from the <code>cellTowers</code> list. The method returns the first active occurrence found,
     * or <code>null</code> if none of the cell towers in the list are active.
     * 
     * @return the first active cell tower found, or <code>null</code> if none of the cell towers in the list are active
     */
    public CellTowerInfo findActiveCellTower() {
        // cellTowers is set at construction and has no setter, so this loop never sees a null
        // list. An empty list gives null.
        for (CellTowerInfo cti : cellTowers) {
            if (cti.isActive()) {
                return cti;
            }
        }
        return null;
    }

    /**
     * Finds the active Wi-Fi access point from the <code>wifiAccessPoints</code> list. The method returns the first active
     * occurrence found, or <code>null</code> if none of the Wi-Fi access points in the list are active.
     * 
     * @return the first active Wi-Fi access point found, or <code>null</code> if none of the Wi-Fi access points in the list are
     *         active
     */
    public WifiAccessPointInfo findActiveWifiAccessPoint() {
        for (WifiAccessPointInfo wapi : wifiAccessPoints) {
            if (wapi.isActive()) {
                return wapi;
            }
        }
        return null;
    }

    /**
     * Gets the location fix of the best provider.
     * 
     * @return the active location fix, or <code>null</code> if there is none
     */
    public LocationFix getActiveLocation() {

        // getBestProvider returns only lowercase names or "". Given "", none of the branches match
        // and null is returned.
        String provider = getBestProvider();
        LocationFix activeLocFix = null;
        if ("gps".equals(provider)) {
            activeLocFix = getGpsLookup();
        } else if ("wifi".equalsIgnoreCase(provider)) {
            activeLocFix = getWifiLookup();
        } else if ("cell".equalsIgnoreCase(provider)) {
            activeLocFix = getTowerLookup();
        }

        return activeLocFix;

    }

    /**
     * Gets best provider.
     * 
     * @return "cell", "wifi", "gps" or the empty string if there is no lookup
     */
    public String getBestProvider() {
        LocationFix towerLu = getTowerLookup();
        LocationFix wifiLu = getWifiLookup();
        LocationFix gpsLu = getGpsLookup();
        final List<LocationFix> lookups = Arrays.asList(towerLu, wifiLu, gpsLu);

        // ordered by descending timestamp, fixes of the same time in the order cell, wifi, gps
        TreeSet<LocationFix> sortedLocFixes = new TreeSet<LocationFix>(new Comparator<LocationFix>() {
            public int compare(LocationFix lhs, LocationFix rhs) {
                int byTime = -lhs.getTimestamp().compareTo(rhs.getTimestamp());
                return byTime != 0 ? byTime : lookups.indexOf(lhs) - lookups.indexOf(rhs);
            }
        });

        if (towerLu != null) {
            sortedLocFixes.add(towerLu);
        }
        if (wifiLu != null) {
            sortedLocFixes.add(wifiLu);
        }
        if (gpsLu != null) {
            sortedLocFixes.add(gpsLu);
        }

        // All three lookups are null.
        if (sortedLocFixes.size() < 1) {
            return "";
        }

        LocationFix bestLocAmongsAllProviders = null;

        // The oldest remaining fix is the candidate. It is compared with each newer fix in turn,
        // starting with the closest in time. If any newer fix wins, the candidate is removed and
        // the loop restarts. The loop ends when the candidate survives a full pass, which shows as
        // last() not changing. Each restart removes one fix, so there are at most three passes,
        // and at least one fix always remains.
        while (true) {
            if (sortedLocFixes.last().equals(bestLocAmongsAllProviders)) {
                break;
            }

            bestLocAmongsAllProviders = sortedLocFixes.last();

            SortedSet<LocationFix> locFixesBefore = sortedLocFixes.headSet(bestLocAmongsAllProviders);
            while (locFixesBefore.size() > 0) {
                LocationFix locFixBefore = locFixesBefore.last();
                LocationFix bestLocBetweenTheTwo = pickBetterLocation(bestLocAmongsAllProviders, locFixBefore);
                if (bestLocBetweenTheTwo != null && !bestLocAmongsAllProviders.equals(bestLocBetweenTheTwo)) { // Remove the worse one and start over
                    sortedLocFixes.remove(bestLocAmongsAllProviders);
                    break;
                }
                // headSet of the fix just compared gives the fixes that are newer still.
                locFixesBefore = sortedLocFixes.headSet(locFixBefore);
            }
        }

        // Checked in the order cell, wifi, gps, so a fix that equals more than one lookup is
        // reported as the first match.
        if (towerLu != null && bestLocAmongsAllProviders.equals(towerLu)) {
            return "cell";
        } else if (wifiLu != null && bestLocAmongsAllProviders.equals(wifiLu)) {
            return "wifi";
        } else if (gpsLu != null && bestLocAmongsAllProviders.equals(gpsLu)) {
            return "gps";
        }

        return "";
    }

    /**
     * Given two locations, return the better one.
     * 
     * @param locFix the first location (possibly null)
     * @param another the second location (possibly null)
     * @return the better location
     */
    private LocationFix pickBetterLocation(LocationFix locFix, LocationFix another) {
        if (locFix == null) {
            return another;
        }
        if (another == null) {
            return locFix;
        }

        // 300000 ms is five minutes. With neither fix estimated, the newer one wins, and a tie
        // returns locFix.
        if (!locFix.isEstimated() && !another.isEstimated()) { // Both of them not estimated
            if (locFix.getTimestamp().longValue() < another.getTimestamp().longValue()) {
                return another;
            } else {
                return locFix;
            }
        } else if (!locFix.isEstimated()) { // Current is not estimated
            long timeDiff = locFix.getTimestamp().longValue() - another.getTimestamp().longValue();
            if (timeDiff < 300000L) {
                return another;
            } else {
                return locFix;
            }
        } else if (!another.isEstimated()) { // Given one is not estimated
            long timeDiff = another.getTimestamp().longValue() - locFix.getTimestamp().longValue();
            if (timeDiff < 300000L) {
                return locFix;
            } else {
                return another;
            }
        } else { // Both of them estimated
            LocationFix moreAccurate;
            LocationFix lessAccurate;

            // The fix with the smaller getAccuracy() is kept unless the other is more than five
            // minutes newer. On equal accuracy, another is the one kept.
            if (locFix.getAccuracy() < another.getAccuracy()) {
                moreAccurate = locFix;
                lessAccurate = another;
            } else {
                moreAccurate = another;
                lessAccurate = locFix;
            }

            long timeDiff = lessAccurate.getTimestamp() - moreAccurate.getTimestamp();
            if (timeDiff > 300000L) {
                return lessAccurate;
            } else {
                return moreAccurate;
            }
        }
    }

}
