package com.ralnevan.android.sdk;

/**
 * Class for keeping information about
 * internet connection state on a device
 */
class ConnectionState
        implements Comparer.Similar, Describable {

    private Boolean connected = false;

    public Boolean getConnected() { return connected; }
    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    /* supporting for describable interface */

    @Override
    public String toXml() {
        // Only a connected state is described. A disconnected state yields an empty string.
        return this.connected ? LocationPayload.xmlElement("connected",
                this.connected) : "";
    }

    /* supporting for comparer interface */

    @Override
    public boolean isSimilar(Object rhs) {
        if (this == rhs) return true;

        if (!(rhs instanceof ConnectionState)) return false;

        return isSimilarState((ConnectionState) rhs);
    }

    /**
     * Any two connection states are treated as similar.
     *
     * @param rhs object for checking similarity states
     * @return always <code>true</code>
     */
    private boolean isSimilarState(ConnectionState rhs) {
        // The connected flag is ignored, so any two ConnectionState objects are similar. A change
        // in connectivity alone never makes states dissimilar.
        return true;
    }

    /* hashCode is inherited from the superclass */

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;

        if (!(rhs instanceof ConnectionState)) return false;

        return isEqualState((ConnectionState) rhs);
    }

    /**
     * Any two connection states are treated as equal.
     *
     * @param rhs object for checking equality of states
     * @return always <code>true</code>
     */
    private boolean isEqualState(ConnectionState rhs) {
        // The connected flag is ignored here as well, so any two ConnectionState objects are
        // equal.
        return true;
    }
}
