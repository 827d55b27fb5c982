/*
 * Dispatches stanzas by extension, checked in a fixed order so a stanza with several extensions is
 * handled only by the first match. A kickoff posts LogOutEvent. A delivery receipt stores the
 * matching local message with send status 4 and reports it through onMessageHaveRead. A revoke
 * deletes the local message and posts ReceiveRemoteChehuiEvent. A workgroup queue-status reports
 * position and time through onLineUp. onReceiptReceived only prints a line.
 */
package cn.valvavio.imsdk.im;

import cn.valvavio.apilibrary.base.LogOutEvent;
import cn.valvavio.imsdk.im.db.dao.MessageTableHelper;
import cn.valvavio.imsdk.im.db.sync.MessageTableDbHelper;
import cn.valvavio.imsdk.im.event.ReceiveRemoteChehuiEvent;
import cn.valvavio.imsdk.im.interfac.OnFgImListener;
import cn.valvavio.imsdk.im.message.LineUp;
import cn.valvavio.imsdk.im.message.MessageTable;

import com.blankj.utilcode.util.ThreadUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.Jid;

public class XmppReceiptListener implements ReceiptReceivedListener ,StanzaListener {
    private String TAG = XmppReceiptListener.class.getSimpleName();

    @Override
    public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
        System.out.println("XmppReceiptListener.onReceiptReceived");
    }

    @Override
    public void processStanza(Stanza packet) {
        System.out.println("XmppReceiptListener.processStanza");
        // Kickoff is checked first, so a stanza that carries it is treated only as a forced
        // logout.
        if (packet.hasExtension("kickoff", "https://www.valvavio.cn/xmpp-extends/kickoffuser")) {
            System.out.println("账号在其他地点登录，请重新登录");
            EventBus.getDefault().post(new LogOutEvent());
        }
        else if(packet.hasExtension("received","urn:xmpp:receipts")){
            DeliveryReceipt received = packet.getExtension("received","urn:xmpp:receipts");
            //查找本地消息
            MessageTable messageTable = MessageTableHelper.query_singId(received.getId());
            if (messageTable == null){
                return;
            }
            // The status is written and synced before listeners are notified, so they receive the
            // updated MessageTable.
            messageTable.setSendStatus(4);
            MessageTableDbHelper.getInstance().sync(messageTable);
            List<OnFgImListener> onFgImListeners = FGIM.getInstance().getOnFgImListeners();
            for (OnFgImListener onFgImListener : onFgImListeners) {
                ThreadUtils.runOnUiThread(()->{
                    onFgImListener.onMessageHaveRead(messageTable);
                });

            }
        } else if(packet.hasExtension("revoke","valvavio:revokemessage")){
            //撤回消息

            StandardExtensionElement revoke = packet.getExtension("revoke","valvavio:revokemessage");

            if (revoke == null) {return;}

            String id = revoke.getAttributeValue("id");
            // A revoke without an id attribute is dropped before anything is deleted.
            if (id == null) {return;}
            //删除本地消息
            MessageTableDbHelper.getInstance().deleteMessage(id);
            //通知ui
            EventBus.getDefault().post(new ReceiveRemoteChehuiEvent(id));
        }


        else if(packet.hasExtension("queue-status","http://jabber.org/protocol/workgroup")){
            //排队状态
            StandardExtensionElement position = packet.getExtension("queue-status", "http://jabber.org/protocol/workgroup");
            LineUp lineUp = null;
            if (position != null){
                 lineUp = new LineUp();
                // Position and time are parsed as integers. A missing child or non-numeric text
                // throws here, and no listener is notified.
                lineUp.setPosition(Integer.parseInt(position.getFirstElement("position").getText()));
                lineUp.setTime(Integer.parseInt(position.getFirstElement("time").getText()));
            }

            if (lineUp != null){
                // An effectively final copy is required by the lambda below.
                LineUp finalLineUp = lineUp;
                List<OnFgImListener> onFgImListeners = FGIM.getInstance().getOnFgImListeners();
                for (OnFgImListener fgImListener : onFgImListeners) {
                    ThreadUtils.runOnUiThread(()->{
                        fgImListener.onLineUp(finalLineUp);
                    });


                }
            }
        }

    }

    private static class SmackImplHolder {
        private static final XmppReceiptListener INSTANCE = new XmppReceiptListener();
    }

    public static final XmppReceiptListener getInstance() {
        return SmackImplHolder.INSTANCE;
    }
}
