/*
 * IQ subclass that carries the RoomThemeBean filled in by IQRoomThemeProvider. It uses the message
 * element name and the jabber:client namespace, and serializes with an empty child body.
 */
package cn.valvavio.imsdk.im.base;

import cn.valvavio.imsdk.im.message.RoomThemeBean;

import org.jivesoftware.smack.packet.IQ;

public class IQRoomThemeReceive extends IQ {

    private RoomThemeBean roomThemeBean;

    /**
     * Protected, so only code in this package, such as the provider, creates instances.
     */
    protected IQRoomThemeReceive() {
        super("message", "jabber:client");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }

    public RoomThemeBean getRoomThemeBean() {
        return roomThemeBean;
    }

    public void setRoomThemeBean(RoomThemeBean roomThemeBean) {
        this.roomThemeBean = roomThemeBean;
    }
}
