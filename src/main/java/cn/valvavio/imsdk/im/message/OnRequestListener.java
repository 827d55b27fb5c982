/*
 * A callback for success with no payload, or the error that ended the request.
 */
package cn.valvavio.imsdk.im.message;

public interface OnRequestListener {

    void onSuccess();

    void onError(Throwable throwable);
}
