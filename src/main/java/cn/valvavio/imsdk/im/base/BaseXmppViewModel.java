/*
 * View model that registers stanza listeners on the shared XMPP connection, each filtered by a
 * SessionsResultFilter built from an IQ. It records the listeners so onCleared can detach them
 * from the connection when the model is cleared.
 */
package cn.valvavio.imsdk.im.base;

import cn.valvavio.imsdk.im.FGIM;
import cn.valvavio.imsdk.im.SessionsResultFilter;
import cn.valvavio.imsdk.im.model.ImViewModel;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class BaseXmppViewModel extends ImViewModel {

    List<StanzaListener> stanzaList = new ArrayList<>();


    /**
     * Only registers the listener and never sends the IQ. The caller should send the IQ after this
     * call so a fast reply can't arrive before the listener exists.
     */
    public void sendStanze(IQ simpleIQ, StanzaListener stanzaListener) {
        XMPPTCPConnection mConnection = FGIM.getInstance().getXMPPTcpConnection();
        mConnection.addStanzaListener(stanzaListener, new SessionsResultFilter(simpleIQ,mConnection));
        stanzaList.add(stanzaListener);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // When disconnected, the listeners are not removed, and the list is kept as it is.
        if (FGIM.getInstance().isConnection()) {
            XMPPTCPConnection mConnection = FGIM.getInstance().getXMPPTcpConnection();
            for (StanzaListener stanzaListener : stanzaList) {
                mConnection.removeStanzaListener(stanzaListener);
            }
        }
    }
}
