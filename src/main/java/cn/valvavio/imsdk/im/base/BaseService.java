/*
 * Abstract Android Service that gets its view model from the subclass in onCreate and ties Rx
 * subscriptions to that model, so onDestroy can dispose them. Binding is not supported because
 * onBind returns null, so subclasses can only be run as started services. addSubscribe depends on
 * onCreate having already set mViewModel.
 */
package cn.valvavio.imsdk.im.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import cn.valvavio.apilibrary.base.exception.TokenValidException;
import cn.valvavio.imsdk.im.model.ImViewModel;

import io.reactivex.Flowable;
import io.reactivex.subscribers.ResourceSubscriber;

public abstract class BaseService<T extends ImViewModel> extends Service {

    public T mViewModel;

    @Override
    public void onCreate() {
        super.onCreate();
        mViewModel = bindModel();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract T bindModel();

    /**
     * Subscribes with a subscriber that ignores every emitted item and only prints errors, then
     * registers it with the view model so unSubscribe in onDestroy disposes it. Results are
     * discarded, so this suits only fire-and-forget calls.
     */
    public void addSubscribe(Flowable sendCode) {
        ResourceSubscriber subscriber = new ResourceSubscriber() {
            @Override
            public void onNext(Object o) {
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                if (t instanceof TokenValidException) {
                }
            }

            @Override
            public void onComplete() {

            }
        };
        sendCode.subscribeWith(subscriber);
        mViewModel.addSubscribe(subscriber);
    }

    //=======================下面声明周期方法====================//
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard covers a bindModel that returned null, so teardown does not crash.
        if (mViewModel != null) {
            mViewModel.unSubscribe();
        }
    }
}
