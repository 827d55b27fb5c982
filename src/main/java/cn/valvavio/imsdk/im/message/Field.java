/*
 * An extension element written as a data-form field. It puts the name in a var attribute and the
 * XML-escaped value in a value child. For example, Field("template", "a&b") gives a field with
 * var="template" holding a value of a&amp;b.
 */
package cn.valvavio.imsdk.im.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class Field implements ExtensionElement {

    private String varName = "";
    private String value = "";

    public Field(String varName, String value) {
        this.varName = varName;
        this.value = value;
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getElementName() {
        return "field";
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        XmlStringBuilder buf = new XmlStringBuilder(this, xmlEnvironment);
        buf.attribute("var", varName);
        // append writes raw text, so the opening tag is closed by hand here.
        buf.append(">");
        // The value is escaped explicitly because the text is appended as-is rather than through
        // an element helper.
        buf.append("<value>" + StringUtils.escapeForXml(value) + "</value>");
        buf.closeElement("field");
        return buf;
    }
}
