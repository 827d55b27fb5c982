/*
 * Builds a set-type api IQ in the workgroup namespace with function="join_queue", a websiteId and
 * agentAutoJoin always true. Its body matches JoinQueueIQ: an empty queue-notifications element,
 * then a jabber:x:data submit form with one field per JoinQueueField. The stanza id is a random
 * UUID without hyphens.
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

public class SetJoinQueue extends IQ {

    private String websiteId = "";
    private List<JoinQueueField> joinQueueFields = new ArrayList<>();


    public SetJoinQueue(Jid to, Jid from, String websiteId, List<JoinQueueField> joinQueueFields) {
        super("api", "http://jabber.org/protocol/workgroup");
        setStanzaId(UUID.randomUUID().toString().replaceAll("-",""));
        setType(Type.set);
        setTo(to);
        setFrom(from);
        this.websiteId = websiteId;
        // Keeps the caller's list itself, not a copy; it is read only at serialization, and a null
        // list fails there.
        this.joinQueueFields = joinQueueFields;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.attribute("function", "join_queue");
        buf.attribute("websiteId", websiteId);
        // Fixed to true here; unlike JoinQueueIQ, the caller cannot choose this value.
        buf.attribute("agentAutoJoin", true);
        // Closes the api opening tag before the children are written inside it.
        buf.rightAngleBracket();
        buf.element("queue-notifications", "");

        // Rebuilt on each serialization, so the form reflects the field list at send time.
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
                buf.attribute("xmlns", "jabber:x:data");
                buf.attribute("type", "submit");
                buf.append(">");
                // Fields keep list order; an empty list yields a form element with no fields
                // inside.
                Collection<Field> fields = new ArrayList<>();
                for (JoinQueueField joinQueueField : joinQueueFields) {
                    Field field = new Field(joinQueueField.getVar(), joinQueueField.getValue());
                    fields.add(field);
                }
                buf.append(fields);                           //field
                buf.closeElement("x");
                return buf;
            }
        };
        buf.append(x);
        return buf;
    }
}
