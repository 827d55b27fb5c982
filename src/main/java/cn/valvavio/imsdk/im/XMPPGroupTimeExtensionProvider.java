/*
 * Parses the time extension into an XMPPGroupTime by walking parser events from the current
 * position. Text content becomes the time value. The first end tag, or a start tag other than the
 * time element itself, ends parsing and returns the object.
 */
package cn.valvavio.imsdk.im;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class XMPPGroupTimeExtensionProvider extends ExtensionElementProvider<XMPPGroupTime> {
    private String TAG = XMPPGroupTimeExtensionProvider.class.getSimpleName();
    @Override
    public XMPPGroupTime parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
        System.out.println("XMPPGroupTimeExtensionProvider.parse");
        XMPPGroupTime xmppGroupTime = new XMPPGroupTime();
        // Loops until a return. Each pass inspects the current event and then advances with
        // parser.next().
        while (true){
            XmlPullParser.Event eventType = parser.getEventType();
            switch (eventType) {
                case START_ELEMENT:
                    if (XMPPGroupTime.ELEMENT.equals(parser.getName()) && XMPPGroupTime.NAMESPACE.equals(parser.getNamespace())) {//获取头
                    }else{
                        System.out.println("XMPPGroupTimeExtensionProvider.parse  end");

                        return xmppGroupTime;
                    }

                    break;
                // For <time>123</time>, the start tag is skipped, the text 123 is stored, and then
                // this end tag returns.
                case END_ELEMENT:
                    System.out.println("XMPPGroupTimeExtensionProvider.parse  end");
                    return xmppGroupTime;

                case TEXT_CHARACTERS:
                    String msg = parser.getText();
                    // Each text event overwrites the time, so if the text arrives in several
                    // chunks, the last chunk is what remains.
                    xmppGroupTime.setTime(msg);

                    break;
                default:
                    break;
            }
            parser.next();

        }
    }
}
