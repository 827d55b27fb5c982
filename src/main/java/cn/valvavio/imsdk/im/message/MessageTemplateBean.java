package cn.valvavio.imsdk.im.message;

/**
 * The JSON body of a template message.
 */
public class MessageTemplateBean extends MessageBean {
    private Integer tempType;
    private Integer tempId;

    public Integer getTempType() {
        return tempType;
    }

    public Integer getTempId() {
        return tempId;
    }
}
