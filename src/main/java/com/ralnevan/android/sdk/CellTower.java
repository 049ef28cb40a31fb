/*
 * Holds the four identifiers of one mobile cell on top of the CellTowerInfo base, and renders them
 * as text and as a tower XML element. isSimilar matches towers by location area code, country code
 * and network code, plus the base class's similarity, and leaves the cell id out. equals also
 * requires equal cell ids. All identifiers are nullable Integers, set through the setters after
 * the no-argument constructor.
 */
package com.ralnevan.android.sdk;

class CellTower extends CellTowerInfo implements Comparer.Similar, Describable {

    private Integer cellId;

    private Integer locAreaCode;

    private Integer mobileCountryCode;

    private Integer mobileNetworkCode;

    public CellTower() {
    }

    public Integer getCellId() {
        return cellId;
    }

    public void setCellId(Integer cellId) {
        this.cellId = cellId;
    }

    public Integer getLocAreaCode() {
        return locAreaCode;
    }

    public void setLocAreaCode(Integer locAreaCode) {
        this.locAreaCode = locAreaCode;
    }

    public Integer getMobileCountryCode() {
        return mobileCountryCode;
    }

    public void setMobileCountryCode(Integer mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    public Integer getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public void setMobileNetworkCode(Integer mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    @Override
    public String toString() {
        // When the base string is null or empty, the result starts directly with the cell fields,
        // for example "cellId: 5, locAreaCode: null, ...". Otherwise ", " joins the two parts.
        // Null fields print as null.
        String str = super.toString();
        if (str != null && str.length() >= 1) {
            str += ", ";
        } else {
            str = "";
        }

        return str + "cellId: " + cellId + ", locAreaCode: " + locAreaCode + ", mobileCountryCode: "
                + mobileCountryCode + ", mobileNetworkCode: " + mobileNetworkCode;
    }

    @Override
    public String toXml() {
        String str = super.toXml();

        // The base class's XML comes first inside the tower element, followed by the CellId, LAC,
        // MCC and MNC elements built by LocationPayload.xmlElement.
        return LocationPayload.xmlElement("tower", str + LocationPayload.xmlElement("CellId", cellId)
                + LocationPayload.xmlElement("LAC", locAreaCode)
                + LocationPayload.xmlElement("MCC", mobileCountryCode)
                + LocationPayload.xmlElement("MNC", mobileNetworkCode));
    }

    @Override
    public boolean isSimilar(Object obj) {

        if (this == obj) {
            return true;
        }

        // A null argument and any non-CellTower fail this instanceof check, while any CellTower,
        // subclass instances included, is compared field by field.
        if (!(obj instanceof CellTower)) {
            return false;
        }

        return matchesSimilar((CellTower) obj);
    }

    private boolean matchesSimilar(CellTower other) {

        // Cell id is not compared here, so two towers that differ only in cell id are similar but
        // not equal.
        return super.isSimilar(other)
                && Comparer.equalsNullSafe(getLocAreaCode(), other.getLocAreaCode())
                && Comparer.equalsNullSafe(getMobileCountryCode(), other.getMobileCountryCode())
                && Comparer.equalsNullSafe(getMobileNetworkCode(), other.getMobileNetworkCode());
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CellTower)) {
            return false;
        }

        return matchesEqual((CellTower) obj);
    }

    private boolean matchesEqual(CellTower other) {

        // Requires the base class's equals plus all four identifiers, each compared through
        // Comparer.equalsNullSafe.
        return super.equals(other) && Comparer.equalsNullSafe(getCellId(), other.getCellId())
                && Comparer.equalsNullSafe(getLocAreaCode(), other.getLocAreaCode())
                && Comparer.equalsNullSafe(getMobileCountryCode(), other.getMobileCountryCode())
                && Comparer.equalsNullSafe(getMobileNetworkCode(), other.getMobileNetworkCode());
    }
}
