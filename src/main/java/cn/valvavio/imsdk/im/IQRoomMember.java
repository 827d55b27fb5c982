package cn.valvavio.imsdk.im;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.jivesoftware.smack.packet.IQ;

/**
 * Stanza(IQ packet) used to get the room members
 */
public class IQRoomMember extends IQ {
    /**
     * The request is an empty query element in this namespace. The reply's items are read by
     * IQRoomMemberProvider.
     */
    public static final String NAMESPACE = "valvavio:function:get_room_member";
    public static final String ELEMENT = "query";
    public static final QName QNAME = new QName(NAMESPACE, ELEMENT);

    /**
     * Filled by the provider with one entry per item element, in document order.
     */
    public List<RoomMember> list = new ArrayList<>();

    protected IQRoomMember(
    ) {
        super(ELEMENT, NAMESPACE);
    }


    /**
     * Closes the start tag without adding children, so the query element is sent empty.
     */
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        return xml;
    }


    /**
     * A room member.
     *
     */
    public static class RoomMember {
        /**
         * Every field is null when the matching attribute or text is missing from the reply.
         */
        public String role;
        public String nickname;
        public String anonymous;
        public String jid;

        /**
         * Returns the role the user has in the room.
         *
         * @return the role of the roomMember in the room.
         */
        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        /**
         * Return the nickname of the roomMember in the room.
         *
         * @return the nickname of the roomMember in the room.
         */
        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        /**
         * Returns the anonymous attribute of the roomMember.
         *
         * @return the anonymous attribute value.
         */
        public String getAnonymous() {
            return anonymous;
        }

        public void setAnonymous(String anonymous) {
            this.anonymous = anonymous;
        }

        /**
         * Returns the jid of the roomMember in the room.
         *
         * @return the jid of the roomMember in the room.
         */
        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }
    }
}
