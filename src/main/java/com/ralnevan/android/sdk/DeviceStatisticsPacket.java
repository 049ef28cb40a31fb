/*
 * Builds the child element of a custom IQ that carries device statistics. The StatisticsPayload
 * writes itself through an Android XmlSerializer, and the resulting document is embedded as CDATA
 * inside a devicestatistics element in the ralnevan:iq:devicestatistics namespace. Smack calls
 * getChildElementXML when the packet is serialized for sending.
 */
package com.ralnevan.android.sdk;

import android.util.Xml;

import org.jivesoftware.smack.packet.IQ;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

class DeviceStatisticsPacket extends IQ {

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private StatisticsPayload statistics;
    
    public DeviceStatisticsPacket() {
    }
    
    public DeviceStatisticsPacket(StatisticsPayload statistics) {
        this.statistics = statistics;    
    }
    
    @Override
    public String getChildElementXML() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<devicestatistics xmlns=\"ralnevan:iq:devicestatistics\">");
        // CDATA keeps the serialized document, including its XML declaration, from being parsed as
        // part of the IQ's own XML.
        stringBuilder.append("<![CDATA[" + serializeStatistics() + "]]>");
        stringBuilder.append("</devicestatistics>");

        return stringBuilder.toString();
    }
    
    private String serializeStatistics() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String namespace = ""; 
        
        try {
            serializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set, so the embedded
            // text is a complete document.
            serializer.startDocument("UTF-8", true);

            statistics.writeXml(serializer, namespace);

            serializer.endDocument();

        } catch (IllegalArgumentException e) {
            // the output written so far is returned
        } catch (IllegalStateException e) {
            // the output written so far is returned
        } catch (IOException e) {
            // the output written so far is returned
        }
        
        // Returns whatever reached the StringWriter, which is partial or empty when the serializer
        // threw one of the caught exceptions.
        return writer.toString();
    }

}
