package cn.valvavio.imsdk.im.message;

/**
 * Each callback gets the message row of the file being sent. onFailure gets null when the file
 * is refused before a row is made (5 MB or more, or offline).
 */
public interface OnSendFileListener {
    void onStart(MessageTable messageTable);

    void onProgress(MessageTable messageTable, long progress, long total);

    void onSuccess(MessageTable messageTable);

    void onFailure(MessageTable messageTable);


}
