/*
 * Smack IQ provider that builds an IQRoomThemeReceive from an incoming stanza. It walks the pull
 * parser one event at a time and takes the first text node it reaches as RoomThemeBean JSON. It
 * advances past start elements and other events, and it stops either at that text or at a closing
 * message element. A new IQRoomThemeReceive is returned every time, and the bean is attached only
 * when text was parsed.
 */
package cn.valvavio.imsdk.im.base;

import android.text.TextUtils;
import android.util.Log;

import cn.valvavio.imsdk.im.message.RoomThemeBean;

import com.blankj.utilcode.util.GsonUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class IQRoomThemeProvider extends IQProvider<IQRoomThemeReceive> {
    @Override
    public IQRoomThemeReceive parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws XmlPullParserException, IOException, SmackParsingException {
        System.out.println("IQRoomThemeProvider.parse");

        RoomThemeBean roomThemeBean = null;
        IQRoomThemeReceive msg = new IQRoomThemeReceive();

        // The labelled loop lets switch cases leave it directly. Every continue path calls
        // parser.next() first, so the loop always moves forward.
        label:
        while (true) {
            XmlPullParser.Event eventType = parser.getEventType();
            Log.d("IQRoomThemeListener","房间主题接收IQ包消息"+eventType);
            switch (eventType) {
                case START_ELEMENT:
                    if ("message".equals(parser.getName()) && "jabber:client".equals(parser.getNamespace())) {
                        parser.next();
                    }else {
                        parser.next();
                    }
                    continue;
                // The first text node ends parsing even if it is blank, in which case no bean is
                // set. Malformed JSON makes GsonUtils throw out of parse.
                case TEXT_CHARACTERS:
                    String content = parser.getText();
                    if (!TextUtils.isEmpty(content)) {
                        roomThemeBean = GsonUtils.fromJson(content, RoomThemeBean.class);
                    }
                    break label;
                case END_ELEMENT:
                    // Reaching the closing message tag before any text means there is no payload.
                    // The parser is left positioned on that end tag.
                    if ("message".equals(parser.getName())) {
                        break label;
                    }
                    parser.next();
                    continue;
                default:
                    parser.next();
                    continue;
            }
        }
        if (roomThemeBean != null) {
            msg.setRoomThemeBean(roomThemeBean);
        }
        return msg;
    }
}
