/*
 * Answers a notification statistics IQ by skipping the server's reply and returning an empty
 * NotificationStatisticsPacket.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the server's answer to a notification statistics IQ, up to its end tag.
 */
class NotificationStatisticsIQProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser xpp) throws Exception {
        // Discards every parser event until the closing notificationstatistics tag, and leaves the
        // parser on that end tag.
        while (!(xpp.next() == XmlPullParser.END_TAG && "notificationstatistics".equals(xpp.getName()))) {
        }
        return new NotificationStatisticsPacket();
    }
}
