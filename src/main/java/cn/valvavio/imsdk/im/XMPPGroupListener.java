/*
 * Handles incoming message stanzas away from the calling thread by wrapping each one in a one-item
 * Flowable that switches to the io scheduler. Error-type messages become a SendErrorEvent on the
 * EventBus. Groupchat messages whose multiple-addresses extension names an original sender are
 * converted to a MessageTable, stored through MessageTableDbHelper, and handed to every registered
 * OnFgImListener on the UI thread. Messages whose original sender's bare JID matches the connected
 * user are dropped before storage.
 */
package cn.valvavio.imsdk.im;

import cn.valvavio.apilibrary.base.MyResourceSubscriber;
import cn.valvavio.imsdk.im.db.dao.MessageTableConverter;
import cn.valvavio.imsdk.im.db.sync.MessageTableDbHelper;
import cn.valvavio.imsdk.im.event.SendErrorEvent;
import cn.valvavio.imsdk.im.interfac.OnFgImListener;
import cn.valvavio.imsdk.im.message.MessageTable;

import com.blankj.utilcode.util.ThreadUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class XMPPGroupListener implements StanzaListener {
    private String TAG = XMPPGroupListener.class.getSimpleName();

    @Override
    public void processStanza(Stanza packet) {
        // The dummy item only moves the work onto Schedulers.io(). The listener callbacks below
        // post to the UI thread themselves through ThreadUtils.
        Flowable.just(new Object()).observeOn(Schedulers.io()).doOnNext(o -> {
            Message message = (Message) packet;
            if (message != null && message.getType() == Message.Type.error) {
                StanzaError error = message.getError();
                if (error != null) {
                    // The event is keyed by stanza id and sender, and carries the error's
                    // descriptive text.
                    EventBus.getDefault().post(new SendErrorEvent(message.getStanzaId(), message.getFrom().toString(), error.getDescriptiveText()));
                }
            } else if(message != null && Message.Type.groupchat == message.getType() ){
                String body = message.getBody();
                MultipleAddresses multipleAddresses = (MultipleAddresses)message.getExtension(MultipleAddresses.QNAME);
                XMPPGroupTime xmppGroupTime = (XMPPGroupTime)message.getExtension(XMPPGroupTime.QNAME);

                if(multipleAddresses != null){
                    // Only the first ofrom (original sender) address is used. When the extension,
                    // the list, the address or its JID is missing, the message is ignored without
                    // storage or notification.
                    List<MultipleAddresses.Address> addresses = multipleAddresses.getAddressesOfType(MultipleAddresses.Type.ofrom);
                    if(addresses != null && addresses.size() > 0){
                        MultipleAddresses.Address address = addresses.get(0);
                        if(address != null){
                            Jid jid = address.getJid();
                            if(jid != null){
                                String to = jid.toString();
                                // The JID is reduced to its bare form so a resource suffix, e.g.
                                // user@host/phone becoming user@host, does not defeat the
                                // case-insensitive comparison with the connected user.
                                to = JidCreate.bareFrom(to).toString();
                                //收到自己发送的消息不进行本地持久化
                                String connectionUser = MessageTableConverter.getConnectionUser();
                                if (connectionUser.equalsIgnoreCase(to)){
                                    return;
                                }


                                // xmppGroupTime is null when the stanza carries no time extension,
                                // and it is passed through as is.
                                MessageTable messageTable = MessageTableConverter.getGroupChatReceiveMessage(message, body, to,xmppGroupTime);
                                //持久化收到的消息
                                MessageTableDbHelper.getInstance().sync(messageTable);
                                //通知ui

                                List<OnFgImListener> onFgImListeners = FGIM.getInstance().getOnFgImListeners();
                                // Each listener gets its own UI-thread post, and all of them share
                                // the same stored MessageTable instance.
                                for (OnFgImListener fgImListener : onFgImListeners) {
                                    ThreadUtils.runOnUiThread(() -> {
                                        fgImListener.onReceiveMessage(messageTable);
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new MyResourceSubscriber());
    }


    private static class SmackImplHolder {
        private static final XMPPGroupListener INSTANCE = new XMPPGroupListener();
    }

    /**
     * Holder-class idiom: the instance is created on first call, and class initialization makes
     * that creation thread-safe.
     */
    public static final XMPPGroupListener getInstance() {
        return SmackImplHolder.INSTANCE;
    }
}
