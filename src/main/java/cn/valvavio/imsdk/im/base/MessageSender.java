/*
 * Builds visitor chat messages, sends them over the shared XMPP connection and records them in the
 * local message table. A text send runs through gennerateMessageBody, handlerMessage, sendStanza,
 * MessageTableConverter and finally a database sync. Uploads are split into createUploadMessage,
 * which makes a row with status 3 before any send, and sendUploadSuccessMessage, which sends the
 * message and saves the outcome. Each outgoing message is a groupchat stanza with a MessageBean
 * JSON body, a dash-free UUID stanza id and a delivery-receipt request. Send status is 1 for sent
 * and 2 for failed.
 */
package cn.valvavio.imsdk.im.base;

import androidx.annotation.NonNull;

import cn.valvavio.apilibrary.base.exception.RxException;
import cn.valvavio.imsdk.R;
import cn.valvavio.imsdk.im.FGIM;
import cn.valvavio.imsdk.im.db.dao.MessageTableConverter;
import cn.valvavio.imsdk.im.db.sync.MessageTableDbHelper;
import cn.valvavio.imsdk.im.message.MessageBean;
import cn.valvavio.imsdk.im.message.MessageFlieBean;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.MsgType;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;

import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MessageSender {

    /**
     * 客服 群聊/单聊记录
     */
    public static final int CHAT_TYPE_GROUP_CHAT = 0;


    /**
     * Uses the message text as its own notice.
     */
    public static MessageTable sendTextMessage(String mJId, String msg, int chatType, Integer websiteId) {
        return sendTextMessage(mJId, msg, msg, chatType, websiteId);
    }

    /**
     * Returns null and neither sends nor stores anything when disconnected. Otherwise the row is
     * saved whether or not the send succeeded, and a failed send is recorded with status 2.
     */
    public static MessageTable sendTextMessage(String mJId, String msg, String notice, int chatType, Integer websiteId) {
        MessageTable messageTable = null;
        if (FGIM.getInstance().isConnection()) {
            MessageBean messageBean = gennerateMessageBody(msg, notice);
            Message message = handlerMessage(mJId, messageBean, chatType, websiteId);
            int sendStatus = sendStanza(message);
            messageTable = MessageTableConverter.getSendMessage(message, messageBean, mJId, sendStatus);
            if (messageTable != null) {
                MessageTableDbHelper.getInstance().sync(messageTable);
            }
        }
        return messageTable;
    }

    /**
     * 发送消息，返回发送状态：1 成功，2 失败
     */
    private static int sendStanza(Message message) {
        int sendStatus = 3;
        try {
            FGIM.getInstance().getXMPPTcpConnection().sendStanza(message);
            // Any exception from the send, such as a dropped connection or an interrupt, is caught
            // and reported as status 2 rather than thrown.
            sendStatus = 1;

        } catch (Exception e) {
            e.printStackTrace();
            sendStatus = 2;
        }
        return sendStatus;
    }

    @NonNull
    private static MessageBean gennerateMessageBody(String msg, String notice) {
        MessageBean messageBean = new MessageBean();
        messageBean.setMsgType(String.valueOf(MsgType.text.getValue()));
        //消息内容，输入框的内容
        messageBean.setContent(msg);
        messageBean.setNotice(notice);
        // Epoch milliseconds as a string, which is the format handleReplyTime later reads back
        // with Long.parseLong.
        messageBean.setTime(String.valueOf(System.currentTimeMillis()));
        // The sender marker that handleReplyTime compares against the previous row's status.
        messageBean.setStatus("visitor");
        return messageBean;
    }

    private static Message handlerMessage(String mJId, MessageBean messageBean, int chatType, Integer websiteId) {
        XMPPTCPConnection xmpptcpConnection = FGIM.getInstance().getXMPPTcpConnection();

        Message message = new Message();
        // Every message built here is sent as groupchat.
        message.setType(Message.Type.groupchat);

        //公司id
        messageBean.setCompanyId(FGIM.getInstance().getCompanyId());

        if (websiteId != null) {
            messageBean.setWebsiteId(websiteId);
        }

        // Must run before the body is serialized, otherwise replyTime would be missing from the
        // JSON.
        handleReplyTime(mJId, messageBean);
        message.setBody(GsonUtils.toJson(messageBean));

        // A 32-character hex id; sendUploadSuccessMessage replaces it and sendResendMessage copies
        // it into the row.
        String uuid = gennerateUUid();

        message.setStanzaId(uuid);
        //添加回执
        DeliveryReceiptRequest.addTo(message);

        // An invalid mJId throws, so no message goes out without a recipient.
        EntityBareJid jid = null;
        try {
            //客服网站标识
            jid = JidCreate.entityBareFrom(mJId);
        } catch (XmppStringprepException e) {
            // Rethrown as an unchecked exception. sendTextMessage lets it reach its caller,
            // createUploadMessage swallows it and returns null, and both send methods mark the row
            // failed and rethrow.
            throw new IllegalArgumentException(e);
        }
        message.setTo(jid);
        // The sender is the full JID the connection is logged in as.
        message.setFrom(xmpptcpConnection.getUser());
        return message;
    }

    /**
     * 处理访客回复时间 如果上一条信息是客户 那么 设置回复时间
     *
     * @param mJId
     * @param messageBean
     */
    private static void handleReplyTime(String mJId, MessageBean messageBean) {
        // The whole lookup sits in a try, so a database or parse failure only leaves replyTime
        // unset and never stops the send.
        try {
            List<MessageTable> latestMsgList = null;
            // A blank JID skips the query, and no reply time is set.
            if (!StringUtils.isTrimEmpty(mJId)) {
                latestMsgList = MessageTableDbHelper.getInstance().getLatestMsgList(mJId);
            }
            MessageTable latestMessage = null;
            if (latestMsgList != null && latestMsgList.size() > 0) {
                latestMessage = latestMsgList.get(0);
            }
            //如果上一条信息是客户 那么 设置回复时间
            if (latestMessage != null && "visitor".equals(latestMessage.getStatus())) {
                long time = 0;
                try {
                    // Example: the previous visitor row has time 1000000 and now is 1060000, so
                    // replyTime is 60000 ms. A time that is not numeric leaves replyTime unset.
                    time = Long.parseLong(latestMessage.getTime());
                    messageBean.setReplyTime(System.currentTimeMillis() - time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when disconnected. Smack's receiptMessageFor builds a receipt for the incoming
     * message's id addressed back to its sender, and it is sent as a chat message. The send status
     * is discarded.
     */
    public static void sendReadMessage(Message message) {
        if (FGIM.getInstance().isConnection()) {
            XMPPTCPConnection xmpptcpConnection = FGIM.getInstance().getXMPPTcpConnection();
            Message stanza = DeliveryReceiptManager.receiptMessageFor(message);
            String uuid = gennerateUUid();
            stanza.setStanzaId(uuid);
            stanza.setFrom(xmpptcpConnection.getUser());
            stanza.setType(Message.Type.chat);
            sendStanza(stanza);

        }
    }

    private static String gennerateUUid() {
        String uuid = UUID.randomUUID().toString();
        return uuid.replaceAll("-", "");
    }

    /**
     * Builds the stanza but never sends it, and returns a row with send status 3 that is not
     * synced here. Any exception, including an invalid JID, yields null.
     */
    public static MessageTable createUploadMessage(String mJId, String url, String msgType, int chatType, Integer websiteId) {
        MessageTable messageTable = null;
        try {
            MessageBean messageBean = new MessageBean();
            messageBean.setMsgType(msgType);
            messageBean.setContent(url);
            messageBean.setTime(String.valueOf(System.currentTimeMillis()));
            messageBean.setStatus("visitor");
            Message message = handlerMessage(mJId, messageBean, chatType, websiteId);
            messageTable = MessageTableConverter.getSendMessage(message, messageBean, mJId, chatType, 3);
        } catch (Exception e) {
        }
        return messageTable;
    }

    /**
     * Sends the message for an uploaded file row. The finally block saves the row on every path,
     * so its status is stored whether the send succeeds, fails or is refused while offline.
     * Exceptions are rethrown to the caller.
     */
    public static void sendUploadSuccessMessage(MessageTable msg, Integer websiteId) {
        try {
            if (FGIM.getInstance().isConnection()) {
                int chatType = msg.getChatType();
                Message message;
                // Image rows send a plain MessageBean, and every other type is sent as a file with
                // its name, size and type.
                if (msg.getMsgType() == MsgType.image.getValue()) {
                    MessageBean messageBean = new MessageBean();
                    messageBean.setContent(msg.getContent());
                    messageBean.setHeadImg(msg.getHeadImg());
                    messageBean.setNickname(msg.getNickname());
                    messageBean.setNotice("[图片]");
                    messageBean.setTime(msg.getTime());
                    messageBean.setStatus("visitor");
                    messageBean.setMsgType(String.valueOf(MsgType.image.getValue()));
                    message = handlerMessage(msg.getRoomId(), messageBean, chatType, websiteId);
                } else {
                    MessageFlieBean messageFlieBean = new MessageFlieBean();
                    messageFlieBean.setContent(msg.getContent());
                    messageFlieBean.setHeadImg(msg.getHeadImg());
                    messageFlieBean.setNickname(msg.getNickname());
                    messageFlieBean.setTime(msg.getTime());
                    messageFlieBean.setNotice("[文件]");
                    messageFlieBean.setStatus("visitor");
                    messageFlieBean.setMsgType(String.valueOf(MsgType.file.getValue()));
                    messageFlieBean.setFileName(msg.getFileName());
                    messageFlieBean.setFileSize(msg.getFileSize());
                    messageFlieBean.setFileType(msg.getFileType());
                    message = handlerMessage(msg.getRoomId(), messageFlieBean, chatType, websiteId);
                }
                // Reuses the stored row's id as the stanza id, so the sent stanza and the row stay
                // keyed by the same id.
                message.setStanzaId(msg.getId());
                int sendStatus = sendStanza(message);
                msg.setSendStatus(sendStatus);
            } else {
                // Marked failed before throwing. The catch below sets 2 again, rethrows, and the
                // finally block saves the row.
                msg.setSendStatus(2);
                throw new RxException(StringUtils.getString(R.string.customer_service_is_currently_offline));
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg.setSendStatus(2);
            throw e;
        } finally {
            MessageTableDbHelper.getInstance().sync(msg);
        }
    }

    /**
     * Resends any row type as a MessageFlieBean. A failure or offline state sets status 2 and
     * rethrows, and the finally block always saves the row.
     */
    public static void sendResendMessage(MessageTable msg) {
        try {
            if (FGIM.getInstance().isConnection()) {
                MessageFlieBean messageFlieBean = new MessageFlieBean();
                messageFlieBean.setContent(msg.getContent());
                messageFlieBean.setHeadImg(msg.getHeadImg());
                messageFlieBean.setNickname(msg.getNickname());
                messageFlieBean.setTime(msg.getTime());
                messageFlieBean.setStatus("visitor");
                messageFlieBean.setMsgType(String.valueOf(msg.getMsgType()));
                Message message = handlerMessage(msg.getRoomId(), messageFlieBean, msg.getChatType(), msg.getWebsiteId());

                if (message != null) {
                    // The row takes the new stanza id and loses its previous one, so later lookups
                    // must use the new id.
                    msg.setId(message.getStanzaId());
                }
                int sendStatus = sendStanza(message);
                msg.setSendStatus(sendStatus);
                MessageTableDbHelper.getInstance().sync(msg);
            } else {
                throw new RxException(StringUtils.getString(R.string.customer_service_is_currently_offline));
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg.setSendStatus(2);
            throw e;
        } finally {
            MessageTableDbHelper.getInstance().sync(msg);
        }
    }

    /**
     * Builds a local hint row that is neither sent nor stored here. It persists only if the caller
     * syncs it.
     */
    public static MessageTable createHintMessage(String mJId, String msg) {
        MessageTable messageTable;
        messageTable = new MessageTable();
        messageTable.setMsgType(MsgType.hint.getValue());
        messageTable.setTime(String.valueOf(System.currentTimeMillis()));
        messageTable.setId(gennerateUUid());
        messageTable.setContent(msg);
        return messageTable;
    }
}
