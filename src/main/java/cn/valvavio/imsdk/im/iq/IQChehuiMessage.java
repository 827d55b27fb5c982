/*
 * A set-type IQ asking for revoke_message in the workgroup namespace, carrying the room and the
 * message id as attributes, under a random stanza id from ToolUtils.getUUID.
 */
package cn.valvavio.imsdk.im.iq;

import cn.valvavio.imsdk.im.utils.ToolUtils;

import org.jivesoftware.smack.packet.IQ;

public class IQChehuiMessage extends IQ {
    private final String mJd;
    private final String id;

    public IQChehuiMessage(String roomJid, String id) {
        super("api", "http://jabber.org/protocol/workgroup");
        this.mJd = roomJid;
        this.id = id;
        setType(Type.set);
        //随机生成Id
        setStanzaId(ToolUtils.getUUID());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("function", "revoke_message");
        xml.attribute("room", mJd);
        xml.attribute("id", id);
        // Ends the opening tag with no child elements; only the attributes carry data.
        xml.rightAngleBracket();
        return xml;
    }

}
