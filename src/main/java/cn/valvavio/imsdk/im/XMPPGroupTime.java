/*
 * Holds the text of a time element in the valvavio:message:time namespace.
 * XMPPGroupTimeExtensionProvider fills it, and XMPPGroupListener reads it from group messages by
 * QNAME.
 */
package cn.valvavio.imsdk.im;

import javax.xml.namespace.QName;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;

public class XMPPGroupTime implements ExtensionElement {
    private String TAG = XMPPGroupTime.class.getSimpleName();
    public static final String NAMESPACE = "valvavio:message:time";
    public static final String ELEMENT = "time";
    /**
     * This is the key that message.getExtension uses to find this element on a stanza.
     */
    public static final QName QNAME = new QName(NAMESPACE, ELEMENT);

    private String time;

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        return null;
    }

    public String getTime() {
        // Returns an empty string rather than null when no text was parsed.
        return time == null ? "" : time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
