/*
 * Reads a locationupdate IQ into a LocationUpdatePacket, taking the text of the response element
 * as the session id and stopping at the closing locationupdate tag.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class LocationUpdateIQProvider implements IQProvider {
	
	@Override
	public IQ parseIQ(XmlPullParser xpp) throws Exception {

		boolean complete = false;
		LocationUpdatePacket packet = new LocationUpdatePacket();
		
		while (!complete) {
			int eventType = xpp.next();
			
			if (eventType == XmlPullParser.START_TAG) {
				if ("response".equals(xpp.getName())) {
					// nextText also consumes the end tag of response, so the loop never sees that
					// end tag.
					packet.setSessionId(xpp.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("locationupdate".equals(xpp.getName())) {
					complete = true;
				}
			}
		}

		return packet;
	}

}
