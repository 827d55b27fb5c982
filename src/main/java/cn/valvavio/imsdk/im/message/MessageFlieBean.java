/*
 * Adds the file's name, size and type to the chat message fields it inherits, all three kept as
 * strings.
 */
package cn.valvavio.imsdk.im.message;

/**
 * The JSON body of a file message.
 */
public class MessageFlieBean extends MessageBean {
    private String fileName;
    private String fileSize;
    private String fileType;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
