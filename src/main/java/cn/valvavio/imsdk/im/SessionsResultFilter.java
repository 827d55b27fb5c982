/*
 * Extends Smack's IQ reply filter so that an error IQ carrying the sent request's stanza id is
 * accepted even when the parent's checks would reject it. Every other stanza is judged only by the
 * parent's reply matching.
 */
package cn.valvavio.imsdk.im;

import android.text.TextUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.IQResultReplyFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Result filter that also accepts error replies carrying the sent IQ's stanza id.
 */
public class SessionsResultFilter extends IQResultReplyFilter {
    IQ iqSend;
    public SessionsResultFilter(IQ iqPacket, XMPPConnection connection) {
        super(iqPacket, connection);
        iqSend = iqPacket;
    }

    @Override
    public boolean accept(Stanza packet) {

        // TextUtils.equals treats two null ids as equal. The sender's address is not checked on
        // this path.
        if(TextUtils.equals(iqSend.getStanzaId(), packet.getStanzaId())){
            if(IQTypeFilter.ERROR.accept(packet)) {
                return true;
            }
        }

        return super.accept(packet);
    }
}
