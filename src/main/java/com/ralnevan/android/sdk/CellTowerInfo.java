package com.ralnevan.android.sdk;

/**
 * What every cell tower of a location payload has: whether the phone is camped on it.
 */
class CellTowerInfo implements Comparer.Similar, Describable {

    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "active: " + active;
    }

    @Override
    public String toXml() {
        return LocationPayload.xmlElement("Active", Boolean.valueOf(active));
    }

    @Override
    public boolean isSimilar(Object obj) {
        return obj instanceof CellTowerInfo;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CellTowerInfo && ((CellTowerInfo) obj).active == active;
    }

    @Override
    public int hashCode() {
        return active ? 1 : 0;
    }
}
