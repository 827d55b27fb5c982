package cn.valvavio.imsdk.im.message;

/**
 * Each callback gets the message row of the file being sent.
 */
public interface OnSendFileListener {
    void onStart(MessageTable messageTable);

    void onProgress(MessageTable messageTable, long progress, long total);

    void onSuccess(MessageTable messageTable);

    void onFailure(MessageTable messageTable);


}
