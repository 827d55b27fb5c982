/*
 * Gives view models two shared services. The first is a per-instance set of RxJava subscriptions,
 * disposed when the ViewModel is cleared. The second is one lazily built Retrofit API whose
 * request URLs are passed through ToolUtils.toGateway. Callers build bodies with
 * handlerRequestData, which adds the cached token to a JSON body. Replies go through
 * unWrapReponseFlowable, which turns HTTP failures, a 401 code, other non-200 codes and missing
 * data into errors, so a subscriber sees either data or an exception.
 */
package cn.valvavio.imsdk.im.model;

import androidx.lifecycle.ViewModel;

import cn.valvavio.apilibrary.base.BaseDataBean;
import cn.valvavio.apilibrary.base.LoginInfoCache;
import cn.valvavio.apilibrary.base.bean.LoginInfo;
import cn.valvavio.apilibrary.base.exception.RxException;
import cn.valvavio.apilibrary.base.exception.TokenValidException;
import cn.valvavio.imsdk.im.api.ImApiService;
import cn.valvavio.imsdk.im.utils.ToolUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Base of the view models: owns their subscriptions and reaches the gateway's API.
 */
public class ImViewModel extends ViewModel {
    public static final String BASE_URL = "https://gateway.imvendor.example/api/";
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_TOKEN_ERROR = 401;

    private static ImApiService apiService;

    private CompositeDisposable mCompositeDisposable;

    public void addSubscribe(Disposable disposable) {
        // The set is created lazily, and created again after unSubscribe has nulled it. A disposed
        // CompositeDisposable disposes anything added to it at once, so a new one keeps later
        // subscriptions alive.
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        mCompositeDisposable.add(disposable);
    }

    public void unSubscribe() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
        mCompositeDisposable = null;
    }

    @Override
    protected void onCleared() {
        unSubscribe();
    }

    /**
     * synchronized stops two threads from each building a client. The result is shared by every
     * view model, since the field is static.
     */
    public static synchronized ImApiService getApiService() {
        if (apiService == null) {
            // The interceptor rewrites each request just before it is sent. With the imsdk.gateway
            // setting, every call goes to that origin with its path kept; without it, the URL is
            // unchanged.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .url(ToolUtils.toGateway(chain.request().url().toString())).build()))
                    .build();
            apiService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(new Retrofit2ConverterFactory())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ImApiService.class);
        }
        return apiService;
    }

    /**
     * The parameters as a JSON body, with the cached API token under "token".
     */
    public RequestBody handlerRequestData(Map<String, Object> map) {
        // The map is copied, so adding the token leaves the caller's map untouched. A "token"
        // entry already in the map is overwritten, and with no cached login no token is added.
        Map<String, Object> data = new HashMap<>(map);
        LoginInfo loginInfo = LoginInfoCache.getLoginInfoToken();
        if (loginInfo != null) {
            data.put("token", loginInfo.getToken());
        }
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(data));
    }

    /**
     * The reply's data, or an error: RxException for an HTTP failure or an error code,
     * TokenValidException for a refused token.
     */
    public <T> Flowable<T> unWrapReponseFlowable(Flowable<Response<BaseDataBean<T>>> flowable) {
        return flowable.map(response -> {
            BaseDataBean<T> body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new RxException(response.code() + " " + response.message());
            }
            // The 401 check runs before the success check, so a refused token raises
            // TokenValidException instead of the generic RxException. A 200 reply with null data
            // still fails in the next check.
            if (body.getCode() == CODE_TOKEN_ERROR) {
                throw new TokenValidException(body.getMessage());
            }
            if (body.getCode() != CODE_SUCCESS || body.getData() == null) {
                throw new RxException(body.getMessage());
            }
            return body.getData();
        });
    }
}
