/*
 * This participant listener is attached by XmppChatListener before it joins a room it was invited
 * to. For a presence from that room, it reads the MUC user item and sets mSelf when a participant
 * with no affiliation is the connected user, or mAgent when it is someone else. It then
 * unregisters itself from the MultiUserChat, unless the item's role or affiliation returned early.
 */
package cn.valvavio.imsdk.im;

import android.text.TextUtils;

import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.Jid;

public class XMPPJoinSuccess implements PresenceListener {


    @Override
    public void processPresence(Presence presence) {
        receivePresence(presence);
    }

    private XMPPConnection conn;
    private Message message;
    private Jid roomJid;
    private MultiUserChat muc;
    private boolean mAgent;
    private boolean mSelf;

    public XMPPJoinSuccess(XMPPConnection conn, Message message, Jid roomJid, MultiUserChat muc) {
        this.conn = conn;
        this.message = message;
        this.roomJid = roomJid;
        this.muc = muc;
    }

    private void receivePresence(Presence presence) {
        // Substring match on the full from address, so occupant addresses like room@service/nick
        // pass. Presences from other rooms are ignored, and the listener stays registered.
        if (presence.getFrom().toString().contains(roomJid.toString())) {
            MUCUser x = presence.getExtension("x", "http://jabber.org/protocol/muc#user");
            if (x != null) {
                MUCItem item = x.getItem();
                if(item != null){
                    Jid groupchat_jid = item.getJid();
                    MUCAffiliation mucAffiliation = item.getAffiliation();
                    MUCRole mucRole = item.getRole();
                    // Any role other than participant, or any affiliation other than none, returns
                    // before the listener is removed, so it keeps waiting for a later presence.
                    if(mucRole != MUCRole.participant || mucAffiliation != MUCAffiliation.none ){
                        return;
                    }

                    // 成员
                    if (mucRole == MUCRole.participant && mucAffiliation == MUCAffiliation.none
                            && TextUtils.equals(groupchat_jid,conn.getUser())) {
                        // The item JID equals the connection's user JID, so this presence
                        // describes the local user's own occupancy.
                        mSelf = true;
                    }
                    // 成员
                    if (mucRole == MUCRole.participant && mucAffiliation == MUCAffiliation.none
                            && !TextUtils.equals(groupchat_jid,conn.getUser())) {
                        // Set when the participant is anyone other than the local user.
                        mAgent = true;
                    }

                }

            }
            // 只处理一次房间的 presence
            muc.removeParticipantListener(this);
        }


    }



}
