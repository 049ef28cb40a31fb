/*
 * Gathers AppInfo objects and writes them, in the order added, as app elements inside one
 * statistics element of an XmlSerializer.
 */
package com.ralnevan.android.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * The installed apps sent as device statistics, written as a statistics element of app elements.
 */
class StatisticsPayload {

    private List<AppInfo> apps = new ArrayList<AppInfo>();

    public void addApp(AppInfo app) {
        apps.add(app);
    }

    /**
     * Writes only this element and passes the same namespace to each app; starting the document
     * and ending or flushing it are left to the caller.
     */
    public void writeXml(XmlSerializer xml, String namespace) throws IOException {
        xml.startTag(namespace, "statistics");
        for (AppInfo app : apps) {
            app.writeXml(xml, namespace);
        }
        xml.endTag(namespace, "statistics");
    }
}
