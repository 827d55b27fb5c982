/*
 * Keeps one shared helper for the message table and passes each call on to MessageTableHelper. The
 * three sync methods (sync, syncUpload, synchMsgList) wrap their MessageTableHelper call in a
 * lambda and hand it to FGDBHelper.runInTx. The reads and the two deletes call MessageTableHelper
 * directly, without runInTx. Callers reach the instance only through getInstance.
 */
package cn.valvavio.imsdk.im.db.sync;

import androidx.annotation.Nullable;

import cn.valvavio.imsdk.im.base.MessageSender;
import cn.valvavio.imsdk.im.db.FGDBHelper;
import cn.valvavio.imsdk.im.db.dao.MessageTableHelper;
import cn.valvavio.imsdk.im.message.MessageTable;

import java.util.List;

public class MessageTableDbHelper {

    /**
     * The JVM loads Holder only on the first getInstance call, so the instance is made lazily and
     * exactly once, even with concurrent callers.
     */
    private static class Holder {
        private static final MessageTableDbHelper holder = new MessageTableDbHelper();
    }

    public static MessageTableDbHelper getInstance() {
        return Holder.holder;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private MessageTableDbHelper() {

    }

    /**
     * The argument may be null and is passed to synchronizeChat unchecked; the lambda captures it,
     * so it is read when runInTx runs the body.
     */
    public void sync(final @Nullable MessageTable messageTable) {

        FGDBHelper.runInTx(() -> MessageTableHelper.synchronizeChat(messageTable));
    }


    public void syncUpload(String msgId) {
        FGDBHelper.runInTx(() -> MessageTableHelper.syncUploadMsg(msgId));
    }

    public void synchMsgList(List<MessageTable> messageTables) {
        FGDBHelper.runInTx(() -> MessageTableHelper.synchMsgList(messageTables));
    }

    public List<MessageTable> getLatestMsgList(String roomId) {
        return MessageTableHelper.getLatestMsgList(roomId);
    }

    public List<MessageTable> getMsgListAll(String roomId) {
        return MessageTableHelper.getMsgListAll(roomId);
    }

    /**
     * The chat type is always CHAT_TYPE_GROUP_CHAT from this entry point.
     */
    public List<MessageTable> getMsgList(String roomId, long time, int limit) {

        return MessageTableHelper.getMsgList(roomId, time, MessageSender.CHAT_TYPE_GROUP_CHAT, limit);
    }

    public MessageTable getLastOne(String roomId, int chatType) {
        return MessageTableHelper.getLastOne(roomId, chatType);
    }


    /**
     * Unlike the sync methods, both deletes skip runInTx and run directly on the caller's thread.
     */
    public void deleteAll() {
        MessageTableHelper.deleteAll();
    }

    public void deleteMessage(String msgId) {
        MessageTableHelper.deleteMessage(msgId);
    }


}
