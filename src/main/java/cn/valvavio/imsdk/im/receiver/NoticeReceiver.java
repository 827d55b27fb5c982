/*
 * When the notice broadcast arrives, cancels all of the app's notifications and launches the app
 * by its own package name.
 */
package cn.valvavio.imsdk.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NotificationUtils;

public class NoticeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Broadcasts with any other action, or with none, are ignored.
        if ("com.notice.myNotice".equals(action)) {
            NotificationUtils.cancelAll();
            AppUtils.launchApp(context.getPackageName());
        }
    }
}
