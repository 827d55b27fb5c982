/*
 * RxJava retryWhen handler that resubscribes the failed source after a fixed delay, up to
 * maxRetries times. It gives up at once when the error is a TokenValidException or no login token
 * is cached. Giving up means passing the error on, so the downstream receives it. retryCount is
 * kept in the instance and never reset, so every subscription that uses one instance shares one
 * retry budget.
 */
package cn.valvavio.imsdk.im.base;

import android.util.Log;

import cn.valvavio.apilibrary.base.LoginInfoCache;
import cn.valvavio.apilibrary.base.bean.LoginInfo;
import cn.valvavio.apilibrary.base.exception.TokenValidException;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

public class RetryWithDelayNotLogin implements Function<Flowable<Throwable>, Publisher<?>> {

    private final int maxRetries;
    private final int retryDelayMillis;
    /**
     * Counts retries over the instance's whole lifetime, not per subscription.
     */
    private int retryCount;

    public RetryWithDelayNotLogin(final int maxRetries, final int retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
        this.retryCount = 0;
    }

    @Override
    public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
        return throwableFlowable.flatMap(throwable -> {
            throwable.printStackTrace();
            LoginInfo loginInfoToken = LoginInfoCache.getLoginInfoToken();
            boolean isLogin = loginInfoToken != null;
            //登陆异常或者未登陆
            if (throwable instanceof TokenValidException || !isLogin) {
                return Flowable.error(throwable);
            } else {
                // When this Observable calls onNext, the original
                // Observable will be retried (i.e. re-subscribed).
                if (++retryCount <= maxRetries) {
                    // When there is a exception, we print various data to the console.
                    // Debug.
                    Log.d("Retry", "get error, retry again " + retryCount);
                    // Create and return a new Observable.
                    return Flowable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Flowable.error(throwable);
            }


        });
    }

}
