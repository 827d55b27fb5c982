package cn.valvavio.apilibrary.base;

import io.reactivex.subscribers.ResourceSubscriber;

/**
 * Stand-in for the maker's api library (not served by any registry): a subscriber that ignores
 * items and only prints errors.
 */
public class MyResourceSubscriber<T> extends ResourceSubscriber<T> {
    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable t) {
        t.printStackTrace();
    }

    @Override
    public void onComplete() {
    }
}
