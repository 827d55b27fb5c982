/*
 * A callback that gets agent info as a fastjson JSONObject or an error.
 */
package cn.valvavio.imsdk.im.message;

import com.alibaba.fastjson.JSONObject;

public interface OnAgentInfoListener {
    void onAgentInfo(JSONObject jsonObject);

    void onError(Throwable throwable);
}
