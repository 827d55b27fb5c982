/*
 * Declares the Retrofit endpoints the IM SDK calls over HTTP. Each one posts a request body built
 * by the caller and returns a Flowable of the raw Retrofit Response, which wraps a BaseDataBean
 * envelope. Callers subscribe to the Flowable to run the request. The login and IP-info endpoints
 * use absolute URLs, and the rest are paths resolved against the client's base URL.
 */
package cn.valvavio.imsdk.im.api;

import cn.valvavio.apilibrary.base.ApiServiceBase;
import cn.valvavio.apilibrary.base.BaseDataBean;
import cn.valvavio.apilibrary.base.bean.LoginInfo;
import cn.valvavio.imsdk.im.message.TemplateResult;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ImApiService extends ApiServiceBase {
    /**
     * An absolute URL, so Retrofit ignores the configured base URL and always sends login to this
     * gateway host.
     */
    @POST("https://gateway.imvendor.example/api/User/SDKLogin")
    Flowable<Response<BaseDataBean<LoginInfo>>> sdkLogin(@Body RequestBody body);

    /**
     * A relative path, resolved against whatever base URL the Retrofit instance was built with.
     */
    @POST("Client/GetConfig")
    Flowable<Response<BaseDataBean<JSONObject>>> getConfig(@Body RequestBody body);


    @POST("https://gateway.imvendor.example/api/Common/GetIPInfo")
    Flowable<Response<BaseDataBean<JSONObject>>> ipInfo(@Body RequestBody body);

    /**
     * 根据网站id获取网站模板
     *
     * @param body 参数
     * @return 结果
     */
    @POST("Website/GetTemplateByWebsiteId")
    Flowable<Response<BaseDataBean<TemplateResult>>> templateByWebsiteId(@Body RequestBody body);

    /**
     * 获取访客的离线消息
     *
     * @param body
     * @return
     */
    @POST("Account/GetOfflineMessage")
    Flowable<Response<BaseDataBean<List<String>>>> visitorOfflineChatMessage(@Body RequestBody body);
    /**
     * 获取坐席信息
     *
     * @param body
     * @return
     */
    @POST("Account/GetSeatInfo")
    Flowable<Response<BaseDataBean<JSONObject>>> getSeatInfo(@Body RequestBody body);
    /**
     * 更新用户信息收集
     *
     * @param body
     * @return
     */
    @POST("Client/UpdateGuestCollectionForm")
    Flowable<Response<BaseDataBean<String>>> updateGuestCollectionForm(@Body RequestBody body);
}
