/*
 * Reads a registration IQ into a RegistrationResult, taking the success flag, error code and error
 * message from their child elements until the registration end tag closes the loop.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class RegistrationIQProvider implements IQProvider {
	
	@Override
	public IQ parseIQ(XmlPullParser xpp) throws Exception {

		boolean complete = false;
		RegistrationResult packet = new RegistrationResult();
		
		while (!complete) {
			int eventType = xpp.next();
			
			if (eventType == XmlPullParser.START_TAG) {
				if ("registrationSuccesful".equals(xpp.getName())) {
					// Only "true", ignoring case, counts as success; any other text gives false.
					packet.setSuccessful(Boolean.parseBoolean(xpp.nextText()));
				}
				if ("errorCode".equals(xpp.getName())) {
					// Text that is not an integer throws NumberFormatException out of parseIQ.
					packet.setErrorCode(Integer.parseInt(xpp.nextText()));
				}
				if ("errorMessage".equals(xpp.getName())) {
					String message = xpp.nextText();
					
					// The message is trimmed and blank text becomes null, so " Bad key " gives
					// "Bad key" and "  " gives null.
					if (message != null && (message = message.trim()).length() > 0) {
						packet.setErrorMessage(message);
					} else {
						packet.setErrorMessage(null);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("registration".equals(xpp.getName())) {
					complete = true;
				}
			}
		}

		return packet;
	}

}
