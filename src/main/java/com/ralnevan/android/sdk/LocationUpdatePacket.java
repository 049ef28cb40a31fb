package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;

import java.util.HashMap;
import java.util.Map;

/**
 * A custom Smack packet carrying a location update.
 */
class LocationUpdatePacket extends IQ {


    private String locationData;
    private String ralnevanHash;
    private String ralnevanVersion;
    private String userAgent;
    private String sessionId;


    public LocationUpdatePacket() {}

    public LocationUpdatePacket(String locationData, String ralnevanVersion, String userAgent, String ralnevanHash) {
	this.locationData = locationData;
	this.ralnevanVersion=ralnevanVersion;
	this.userAgent=userAgent;
	this.ralnevanHash=ralnevanHash;
    }

    public String getSessionId() {
	return sessionId;
    }

    public void setSessionId(String sessionId) {
	this.sessionId = sessionId;
    }

    /**
     * Builds the child XML of the packet. HashMap iteration order decides element order, so it is
     * not fixed. A null field becomes an empty element such as <userAgent/>. sessionId is never
     * written.
     */
    @Override
    public String getChildElementXML() {
	StringBuilder sb = new StringBuilder();

	Map<String, String> fields = new HashMap<String, String>();
	// CDATA keeps markup inside locationData from being parsed; a "]]>" inside it is split across
	// two sections. The map value is never null, so a null locationData is written as the text null.
	fields.put("locationData", "<![CDATA["+String.valueOf(locationData).replace("]]>", "]]]]><![CDATA[>")+"]]>");
	fields.put("ralnevanHash", ralnevanHash);
	fields.put("ralnevanVersion", ralnevanVersion);
	fields.put("userAgent", userAgent);


	sb.append("<locationupdate xmlns=\"ralnevan:iq:locationupdate\">");

	for(String key : fields.keySet()) {
	    String val = fields.get(key);
	    if (val == null) sb.append("<").append(key).append("/>");
	    else {
		sb.append("<").append(key).append(">");
		sb.append(val);
		sb.append("</").append(key).append(">");
	    }
	}

	sb.append("</locationupdate>");
	return sb.toString();
    }


}
