package com.ralnevan.android.sdk;

/**
 * A part of the location payload that writes itself as XML.
 */
interface Describable {
    String toXml();
}
