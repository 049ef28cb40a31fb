package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the server's answer to a device statistics IQ, up to its end tag.
 */
class DeviceStatisticsIQProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser xpp) throws Exception {
        while (!(xpp.next() == XmlPullParser.END_TAG && "devicestatistics".equals(xpp.getName()))) {
        }
        return new DeviceStatisticsPacket();
    }
}
