/*
 * Reads and writes MessageTable rows through the shared FGDBHelper session. Room ids are reduced
 * to bare JID form before saving and before each room query, so a full JID and its bare form match
 * the same rows. If parsing fails, the id is used as given. Saving first looks for an existing row
 * with the same message id, then inserts or updates. Room queries sort by time, newest first.
 * Every path that reaches the database uses the session without a null check, except deleteAll, so
 * FGDBHelper.init must run first.
 */
package cn.valvavio.imsdk.im.db.dao;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.valvavio.imsdk.im.db.FGDBHelper;
import cn.valvavio.imsdk.im.message.DaoSession;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.MessageTableDao;

import com.blankj.utilcode.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;
import org.jxmpp.jid.impl.JidCreate;

/**
 * 消息表操作类
 */
public class MessageTableHelper {

    //同步创建会话,并保存消息
    public static void synchronizeChat(@Nullable MessageTable message) {
        if (null == message) {
            return;
        }

        String roomId = message.getRoomId();
        try {
            message.setRoomId(JidCreate.bareFrom(roomId).asUnescapedString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the insert path applies the custom-message filter in insertOrReplace. An existing
        // row is updated whatever its content.
        MessageTable tab = query_singId(message.getId());
        if (tab == null) {
            insertOrReplace(message);
        } else {
            update(message);
        }

    }

    //同步创建会话,并保存消息
    public static void synchMsgList(@Nullable List<MessageTable> lst_message) {
        if (null == lst_message) {
            return;
        }

        // Null entries are skipped. Each message is handled like synchronizeChat, with one lookup
        // query per message.
        for (MessageTable message : lst_message) {
            if (message == null) {
                continue;
            }
            String roomId = message.getRoomId();
            try {
                message.setRoomId(JidCreate.bareFrom(roomId).asUnescapedString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            MessageTable tab = query_singId(message.getId());
            if (tab == null) {
                insertOrReplace(message);
            } else {
                update(message);
            }

        }

    }

    /**
     * 获取上一条消息
     *
     * @param roomId
     * @return
     */
    public static List<MessageTable> getLatestMsgList(@Nullable String roomId) {
        return getLatestMsgList(roomId, null);
    }

    /**
     * 获取上一条消息
     *
     * @param roomId
     * @return
     */
    public static List<MessageTable> getLatestMsgList(@Nullable String roomId, String role) {
        if (TextUtils.isEmpty(roomId)) return null;
        try {
            roomId = JidCreate.bareFrom(roomId).asUnescapedString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<WhereCondition> whereCondition = new ArrayList<>();
        // With num fixed at 1, the list holds at most the newest message of the room.
        int num = 1;
        // A blank or null role adds no status filter. Any other role must equal the status column
        // exactly.
        WhereCondition roleCondition = StringUtils.isTrimEmpty(role) ? null : MessageTableDao.Properties.Status.eq(role);
        if (roleCondition != null) whereCondition.add(roleCondition);
        return FGDBHelper.getDaoSession().getMessageTableDao().queryBuilder().where(MessageTableDao.Properties.RoomId.eq(roomId), whereCondition.toArray(new WhereCondition[whereCondition.size()])).orderDesc(MessageTableDao.Properties.Time).limit(num).list();
    }

    /**
     * 获取全部消息
     *
     * @return
     */
    public static List<MessageTable> getMsgListAll(@Nullable String roomId) {
        if (TextUtils.isEmpty(roomId)) return null;
        try {
            roomId = JidCreate.bareFrom(roomId).asUnescapedString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WhereCondition roomCondition = MessageTableDao.Properties.RoomId.eq(roomId);
        return FGDBHelper.getDaoSession().getMessageTableDao().queryBuilder().where(roomCondition).orderDesc(MessageTableDao.Properties.Time).list();
    }

    /**
     * 获取消息列表
     *
     * @return
     */
    public static List<MessageTable> getMsgList(@Nullable String roomId, long startTime, int chatType, int num) {
        if (TextUtils.isEmpty(roomId)) return null;
        try {
            roomId = JidCreate.bareFrom(roomId).asUnescapedString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WhereCondition roomCondition = MessageTableDao.Properties.RoomId.eq(roomId);
        // The bound is strict, so passing the oldest time of the previous page returns the next
        // num older rows without repeating it.
        WhereCondition timeCondition = MessageTableDao.Properties.Time.lt(startTime);
        WhereCondition typeCondition = MessageTableDao.Properties.ChatType.eq(chatType);
        return FGDBHelper.getDaoSession().getMessageTableDao().queryBuilder().where(typeCondition, roomCondition, timeCondition).orderDesc(MessageTableDao.Properties.Time).limit(num).list();
    }

    public static MessageTable getLastOne(@Nullable String roomId, int chatType) {
        if (TextUtils.isEmpty(roomId)) return null;
        try {
            roomId = JidCreate.bareFrom(roomId).asUnescapedString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WhereCondition roomCondition = MessageTableDao.Properties.RoomId.eq(roomId);
        WhereCondition typeCondition = MessageTableDao.Properties.ChatType.eq(chatType);
        // limit(1) with unique() gives the newest matching row, or null when the room has none.
        return FGDBHelper.getDaoSession().getMessageTableDao().queryBuilder().where(typeCondition, roomCondition).orderDesc(MessageTableDao.Properties.Time).limit(1).unique();
    }

    /**
     * 查询一条消息
     *
     * @param msgId
     */
    @Nullable
    public static MessageTable query_singId(String msgId) {
        if (TextUtils.isEmpty(msgId)) return null;

        // An empty id returns null without touching the database. unique() returns null for no
        // match and throws if several rows share the id.
        return FGDBHelper.getDaoSession().getMessageTableDao().queryBuilder().where(MessageTableDao.Properties.Id.eq(msgId)).unique();
    }

    /**
     * 如果存在就更新
     */
    public static void insertOrReplace(@NonNull MessageTable messageTable) {
        if (messageTable == null) {
            return;
        }
        //不保存自定义消息
        if (messageTable.getContent().contains("valvavioCustomjoinNotice--") || messageTable.getContent().contains("valvavioCustomTopic--") || messageTable.getContent().contains("valvavioCustomAudio--") || messageTable.getContent().contains("valvavioCustomDifferTime--")) {

        } else {
            // This is reached only when the content contains none of the four marker strings.
            // Otherwise nothing is written. A null content throws NullPointerException before this
            // point.
            FGDBHelper.getDaoSession().getMessageTableDao().insertOrReplace(messageTable);
        }

    }

    /**
     * 更新
     *
     * @param messageTable
     */
    public static void update(@Nullable MessageTable messageTable) {
        if (messageTable == null) {
            return;
        }
        FGDBHelper.getDaoSession().getMessageTableDao().update(messageTable);
    }

    /**
     * 图片是否上传完成
     *
     * @param msgId（根据此msg查询数据库里的图片更新发送状态）
     */
    public static void syncUploadMsg(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        MessageTable tab = query_singId(msgId);
        if (tab != null) {
            // The send status becomes 2 only when the row exists. An unknown id leaves the table
            // unchanged.
            tab.setSendStatus(2);
            update(tab);
        }

    }

    /**
     * 删除所有消息
     */
    public static void deleteAll() {
        DaoSession daoSession = FGDBHelper.getDaoSession();
        // This is the only method here that tolerates a missing session; it returns quietly
        // instead of throwing.
        if (daoSession == null) {
            return;
        }
        daoSession.getMessageTableDao().deleteAll();
    }

    /**
     * 删除单条消息
     *
     * @param msgId
     */
    public static void deleteMessage(String msgId) {
        // An empty or unknown id makes the lookup return null, so nothing is deleted.
        MessageTable tab = query_singId(msgId);
        if (tab != null) {
            FGDBHelper.getDaoSession().getMessageTableDao().delete(tab);
        }
    }

}
