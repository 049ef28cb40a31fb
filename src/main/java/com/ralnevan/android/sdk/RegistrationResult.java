/*
 * Serves both directions of the registration exchange. The four-argument constructor builds the
 * outgoing SET request, and getChildElementXML writes orgProvId, appProvId, deviceId and
 * forceRegistration for it. The no-argument constructor and the setters hold the outcome read back
 * from the server's answer.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user key registration IQ: sent with the cpId, user key and device id, and parsed back from
 * the server's answer with its outcome.
 */
class RegistrationResult extends IQ {

    /**
     * Request fields; only the four-argument constructor sets them.
     */
    private String orgProvId;
    private String appProvId;
    private String deviceId;
    private boolean forceRegistration;

    /**
     * Answer fields; they stay false, 0 and null until set, and getChildElementXML never writes
     * them.
     */
    private boolean successful;
    private int errorCode;
    private String errorMessage;

    public RegistrationResult() {
    }

    public RegistrationResult(String orgProvId, String appProvId, String deviceId, boolean forceRegistration) {
        this.orgProvId = orgProvId;
        this.appProvId = appProvId;
        this.deviceId = deviceId;
        this.forceRegistration = forceRegistration;
        setType(IQ.Type.SET);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<registration xmlns=\"ralnevan:iq:registration\">");
        appendElement(buf, "orgProvId", orgProvId);
        appendElement(buf, "appProvId", appProvId);
        appendElement(buf, "deviceId", deviceId);
        // forceRegistration is always written, as true or false, since a boolean is never null.
        appendElement(buf, "forceRegistration", Boolean.toString(forceRegistration));
        return buf.append("</registration>").toString();
    }

    private static void appendElement(StringBuilder buf, String name, String value) {
        // A null value drops the whole element rather than writing an empty one, and a value such
        // as a&b is escaped to a&amp;b.
        if (value != null) {
            buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value))
               .append("</").append(name).append('>');
        }
    }
}
