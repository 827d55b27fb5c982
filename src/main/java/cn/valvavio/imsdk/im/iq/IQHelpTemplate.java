/*
 * A set-type IQ calling send_system_message in the workgroup namespace for the room in mJd, with
 * the given text as a body child element and a random stanza id.
 */
package cn.valvavio.imsdk.im.iq;

import cn.valvavio.imsdk.im.utils.ToolUtils;

import org.jivesoftware.smack.packet.IQ;

public class IQHelpTemplate extends IQ {

    public String mJd;
    private final String body;

    public IQHelpTemplate(String roomJid, String body) {
        super("api", "http://jabber.org/protocol/workgroup");
        this.mJd = roomJid;
        this.body = body;
        setType(Type.set);
        //随机生成Id
        setStanzaId(ToolUtils.getUUID());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("function", "send_system_message");
        xml.attribute("room", mJd);
        // The opening tag must be closed here before the body child is written inside it.
        xml.rightAngleBracket();
        xml.element("body",body);
        return xml;
    }

}
