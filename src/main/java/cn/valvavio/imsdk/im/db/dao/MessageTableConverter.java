/*
 * Builds MessageTable rows for the local database. Outgoing rows come from a Smack Message plus a
 * MessageBean. Incoming rows come from a Smack Message, a fastjson object or a raw XML stanza, and
 * each carries a JSON body string. Both getReceiveMessage overloads read msgType, content, headImg
 * and status from that body, then add file fields or template fields depending on msgType.
 * parseGroupChatMessageTable turns XML into JSON and passes it through getChatReceiveMessage into
 * the JSONObject overload of getReceiveMessage. The time comes from the caller's tag when one is
 * given, otherwise from the current clock.
 */
package cn.valvavio.imsdk.im.db.dao;

import androidx.annotation.NonNull;

import cn.valvavio.imsdk.im.FGIM;
import cn.valvavio.imsdk.im.XMPPGroupTime;
import cn.valvavio.imsdk.im.base.MessageSender;
import cn.valvavio.imsdk.im.message.MessageBean;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.MessageTemplateBean;
import cn.valvavio.imsdk.im.message.MsgType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MessageTableConverter {
    /**
     * 初始化要保存的消息对象，发起人可以修改姓名头像昵称
     *
     * @param message
     * @param messageBean
     * @param roomId      房间号，回复方jid
     * @return
     */
    @NonNull
    public static MessageTable getSendMessage(Message message, MessageBean messageBean, String roomId, int sendStatus) {
        // Chat type defaults to CHAT_TYPE_GROUP_CHAT.
        return getSendMessage(message, messageBean, roomId, MessageSender.CHAT_TYPE_GROUP_CHAT, sendStatus);
    }

    /**
     * 初始化要保存的消息对象，发起人可以修改姓名头像昵称
     *
     * @param message
     * @param messageBean
     * @param roomId      房间号，回复方jid
     * @return
     */
    @NonNull
    public static MessageTable getSendMessage(Message message, MessageBean messageBean, String roomId, int chatType, int sendStatus) {
        // Each call builds a new row. Chat type and send status come from the caller, isSend is
        // fixed to true, and the other fields come from the bean.
        MessageTable messageTable = new MessageTable();

        messageTable.setMessage(message);

        // The stanza id becomes the row key, and MessageTableHelper uses it to choose between
        // insert and update.
        messageTable.setId(message.getStanzaId());
        messageTable.setChatType(chatType);
        // The bean holds msgType as a string, so "3" is stored as 3. A null or non-numeric value
        // throws NumberFormatException here.
        messageTable.setMsgType(Integer.parseInt(messageBean.getMsgType()));
        messageTable.setContent(messageBean.getContent());
        messageTable.setTime(messageBean.getTime());
        messageTable.setNickname(messageBean.getNickname());
        messageTable.setHeadImg(messageBean.getHeadImg());
        messageTable.setRoomId(roomId);
        messageTable.setStatus(messageBean.getStatus());
        messageTable.setSendStatus(sendStatus);
        messageTable.setSend(true);
        messageTable.setWebsiteId(messageBean.getWebsiteId());

        return messageTable;
    }

    /**
     * 根据消息xml和接收到的消息（体）创建一个保存到数据库的消息对象
     *
     * @param message
     * @param messageBody
     * @return
     */
    public static MessageTable getGroupChatReceiveMessage(Message message, String messageBody, String owner_jid, XMPPGroupTime tag) throws XmppStringprepException {
        return getGroupChatReceiveMessage(message, messageBody, owner_jid, tag, MessageSender.CHAT_TYPE_GROUP_CHAT);
    }


    /**
     * 根据消息xml和接收到的消息（体）创建一个保存到数据库的消息对象
     *
     * @param message
     * @param messageBody
     * @return
     */
    public static MessageTable getGroupChatReceiveMessage(Message message, String messageBody, String owner_jid, XMPPGroupTime tag, int chatType) throws XmppStringprepException {
        MessageTable messageTable = getReceiveMessage(message, messageBody, owner_jid, tag);
        messageTable.setChatType(chatType);
        // The room id is the full "from" JID. MessageTableHelper reduces it to bare form when the
        // row is saved.
        messageTable.setRoomId(message.getFrom().toString());
        // The row counts as sent by this side only when the body status equals "visitor", ignoring
        // case, so "Visitor" also matches.
        messageTable.setSend("visitor".equalsIgnoreCase(messageTable.getStatus()));
        return messageTable;

    }

    /**
     * 当前用户ID
     *
     * @return
     */
    public static String getConnectionUser() {
        // When there is no connection this returns an empty string, not null.
        if (FGIM.getInstance().isConnection()) {
            return FGIM.getInstance().getXMPPTcpConnection().getUser().asEntityBareJidString();
        }

        return "";
    }

    /**
     * 根据消息xml和接收到的消息（体）创建一个保存到数据库的消息对象
     *
     * @param message
     * @param messageBody
     * @param owner_jid:对方jid
     * @param tag
     * @return
     */
    public static MessageTable getReceiveMessage(Message message, String messageBody, String owner_jid, XMPPGroupTime tag) {
        JSONObject jsonObject = JSON.parseObject(messageBody);
        MessageTable messageTable = new MessageTable();
        messageTable.setMessage(message);
        messageTable.setId(message.getStanzaId());
        int msgTypeInt = jsonObject.getIntValue("msgType");
        messageTable.setMsgType(msgTypeInt);
        messageTable.setContent(jsonObject.getString("content"));
        // With a tag, the stanza's time string is used as is. Without one, the current epoch
        // milliseconds are written as a decimal string.
        String timeSend = "";
        if (tag != null) {
            timeSend = tag.getTime();
        } else {
            timeSend = String.valueOf(System.currentTimeMillis());
        }
        messageTable.setTime(timeSend);
        messageTable.setHeadImg(jsonObject.getString("headImg"));

        messageTable.setStatus(jsonObject.getString("status"));
        // Every received row gets send status 1, while MessageTableHelper.syncUploadMsg writes 2.
        messageTable.setSendStatus(1);


        // A body without msgType gives 0, as in parseGroupChatMessageTable.
        if (msgTypeInt == MsgType.file.getValue()) {

            messageTable.setFileName(jsonObject.getString("fileName"));
            messageTable.setFileSize(jsonObject.getString("fileSize"));
            messageTable.setFileType(jsonObject.getString("fileType"));

        } else if (msgTypeInt == MsgType.template.getValue()) {
            // getInteger yields null for an absent key, unlike the getIntValue read of msgType.
            messageTable.setCompanyId(jsonObject.getInteger("companyId"));
            messageTable.setWebsiteId(jsonObject.getInteger("websiteId"));
            messageTable.setTempType(jsonObject.getInteger("tempType"));
            messageTable.setTempId(jsonObject.getInteger("tempId"));
        }

        return messageTable;

    }


    /**
     * 根据消息xml和接收到的消息（体）创建一个保存到数据库的消息对象
     *
     * @param message
     * @param messageBody
     * @param owner_jid：对方jid
     * @param tag
     * @return
     */
    public static MessageTable getReceiveMessage(JSONObject message, String messageBody, String owner_jid, String tag) throws XmppStringprepException {
        JSONObject jsonObject = JSON.parseObject(messageBody);
        MessageTable messageTable = new MessageTable();
        // This overload has no Smack stanza, so the room id and id come from the JSON "from" and
        // "id" keys and the stored Message is null.
        messageTable.setRoomId(message.getString("from"));
        messageTable.setMessage(null);
        messageTable.setId(message.getString("id"));
        int msgTypeInt = jsonObject.getIntValue("msgType");
        messageTable.setMsgType(msgTypeInt);
        // Here isSend is decided from the body status inside the method, not by a wrapper
        // afterwards.
        messageTable.setSend("visitor".equalsIgnoreCase(jsonObject.getString("status")));
        messageTable.setContent(jsonObject.getString("content"));


        String timeSend = "";

        // The tag string becomes the time verbatim. parseGroupChatMessageTable passes the text of
        // the stanza's time element.
        if (tag != null) {
            timeSend = tag;
        } else {
            timeSend = String.valueOf(System.currentTimeMillis());
        }
        messageTable.setTime(timeSend);
        messageTable.setHeadImg(jsonObject.getString("headImg"));

        messageTable.setStatus(jsonObject.getString("status"));
        messageTable.setSendStatus(1);


        if (msgTypeInt == MsgType.file.getValue()) {

            messageTable.setFileName(jsonObject.getString("fileName"));
            messageTable.setFileSize(jsonObject.getString("fileSize"));
            messageTable.setFileType(jsonObject.getString("fileType"));

        } else if (msgTypeInt == MsgType.template.getValue()) {
            messageTable.setCompanyId(jsonObject.getInteger("companyId"));
            messageTable.setWebsiteId(jsonObject.getInteger("websiteId"));
            messageTable.setTempType(jsonObject.getInteger("tempType"));
            messageTable.setTempId(jsonObject.getInteger("tempId"));
        }

        return messageTable;

    }

    public static MessageTable getSendTemplateMessage(Message message, MessageTemplateBean messageBean, String roomId, int sendStatus) {
        // Starts from the plain send row built with status 3. The fields are then set again from
        // the template bean, so the caller's sendStatus replaces that 3. Company id, template type
        // and template id are added on top.
        MessageTable messageTable = getSendMessage(message, messageBean, roomId, MessageSender.CHAT_TYPE_GROUP_CHAT, 3);
        messageTable.setChatType(MessageSender.CHAT_TYPE_GROUP_CHAT);

        messageTable.setMessage(message);

        messageTable.setId(message.getStanzaId());
        messageTable.setMsgType(Integer.parseInt(messageBean.getMsgType()));
        messageTable.setContent(messageBean.getContent());
        messageTable.setTime(messageBean.getTime());
        messageTable.setNickname(messageBean.getNickname());
        messageTable.setHeadImg(messageBean.getHeadImg());
        messageTable.setRoomId(roomId);
        messageTable.setStatus(messageBean.getStatus());
        messageTable.setSendStatus(sendStatus);
        messageTable.setSend(true);
        messageTable.setWebsiteId(messageBean.getWebsiteId());

        messageTable.setCompanyId(messageBean.getCompanyId());
        messageTable.setTempType(messageBean.getTempType());
        messageTable.setTempId(messageBean.getTempId());

        return messageTable;

    }

    public static MessageTable getChatReceiveMessage(JSONObject message, String messageBody, String owner_jid, String tag, int chatType) throws XmppStringprepException {

        String ownerJid = "";
        // For CHAT_TYPE_GROUP_CHAT the caller's JID is used. Otherwise the bare form of "from" is
        // used, and an invalid "from" throws XmppStringprepException.
        if (chatType == MessageSender.CHAT_TYPE_GROUP_CHAT) {
            ownerJid = owner_jid;
        } else {
            ownerJid = JidCreate.bareFrom(message.getString("from")).toString();
        }


        MessageTable messageTable = getReceiveMessage(message, messageBody, ownerJid, tag);
        // getReceiveMessage leaves the chat type unset, so it is applied after the row is built.
        messageTable.setChatType(chatType);
        return messageTable;

    }

    /**
     * 群从XML解析为消息对象
     *
     * @param xmlString
     * @return
     */
    public static MessageTable parseGroupChatMessageTable(String xmlString) throws XmppStringprepException {
        // XmlToJson turns the stanza into JSON keyed by element name. A string whose root is not a
        // message element gives no "message" key, and the method returns null.
        XmlToJson xmlToJson = new XmlToJson.Builder(xmlString).build();

        JSONObject jsonObject = JSON.parseObject(xmlToJson.toString());

        JSONObject messageObj = jsonObject.getJSONObject("message");
        if (messageObj == null) {
            return null;
        }

        // The body element's text is itself a JSON string, so it is parsed a second time.
        JSONObject body = JSON.parseObject(messageObj.getString("body"));
        int msgType = body.getIntValue("msgType");

        JSONObject timeObj = messageObj.getJSONObject("time");

        // A stanza without a time element makes getJSONObject return null, and this line then
        // throws NullPointerException. A missing addresses or address element below fails the same
        // way.
        String timeSend = timeObj.getString("content");

        JSONObject addressesObj = messageObj.getJSONObject("addresses");
        JSONObject addressObj = addressesObj.getJSONObject("address");
        // The jid attribute of the nested address element is taken as the sender and passed on as
        // the owner JID for the group chat.
        String from = addressObj.getString("jid");

        // messageObj is passed as the message JSON, so its "from" and "id" attributes become the
        // room id and the row id.
        MessageTable messageTable = getChatReceiveMessage(messageObj, messageObj.getString("body"), from, timeSend, MessageSender.CHAT_TYPE_GROUP_CHAT);
        return messageTable;
    }

}
