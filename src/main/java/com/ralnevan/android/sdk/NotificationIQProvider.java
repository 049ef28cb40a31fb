/*
 * Turns a notification IQ into a NotificationPacket. The text of the messageContent element is
 * itself an XML document. It is fed to a new namespace-aware KXmlParser and read by parseMessage,
 * which calls parseOnClick for the onClick subtree. The outer loop on the Smack parser ends at the
 * notification end tag.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;
import java.io.StringReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NotificationIQProvider implements IQProvider {
	
	@Override
	public IQ parseIQ(XmlPullParser xpp) throws Exception {
		boolean complete = false;
		NotificationPacket packet = new NotificationPacket();
		
		XmlPullParser contentParser = null;
		
		while (!complete) {
			int eventType = xpp.next();
			
           if (eventType == XmlPullParser.START_TAG) {
               if ("messageContent".equals(xpp.getName())) {
                    String messageContent = xpp.nextText();
                    
                    // A new parser is made for each messageContent element; if there are several,
                    // later values overwrite earlier ones in the same packet.
                    contentParser = new KXmlParser();
            	    contentParser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
            	    contentParser.setInput(new StringReader(messageContent));
            	    
            	    parseMessage(contentParser, packet);
                }
           } else if (eventType == XmlPullParser.END_TAG) {
               if ("notification".equals(xpp.getName())) {
                   complete = true;
               }
           }
        }
		
		return packet;
	}

	public void parseMessage(XmlPullParser xpp, NotificationPacket packet)
			throws XmlPullParserException, IOException {

		// Reads until the messageXml end tag, or the end of the embedded content.
		boolean complete = false;

		while (!complete) {
			int eventType = xpp.next();
			// The name is read before nextText moves the parser on, so tagName names the element
			// that was just opened.
			String tagName = xpp.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if ("notificationId".equals(tagName)) {
					packet.setNotificationId(xpp.nextText());
				}
				if ("promotionSubject".equals(tagName)) {
					packet.setPromotionSubject(xpp.nextText());
				}
				if ("promotionBody".equals(tagName)) {
					// The same text is stored both as the body and as the rich text.
					String richText = xpp.nextText();
					packet.setPromotionBody(richText);
					packet.setRichText(richText);
				}
				if ("groupId".equals(tagName)) {
					String gIdText = xpp.nextText();
					
					// A numeric group id is used as it is, so "12" gives 12; any other text falls
					// back to its String hash code, so "abc" gives 96354.
					try {
						packet.setGroupId(Integer.parseInt(gIdText));
					} catch (NumberFormatException e) {
						packet.setGroupId(gIdText.hashCode());
					}
				}
				if ("onClick".equals(tagName)) {
					parseOnClick(xpp, packet);
				}
				if ("cpId".equals(tagName)) {
					packet.setCpId(xpp.nextText());
				}
				if ("showThumbs".equals(tagName)) {
					// Boolean.parseBoolean returns true only for "true", ignoring case; any other
					// text gives false.
					packet.setShowThumbs(Boolean.parseBoolean(xpp.nextText()));
				}
				if ("locationLat".equals(tagName)) {
					// Non-numeric coordinate text throws NumberFormatException, which is not
					// caught and leaves parseIQ.
					packet.setLocationLat(Double.parseDouble(xpp.nextText()));
				}
				if ("locationLong".equals(tagName)) {
					packet.setLocationLong(Double.parseDouble(xpp.nextText()));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("messageXml".equals(tagName)) {
					complete = true;
				}
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				complete = true;
			}
		}
	}
	
	/**
	 * Starts just after the onClick start tag and stops only at the matching onClick end tag; each
	 * child value lands in the matching click field of the packet.
	 */
	public void parseOnClick(XmlPullParser xpp, NotificationPacket packet) throws XmlPullParserException, IOException {
		boolean complete = false;

		while (!complete) {
			int eventType = xpp.next();
			String tagName = xpp.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if ("url".equals(tagName)) {
					packet.setUrl(xpp.nextText());
				}
				if ("component".equals(tagName)) {
					packet.setComponent(xpp.nextText());
				}
				if ("label".equals(tagName)) {
					packet.setLabel(xpp.nextText());
				}
				if ("action".equals(tagName)) {
					packet.setAction(xpp.nextText());
				}
				if ("categories".equals(tagName)) {
					packet.setCategories(xpp.nextText());
				}
				if ("data".equals(tagName)) {
					packet.setData(xpp.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("onClick".equals(tagName)) {
					complete = true;
				}
			}
		}
	}

}
