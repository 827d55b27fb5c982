/*
 * Handles presence stanzas that carry an x element in the valvavio:muc:user namespace and ignores
 * all others. An unavailable presence whose item JID is the connected user reports the room's bare
 * address to every OnFgImListener through onOutRomm, on the calling thread. Any other type with
 * role participant and anonymous false records the room as current in FGIM. It then fills a
 * RoomInfo with room, agent, topic and user, stores it in FGIM (and in UserCache if none is
 * cached), and posts onJoinRommSuccess on the UI thread.
 */
package cn.valvavio.imsdk.im;

import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.db.dao.MessageTableConverter;
import cn.valvavio.imsdk.im.interfac.OnFgImListener;
import cn.valvavio.imsdk.im.message.RoomInfo;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/*
处理带 valvavio:muc:user 扩展的 presence：离开房间与加入房间
 */
public class XMPPPresenceListener implements StanzaListener {
    private String TAG = XMPPPresenceListener.class.getSimpleName();
    @Override
    public void processStanza(Stanza packet) {
        if (packet == null) {return;}


        Presence presence = (Presence) packet;
        //presence类型，表是是在线，还是离线
        Presence.Type type = presence.getType();

        if (presence.hasExtension("x", "valvavio:muc:user")){
            if (Presence.Type.unavailable == type){
                //离开房间
                StandardExtensionElement x = presence.getExtension("x", "valvavio:muc:user");
                // If the extension has no item child, get(0) throws.
                StandardExtensionElement item = x.getElements("item").get(0);
                try {
                    String  jid = item.getAttributeValue("jid");
                    String connectionUser = MessageTableConverter.getConnectionUser();
                    // Compares the item's bare JID with the connected user case-insensitively. A
                    // leave by any other occupant returns without notifying.
                    if (connectionUser.equalsIgnoreCase(JidCreate.bareFrom(jid).asUnescapedString() )){
                        //离开的是当前连接用户

                    }else {
                        return;
                    }
                } catch (XmppStringprepException e) {
                    // A malformed item jid is rethrown unchecked, which aborts handling of this
                    // stanza.
                    throw new RuntimeException(e);
                }

                Jid jid = presence.getFrom();
                String room = jid.asBareJid().asUnescapedString();
                // 离开房间，回调接口；
                List<OnFgImListener> onFgImListeners = FGIM.getInstance().getOnFgImListeners();
                for (OnFgImListener onFgImListener : onFgImListeners) {
                    onFgImListener.onOutRomm(room);
                }

            }else {
                //加入房间
                StandardExtensionElement x = presence.getExtension("x", "valvavio:muc:user");
                StandardExtensionElement item = x.getElements("item").get(0);
                String role = item.getAttributeValue("role");
                String anonymous = item.getAttributeValue("anonymous");//是否使用了用户匿名机制
                // Only participant joins continue. Any other role, or a missing role attribute,
                // returns.
                if (!("participant".equalsIgnoreCase(role))){
                    return;
                }

                // Continues only when anonymous is exactly the lowercase string false. A missing
                // attribute or any other value returns.
                if ("false".equals(anonymous)){
                    //不是匿名的
                }else {
                    return;
                }

                RoomInfo roomInfo = FGIM.getInstance().getRoom();
                // The stored RoomInfo is reused so its other fields survive, and a new one is made
                // only when none exists.
                if (roomInfo == null){
                    roomInfo = new RoomInfo();
                }
                String roomId = null;
                try {
                    roomId = JidCreate.entityBareFrom(presence.getFrom()).asUnescapedString();
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                //设置当前的房间
                FGIM.getInstance().setCurrentRoomId(roomId);

                if (StringUtils.isTrimEmpty(roomId)){
                    return;
                }

                // An id equal to the stored room id, ignoring case, returns before any field is
                // changed or any listener is notified.
                if (roomId.equalsIgnoreCase(roomInfo.getRoomId())){
                    //如果是同一个房间，就不从新加入了。
                    return;
                }
                roomInfo.setRoomId(roomId);

                try {
                    // The agent is the bare JID from the item's jid attribute. On a parse failure,
                    // the exception is printed and the agent keeps its previous value.
                    roomInfo.setAgent(JidCreate.entityBareFrom(item.getAttributeValue("jid")).asUnescapedString() );
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                roomInfo.setTopic(FGIM.getInstance().getTopic());

                String connectionUser = MessageTableConverter.getConnectionUser();
                roomInfo.setImId(connectionUser);
                //房间信息保存到仓库
                FGIM.getInstance().setRoom(roomInfo);
                //房间信息保存到本地
                if ( UserCache.getRoom() == null){
                    UserCache.setRoom(roomInfo);
                }


                List<OnFgImListener> onFgImListeners = FGIM.getInstance().getOnFgImListeners();
                for (OnFgImListener onFgImListener : onFgImListeners) {
                    // roomInfo is reassigned above, so an effectively final copy is needed for the
                    // lambda.
                    RoomInfo finalRoomInfo = roomInfo;
                    ThreadUtils.runOnUiThread(()->{
                        onFgImListener.onJoinRommSuccess(finalRoomInfo);
                    });


                }
            }
        }


    }

    private static class SmackImplHolder {
        private static final XMPPPresenceListener INSTANCE = new XMPPPresenceListener();
    }

    public static final XMPPPresenceListener getInstance() {
        return SmackImplHolder.INSTANCE;
    }
}
