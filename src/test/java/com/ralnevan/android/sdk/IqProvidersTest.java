/*
 * Feeds each IQ provider hand-written XML and checks the packet it builds, then checks that
 * outgoing packets write the expected child element. childOf positions a namespace-aware
 * KXmlParser on the child element, where a provider starts. The notification tests embed an
 * escaped inner message inside messageContent.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.io.KXmlParser;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Each IQ provider on XML of its own, and each packet's own XML. */
@RunWith(RobolectricTestRunner.class)
public class IqProvidersTest {

    /** A parser on the IQ's child element, where Smack hands it to a provider. */
    static XmlPullParser childOf(String xml) throws Exception {
        XmlPullParser parser = new KXmlParser();
        // With namespace processing on, getName returns local names, and xmlns is not read as an
        // ordinary attribute.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // nextTag leaves the parser on the child's start tag, skipping any whitespace before it.
        parser.nextTag();
        return parser;
    }

    @Test
    public void notificationWithOnClickAndATextGroupId() throws Exception {
        // The inner message is itself XML, and its promotionBody already holds escaped markup, so
        // that markup ends up escaped twice once embedded below.
        String message = "<messageXml><notificationId>n7</notificationId><cpId>cp</cpId>"
                + "<promotionSubject>Sale</promotionSubject><promotionBody>&lt;b&gt;Half&lt;/b&gt; off</promotionBody>"
                + "<groupId>abc</groupId><showThumbs>true</showThumbs><locationLat>1.5</locationLat><locationLong>-2.25</locationLong>"
                + "<onClick><url>http://shop.example/</url><component>notification</component><label>Open</label>"
                + "<action>com.shop.VIEW</action><categories>a;b</categories><data>item/1</data></onClick></messageXml>";
        // Escaping & before < makes messageContent decode back to exactly message, and the
        // provider then parses that decoded text as XML of its own.
        NotificationPacket packet = (NotificationPacket) new NotificationIQProvider().parseIQ(childOf(
                "<notification xmlns=\"ralnevan:iq:notification\"><messageContent>" + message.replace("&", "&amp;").replace("<", "&lt;")
                        + "</messageContent></notification>"));

        assertEquals("n7", packet.getNotificationId());
        assertEquals("cp", packet.getCpId());
        assertEquals("Sale", packet.getPromotionSubject());
        // Two levels of escaping are undone, one by the outer parse and one by the inner, leaving
        // the bold markup as plain text.
        assertEquals("<b>Half</b> off", packet.getPromotionBody());
        // A non-numeric groupId becomes the hash code of its text.
        assertEquals(Integer.valueOf("abc".hashCode()), packet.getGroupId());
        assertTrue(packet.getShowThumbs());
        // Delta 0 works because -2.25 is exact in binary floating point, so the parsed double must
        // match exactly.
        assertEquals(-2.25, packet.getLocationLong(), 0);
        assertEquals("http://shop.example/", packet.getUrl());
        assertEquals("notification", packet.getComponent());
        assertEquals("Open", packet.getLabel());
        assertEquals("com.shop.VIEW", packet.getAction());
        assertEquals("a;b", packet.getCategories());
        assertEquals("item/1", packet.getData());
    }

    @Test
    public void contentWithAnotherRootEndsTheParse() throws Exception {
        XmlPullParser parser = childOf("<notification xmlns=\"ralnevan:iq:notification\"><messageContent>"
                + "&lt;message&gt;&lt;cpId&gt;cp&lt;/cpId&gt;&lt;/message&gt;</messageContent></notification>");
        // Here the inner root is message, not messageXml. The parse runs on a daemon thread with a
        // ten-second limit, so a parse that never reaches its end fails the test instead of
        // hanging it. The daemon flag keeps a stuck thread from holding the JVM open.
        FutureTask<IQ> parse = new FutureTask<IQ>(() -> new NotificationIQProvider().parseIQ(parser));
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        // The cpId read before the other root's end tag is kept.
        assertEquals("cp", ((NotificationPacket) parse.get(10, TimeUnit.SECONDS)).getCpId());
    }

    @Test
    public void refusedRegistrationKeepsCodeAndTrimmedMessage() throws Exception {
        // The answer carries outcome text false, a numeric error code and a message padded with
        // spaces.
        RegistrationResult result = (RegistrationResult) new RegistrationIQProvider().parseIQ(childOf(
                "<registration xmlns=\"ralnevan:iq:registration\"><registrationSuccesful>false</registrationSuccesful>"
                        + "<errorCode>4001</errorCode><errorMessage> deviceId is missing </errorMessage></registration>"));
        assertFalse(result.isSuccessful());
        assertEquals(4001, result.getErrorCode());
        // The message comes back trimmed.
        assertEquals("deviceId is missing", result.getErrorMessage());

        // TRUE in capitals still counts as success, and a message of only spaces becomes null
        // rather than an empty string.
        result = (RegistrationResult) new RegistrationIQProvider().parseIQ(childOf(
                "<registration xmlns=\"ralnevan:iq:registration\"><registrationSuccesful>TRUE</registrationSuccesful>"
                        + "<errorMessage>  </errorMessage></registration>"));
        assertTrue(result.isSuccessful());
        assertNull(result.getErrorMessage());
    }

    @Test
    public void answersOfLocationUpdateAndStatistics() throws Exception {
        // The response element's text becomes the session id.
        LocationUpdatePacket location = (LocationUpdatePacket) new LocationUpdateIQProvider().parseIQ(childOf(
                "<locationupdate xmlns=\"ralnevan:iq:locationupdate\"><response>s-1</response></locationupdate>"));
        assertEquals("s-1", location.getSessionId());

        // The unknown child x is skipped, and the parser ends on the notificationstatistics end
        // tag, as the next assertion checks.
        XmlPullParser parser = childOf("<notificationstatistics xmlns=\"ralnevan:iq:notificationstatistics\"><x/></notificationstatistics>");
        assertTrue(new NotificationStatisticsIQProvider().parseIQ(parser) instanceof NotificationStatisticsPacket);
        assertEquals("notificationstatistics", parser.getName());
        // A self-closing element gives the provider a start tag with no content at all.
        parser = childOf("<devicestatistics xmlns=\"ralnevan:iq:devicestatistics\"/>");
        assertTrue(new DeviceStatisticsIQProvider().parseIQ(parser) instanceof DeviceStatisticsPacket);
    }

    @Test
    public void packetsWriteTheirOwnXml() {
        // The & in appProvId comes out as &amp;, and the four elements follow a fixed order.
        assertEquals("<registration xmlns=\"ralnevan:iq:registration\"><orgProvId>cp</orgProvId><appProvId>a&amp;b</appProvId>"
                + "<deviceId>dev</deviceId><forceRegistration>true</forceRegistration></registration>",
                new RegistrationResult("cp", "a&b", "dev", true).getChildElementXML());

        NotificationEntry entry = new NotificationEntry("n1", "cp");
        ActionRecord view = new ActionRecord();
        view.setName("view");
        view.setTimestamp(42);
        entry.addAction(view);
        entry.markViewed();
        // One entry with one action yields one notification element with escaped fields, viewed
        // true and the action's timestamp.
        assertEquals("<notificationstatistics xmlns=\"ralnevan:iq:notificationstatistics\"><notification><notificationId>n1</notificationId>"
                + "<cpId>cp</cpId><viewed>true</viewed><action><name>view</name><timestamp>42</timestamp></action></notification>"
                + "</notificationstatistics>", new NotificationStatisticsPacket(Collections.singletonList(entry)).getChildElementXML());

        // setInstalled takes a number here, which comes back as installed 7 in the XML.
        AppInfo app = new AppInfo();
        app.setPackageName("com.shop");
        app.setUsingRalnevanSdk(true);
        app.setInstalled(7);
        StatisticsPayload payload = new StatisticsPayload();
        payload.addApp(app);
        String xml = new DeviceStatisticsPacket(payload).getChildElementXML();
        // The device statistics payload is a whole XML document, declaration included, wrapped in
        // CDATA inside devicestatistics. Its app element holds packageName, isUsingRalnevanSDK and
        // installed, and has no uninstalled element for an app that was never removed.
        assertTrue(xml, xml.startsWith("<devicestatistics xmlns=\"ralnevan:iq:devicestatistics\"><![CDATA[<?xml"));
        assertTrue(xml, xml.contains("<statistics><app>") && xml.contains("<packageName>com.shop</packageName>")
                && xml.contains("<isUsingRalnevanSDK>true</isUsingRalnevanSDK>") && xml.contains("<installed>7</installed>")
                && !xml.contains("uninstalled"));
    }
}
