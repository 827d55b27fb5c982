/*
 * Turns a room-member query reply into an IQRoomMember. Smack calls parse with the parser on the
 * reply's child element, and the loop then moves forward one event at a time. Each start tag named
 * item adds a member taken from its attributes and text. The loop returns only when it reaches the
 * end tag named query, so the reply must close that element.
 */
package cn.valvavio.imsdk.im;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Parses room member query responses, reading each item's role, nickname,
 * anonymous attribute and jid text until the closing query element.
 */
public class IQRoomMemberProvider extends IQProvider<IQRoomMember> {
    @Override
    public IQRoomMember parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
        System.out.println("IQRoomMemberProvider.parse");
        IQRoomMember iqRoomMember = new IQRoomMember();
        // There is no other exit: events other than start and end tags are passed over by the
        // parser.next() at the bottom of the loop.
        for(;;) {
            XmlPullParser.Event eventType = parser.getEventType();
            String name = parser.getName();
            switch (eventType) {
                case START_ELEMENT:
                    // A RoomMember is made for every start tag but is kept only for item tags, so
                    // other elements add nothing.
                    IQRoomMember.RoomMember roomMember = new IQRoomMember.RoomMember();
                    if("item".equals(name)) {
                        String role = parser.getAttributeValue("role");
                        roomMember.setRole(role);
                        String nick = parser.getAttributeValue("nickname");
                        roomMember.setNickname(nick);
                        String anonymous = parser.getAttributeValue("anonymous");
                        roomMember.setAnonymous(anonymous);
                        // nextText leaves the parser on the item's end tag, and the parser.next()
                        // below moves past it. A missing attribute is stored as null.
                        String text = parser.nextText();
                        roomMember.setJid(text);
                        iqRoomMember.list.add(roomMember);
                    }
                    break;
                case END_ELEMENT:
                    // Matched by local name only, so the first end tag named query found ends
                    // parsing.
                    if (IQRoomMember.ELEMENT.equals(name)) {
                        return iqRoomMember;
                    }
                    break;
                default:

            }
            parser.next();
        }
    }
}
