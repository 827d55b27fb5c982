/*
 * A callback that gets offline history message rows or the failure cause.
 */
package cn.valvavio.imsdk.im.message;

import java.util.List;

public interface OnGetOfflineHistoryListener {

    void onSuccess(List<MessageTable> list);

    void onFailure(Throwable throwable);
}
