/*
 * Holds one named, timestamped action and copies it to or from an Android Bundle under keys ending
 * in a key chosen by the caller, so several records can share one Bundle without clashing.
 */
package com.ralnevan.android.sdk;

import android.os.Bundle;

class ActionRecord {

    private String name;
    private long timestamp;

    public ActionRecord() {
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * The action must not be null; names match case-sensitively, so "View" is not a dismiss
     * action.
     */
    static boolean isDismissAction(ActionRecord action) {
        return ("clear".equals(action.getName()) || "view".equals(action.getName()) || "close".equals(action.getName()) || "reboot".equals(action.getName()));
    }
    
    /**
     * Fills this object and returns it so it can be chained; a key absent from the Bundle yields a
     * null name and a timestamp of 0.
     */
    public ActionRecord readFrom(Bundle bundle, String key) {
        name = bundle.getString("ACTION_NAME" + key);
        timestamp = bundle.getLong("ACTION_TIMESTAMP" + key);
        
        return this;
    }
    
    public void writeTo(Bundle bundle, String key) {
        bundle.putString("ACTION_NAME" + key, name);
        bundle.putLong("ACTION_TIMESTAMP" + key, timestamp);
    }
}
