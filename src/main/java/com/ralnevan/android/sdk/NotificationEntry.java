/*
 * Collects, for one notification id and cpId, the actions recorded on it and whether it was
 * viewed; addAction and markViewed fill it, and NotificationStatisticsPacket later writes it out
 * as one notification element.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions recorded on one notification, until they are sent as statistics.
 */
class NotificationEntry {

    private String notificationId;
    private String cpId;
    private boolean viewed;
    private List<ActionRecord> actions = new ArrayList<ActionRecord>();

    public NotificationEntry(String notificationId, String cpId) {
        this.notificationId = notificationId;
        this.cpId = cpId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getCpId() {
        return cpId;
    }

    public void addAction(ActionRecord record) {
        actions.add(record);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the entry.
     */
    public List<ActionRecord> getActions() {
        return actions;
    }

    public void markViewed() {
        viewed = true;
    }

    public boolean isViewed() {
        return viewed;
    }
}
