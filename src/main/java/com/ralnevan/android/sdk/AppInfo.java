/*
 * Holds descriptive data about one app and writes it to an XmlSerializer as an app element with
 * one child element per field that is set. A field counts as unset, and is left out, when it is
 * null, when it is a timestamp of -1, or, for the SDK flag, when it is false.
 */
package com.ralnevan.android.sdk;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

class AppInfo {
	private String title;
	private String packageName;
	private String version;
	/**
	 * -1 means not set, so a real timestamp of -1 would be left out of the XML.
	 */
	private long installed = -1;
	private long uninstalled = -1;
	private boolean usingRalnevanSdk = false;
	private Integer sdkVersion;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setInstalled(long timestamp) {
		this.installed = timestamp;
	}
	
	public void setUninstalled(long timestamp) {
		this.uninstalled = timestamp;
	}
	
	public void setUsingRalnevanSdk(boolean using) {
		this.usingRalnevanSdk = using;
	}
	
	public void setSdkVersion(Integer sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
	
	/**
	 * The serializer must be in a state where a start tag may follow; the same namespace is used
	 * for the app element and for every child.
	 */
	public void writeXml(XmlSerializer xml, String namespace) throws IllegalArgumentException, IllegalStateException, IOException {
		xml.startTag(namespace, "app");
		
		HashMap<String, String> constructMap = new HashMap<String, String>();
		
		constructMap.put("title", this.title);
		constructMap.put("packageName", this.packageName);
		constructMap.put("version", this.version);
		constructMap.put("installed", (this.installed == -1) ? null : Long.toString(this.installed));
		constructMap.put("uninstalled", (this.uninstalled == -1) ? null : Long.toString(this.uninstalled));
		// Only true is ever written; false produces no isUsingRalnevanSDK element.
		constructMap.put("isUsingRalnevanSDK", !this.usingRalnevanSdk ? null : Boolean.toString(this.usingRalnevanSdk));
		constructMap.put("sdkVersion", (this.sdkVersion == null) ? null : Integer.toString(this.sdkVersion));
		
        // HashMap iteration order is not specified, so the child elements need not come out in the
        // order they were put. For example, installed=1000 and uninstalled=-1 give an installed
        // element with text 1000 and no uninstalled element.
        for (String key : constructMap.keySet()) {
            String value = constructMap.get(key);
            if (value != null) {
                xml.startTag(namespace, key);
                xml.text(value);
                xml.endTag(namespace, key);
            }
        }
        
		xml.endTag(namespace, "app");
	}
}
