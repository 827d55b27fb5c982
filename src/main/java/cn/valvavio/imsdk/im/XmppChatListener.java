/*
 * Logs one-to-one chat traffic and accepts group invitations by joining the invited room. On an
 * invitation, it gets the MultiUserChat for the room and first registers an XMPPJoinSuccess
 * participant listener. It then joins with a nickname made from the invitation's to address. Join
 * failures are only logged.
 */
package cn.valvavio.imsdk.im;

import com.blankj.utilcode.util.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * 处理单聊消息与加群邀请的监听
 */
public class XmppChatListener implements IncomingChatMessageListener, OutgoingChatMessageListener, InvitationListener {
    private String TAG = XmppChatListener.class.getSimpleName();

    private static Map<Jid, MultiUserChat> mMucChatMap = new ConcurrentHashMap<>();
    private static Map<Jid, Message> mJoinSuccessMap = new ConcurrentHashMap<>();
    private boolean mAgent;
    private boolean mSelf;

    @Override
    public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
        // Only logs the current time in milliseconds, the message and its XML. Nothing is stored
        // or forwarded here.
        LogUtils.dTag(TAG, "收+time-" + (System.currentTimeMillis()) + "**" + message + "---" + message.toXML());

    }

    @Override
    public void newOutgoingMessage(EntityBareJid to, MessageBuilder messageBuilder, Chat chat) {
        // build() is called only to render the outgoing message as XML for the log.
        LogUtils.dTag(TAG, "发+newOutgoingMessage: " + messageBuilder.build().toXML());

    }


    /**
     * 收到的加群邀请
     * @param conn 链接
     * @param room 群
     * @param inviter 账号
     * @param message 消息
     */
    @Override
    public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason, String password, Message message, MUCUser.Invite invitation) {
        handleInviteRequest(conn,room,message);
    }

    private void handleInviteRequest(XMPPConnection conn,MultiUserChat room, Message message){
        Jid roomJid = room.getRoom();
        // Synchronizes on the Jid instance that room.getRoom() returned, so listener registration
        // and join run as one step for callers holding that same object.
        synchronized (roomJid){
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(roomJid.asEntityBareJidOrThrow());
            //监听加入房间后的 presence
            XMPPJoinSuccess xmppJoinSuccess = new XMPPJoinSuccess(conn, message, roomJid, muc);
            // Registered before join so the presence that confirms entry reaches the listener.
            // XMPPJoinSuccess removes itself after a qualifying room presence.
            muc.addParticipantListener(xmppJoinSuccess);

            //加入房间
            try {
                // The nickname is built from the full string of the to address. If that is not a
                // valid resourcepart, fromOrThrowUnchecked throws, and the catch below only logs
                // it.
                Resourcepart resourcepart = Resourcepart.fromOrThrowUnchecked(message.getTo());
                muc.join(resourcepart);
            } catch (Exception e) {
                LogUtils.iTag(TAG, "加入房间异常" + e.getMessage());
            }
        }
    }




    private static class SmackImplHolder {
        private static final XmppChatListener INSTANCE = new XmppChatListener();
    }

    public static final XmppChatListener getInstance() {
        return SmackImplHolder.INSTANCE;
    }


}
