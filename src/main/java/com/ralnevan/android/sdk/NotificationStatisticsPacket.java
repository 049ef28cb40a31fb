/*
 * Serialises a list of NotificationEntry objects into the notificationstatistics child element of
 * a SET IQ. Each entry becomes one notification element, with its actions nested inside in list
 * order.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification statistics IQ: each entry's notification id, cpId, viewed flag and actions.
 */
class NotificationStatisticsPacket extends IQ {

    private List<NotificationEntry> entries;

    public NotificationStatisticsPacket() {
        // Starts with an empty list, as NotificationStatisticsIQProvider builds for the server's
        // reply.
        this(new ArrayList<NotificationEntry>());
    }

    public NotificationStatisticsPacket(List<NotificationEntry> entries) {
        this.entries = entries;
        setType(IQ.Type.SET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<notificationstatistics xmlns=\"ralnevan:iq:notificationstatistics\">");
        for (NotificationEntry entry : entries) {
            // Text fields go through escapeForXML, while viewed and timestamp are appended as Java
            // text of the values, so viewed reads true or false and a timestamp of 42 reads 42.
            buf.append("<notification><notificationId>").append(StringUtils.escapeForXML(entry.getNotificationId()))
               .append("</notificationId><cpId>").append(StringUtils.escapeForXML(entry.getCpId()))
               .append("</cpId><viewed>").append(entry.isViewed()).append("</viewed>");
            for (ActionRecord record : entry.getActions()) {
                buf.append("<action><name>").append(StringUtils.escapeForXML(record.getName()))
                   .append("</name><timestamp>").append(record.getTimestamp()).append("</timestamp></action>");
            }
            buf.append("</notification>");
        }
        return buf.append("</notificationstatistics>").toString();
    }
}
