/*
 * Builds a set-type join-queue IQ in the workgroup namespace. It carries websiteId and
 * agentAutoJoin attributes, an empty queue-notifications element and a jabber:x:data submit form.
 * The form holds one field per JoinQueueField. The list constructor takes the caller's fields; the
 * other builds a single field named "template". The stanza id is a random UUID with its hyphens
 * removed, giving 32 hex characters. The fields are read only when the IQ is serialized.
 */
package cn.valvavio.imsdk.im.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.Jid;

public class JoinQueueIQ extends IQ {

    private String websiteId = "";
    private boolean agentAutoJoin = false;
    private List<JoinQueueField> joinQueueFields = new ArrayList<>();


    public JoinQueueIQ(Jid to, Jid from, String websiteId, boolean agentAutoJoin, List<JoinQueueField> joinQueueFields) {
        super("join-queue", "http://jabber.org/protocol/workgroup");
        setStanzaId(UUID.randomUUID().toString().replaceAll("-",""));
        setType(Type.set);
        setTo(to);
        setFrom(from);
        this.agentAutoJoin = agentAutoJoin;
        this.websiteId = websiteId;
        // Keeps the caller's list itself rather than a copy, so later changes by the caller show
        // up in the sent XML; a null list fails in the loop at serialization.
        this.joinQueueFields = joinQueueFields;
    }

    public JoinQueueIQ(Jid to, Jid from, String websiteId, boolean agentAutoJoin, String template) {
        super("join-queue", "http://jabber.org/protocol/workgroup");
        setStanzaId(UUID.randomUUID().toString().replaceAll("-",""));
        setType(Type.set);
        setTo(to);
        setFrom(from);
        this.agentAutoJoin = agentAutoJoin;
        this.websiteId = websiteId;
        JoinQueueField joinQueueField = new JoinQueueField("template", template);
        // Adds to the default empty list, so this constructor always sends exactly one field. For
        // template "abc", the form holds one field with var="template" and value abc.
        joinQueueFields.add(joinQueueField);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.attribute("websiteId", websiteId);
        // The boolean is written as the text "true" or "false".
        buf.attribute("agentAutoJoin", agentAutoJoin);
        // Closes the join-queue opening tag so the child elements that follow sit inside it.
        buf.rightAngleBracket();
        buf.element("queue-notifications", "");

        // A new anonymous form element is built on every serialization, so it reflects the field
        // list as it stands at send time.
        ExtensionElement x = new ExtensionElement() {
            @Override
            public String getNamespace() {
                return null;
            }

            @Override
            public String getElementName() {
                return "x";
            }

            @Override
            public CharSequence toXML(XmlEnvironment xmlEnvironment) {
                XmlStringBuilder buf = new XmlStringBuilder(this, xmlEnvironment);
                // getNamespace returns null, so the data-form namespace is written as a plain
                // xmlns attribute.
                buf.attribute("xmlns", "jabber:x:data");
                buf.attribute("type", "submit");
                buf.append(">");
                // Each JoinQueueField is turned into a Field in list order; an empty list gives a
                // form with no fields.
                Collection<Field> fields = new ArrayList<>();
                for (JoinQueueField joinQueueField : joinQueueFields) {
                    Field field = new Field(joinQueueField.getVar(), joinQueueField.getValue());
                    fields.add(field);
                }
                // Appends each Field's XML in turn, in the order collected.
                buf.append(fields);                           //field
                buf.closeElement("x");
                return buf;
            }
        };
        buf.append(x);
        return buf;
    }
}
