/*
 * Mutable holder of a chat message's content, notice, sender nickname and avatar, time and status,
 * and the company and website ids. MessageTable keeps several of the same fields for the stored
 * row.
 */
package cn.valvavio.imsdk.im.message;

/**
 * The JSON body of a chat message.
 */
public class MessageBean {
    /**
     * A String here, while MessageTable stores msgType as an int.
     */
    private String msgType;
    private String content;
    private String notice;
    /**
     * The time is kept as text, as it is in MessageTable.
     */
    private String time;
    private String status;
    private String nickname;
    private String headImg;
    /**
     * Boxed, so an absent id stays null instead of becoming 0.
     */
    private Integer companyId;
    private Integer websiteId;
    private Long replyTime;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Integer getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(Integer websiteId) {
        this.websiteId = websiteId;
    }

    public void setReplyTime(Long replyTime) {
        this.replyTime = replyTime;
    }
}
