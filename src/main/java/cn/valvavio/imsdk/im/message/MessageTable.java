/*
 * Entity for one stored chat message, mapped column by column by MessageTableDao. Each persisted
 * field's position in the full constructor equals its column index, from id at 0 to fileType at
 * 17. The key is a String the caller sets before insert and is never generated. Primitive fields
 * map to NOT NULL columns, while Strings and boxed Integers may be NULL. The Smack Message is held
 * only in memory and is null on any row read back from the database.
 */
package cn.valvavio.imsdk.im.message;

import org.jivesoftware.smack.packet.Message;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

/**
 * A chat message kept on the device, sent or received.
 */
@Entity
public class MessageTable {
    /**
     * Primary key, which must be set before insert: a null id leaves the key column NULL, and the
     * NOT NULL constraint then rejects the row.
     */
    @Id
    private String id;
    /**
     * Primitive, so a value that was never set is stored as 0 rather than NULL; the same holds for
     * msgType and sendStatus.
     */
    private int chatType;
    private int msgType;
    private String content;
    private String time;
    private String nickname;
    private String headImg;
    private String roomId;
    private String status;
    private int sendStatus;
    /**
     * Stored as 1 or 0 in the SEND column.
     */
    private boolean send;
    /**
     * Boxed Integers keep null as NULL in the table, unlike the int fields above.
     */
    private Integer websiteId;
    private Integer companyId;
    private Integer tempType;
    private Integer tempId;
    private String fileName;
    private String fileSize;
    private String fileType;

    /**
     * The Smack stanza this row was made from; not stored.
     */
    @Transient
    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Leaves the ints at 0, send false and every object field null.
     */
    public MessageTable() {
    }

    /**
     * The argument order is the column order that readEntity passes. A new field needs its place
     * here, in Properties, in createTable and in both bindValues.
     */
    public MessageTable(String id, int chatType, int msgType, String content, String time, String nickname, String headImg, String roomId, String status, int sendStatus, boolean send, Integer websiteId, Integer companyId, Integer tempType, Integer tempId, String fileName, String fileSize, String fileType) {
        this.id = id;
        this.chatType = chatType;
        this.msgType = msgType;
        this.content = content;
        this.time = time;
        this.nickname = nickname;
        this.headImg = headImg;
        this.roomId = roomId;
        this.status = status;
        this.sendStatus = sendStatus;
        this.send = send;
        this.websiteId = websiteId;
        this.companyId = companyId;
        this.tempType = tempType;
        this.tempId = tempId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileType = fileType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Named getSend rather than isSend, and the DAO calls it under this name.
     */
    public boolean getSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public Integer getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(Integer websiteId) {
        this.websiteId = websiteId;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Integer getTempType() {
        return tempType;
    }

    public void setTempType(Integer tempType) {
        this.tempType = tempType;
    }

    public Integer getTempId() {
        return tempId;
    }

    public void setTempId(Integer tempId) {
        this.tempId = tempId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
