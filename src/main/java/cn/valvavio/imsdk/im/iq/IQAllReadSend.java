/*
 * A set-type IQ whose child is an api element in the workgroup namespace with
 * function="deliver_message" and the room taken from mJd, under a random stanza id.
 */
package cn.valvavio.imsdk.im.iq;

import cn.valvavio.imsdk.im.utils.ToolUtils;

import org.jivesoftware.smack.packet.IQ;

public class IQAllReadSend extends IQ {

    public String mJd;

    public IQAllReadSend(String roomJid) {
        super("api", "http://jabber.org/protocol/workgroup");
        this.mJd = roomJid;
        setType(Type.set);
        //随机生成Id
        setStanzaId(ToolUtils.getUUID());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("function", "deliver_message");
        xml.attribute("room", mJd);
        // Ends the opening tag with no children; the IQ base class then writes the closing api
        // tag.
        xml.rightAngleBracket();
        return xml;
    }

}
