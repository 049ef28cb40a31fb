/*
 * A Smack IQ carrying one notification: its ids, promotion text, group, click target (url,
 * component, label, action, categories, data), a thumbs flag and an optional location.
 * NotificationIQProvider fills it from incoming XML. When it is sent, getChildElementXML writes
 * only a notification element in the ralnevan:iq:notification namespace, with messageId as the
 * single child, so all other fields stay local.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;

class NotificationPacket extends IQ {
	/**
	 * The parser shown never sets this field; it is the only field written into outgoing XML.
	 */
	private String messageId;
	private String notificationId;
	private String cpId;
	private String richText;
	private String promotionSubject;
	private String promotionBody;
	/**
	 * Null until a groupId element has been parsed.
	 */
	private Integer groupId;
	private String url;
	/**
	 * Stays false when no showThumbs element arrives.
	 */
	private boolean showThumbs = false;
	
	private String component;
	private String label;
	private String action;
	private String categories;
	private String data;
	
	/**
	 * Boxed, so null means the notification carried no location.
	 */
	private Double locationLat;
	private Double locationLong;
	
	public NotificationPacket() {
	}
	
	public String getMessageId() {
		return messageId;
	}
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public String getNotificationId() {
		return notificationId;
	}
	
	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}
	
	public String getPromotionSubject() {
		return promotionSubject;
	}
	
	public void setPromotionSubject(String promotionSubject) {
		this.promotionSubject = promotionSubject;
	}
	
	public String getPromotionBody() {
		return promotionBody;
	}
	
	public void setPromotionBody(String promotionBody) {
		this.promotionBody = promotionBody;
	}
	
	public Integer getGroupId() {
		return groupId;
	}
	
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	
	public String getRichText() {
		return richText;
	}
	
	public void setRichText(String richText) {
		this.richText = richText;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getCpId() {
		return cpId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public boolean getShowThumbs() {
		return showThumbs;
	}
	
	public void setShowThumbs(boolean showThumbs) {
		this.showThumbs = showThumbs;
	}
	
	public String getComponent() {
		return component;
	}
	
	public void setComponent(String component) {
		this.component = component;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public String getCategories() {
		return categories;
	}
	
	public void setCategories(String categories) {
		this.categories = categories;
	}
	
	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	public Double getLocationLat() {
		return locationLat;
	}

	public void setLocationLat(Double locationLat) {
		this.locationLat = locationLat;
	}

	public Double getLocationLong() {
		return locationLong;
	}

	public void setLocationLong(Double locationLong) {
		this.locationLong = locationLong;
	}

	/**
	 * With messageId "m1" the result is a notification element in namespace
	 * ralnevan:iq:notification wrapping a notificationId element with text m1, followed by a
	 * trailing space. With a null messageId the element is empty. The id is appended as-is, so it
	 * must not contain XML markup characters.
	 */
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        final String elementName = "notification";

        buf.append("<").append(elementName).append(" xmlns=\"").append("ralnevan:iq:notification").append("\">");
        
        if (messageId != null) {
        	buf.append("<notificationId>").append(getMessageId()).append("</notificationId>");
        }
        
        buf.append("</").append(elementName).append("> ");
        
        return buf.toString();
	}
}
