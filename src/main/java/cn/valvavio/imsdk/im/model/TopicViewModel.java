/*
 * Requests the visitor's IP info and the SDK configuration through the inherited API service, and
 * unwrapReponseFlowable unwraps each reply.
 */
package cn.valvavio.imsdk.im.model;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.Map;

public class TopicViewModel extends ImViewModel {

    public Flowable<JSONObject> ipInfo() {
        Map<String, Object> map = new HashMap<>();
        return unWrapReponseFlowable(getApiService().ipInfo(handlerRequestData(map)));
    }

    /**
     * 获取SDK配置信息
     */
    public Flowable<JSONObject> getConfig(String imId, String ip, String imMark) {
        // deviceType is fixed at 3, and the imMark argument goes under the idMark key.
        Map<String, Object> map = new HashMap<>();
        map.put("deviceType", 3);
        map.put("imId", imId);
        map.put("idMark", imMark);
        map.put("ip", ip);
        return unWrapReponseFlowable(getApiService().getConfig(handlerRequestData(map)));
    }
}
