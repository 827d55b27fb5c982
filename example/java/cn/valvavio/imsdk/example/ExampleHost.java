/*
 * Runs a host app against the SDK inside a single Robolectric test method. The listener is
 * registered before the service is created, so it is in place when the connect chain reports
 * topics or errors. The service's binder is given to the Robolectric shadow, init binds to it, and
 * creating the service starts its connection. Callbacks only print and set two volatile flags. The
 * test thread polls those flags while draining the main looper, sends the texts itself after a
 * join, and stops when the room closes or the deadline passes.
 */
package cn.valvavio.imsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import cn.valvavio.imsdk.im.FGIM;
import cn.valvavio.imsdk.im.XmppService;
import cn.valvavio.imsdk.im.interfac.OnFgImListener;
import cn.valvavio.imsdk.im.message.LineUp;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.RoomInfo;
import cn.valvavio.imsdk.im.message.TopicBean;

import com.blankj.utilcode.util.Utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Example host app (see README): Robolectric plays Android, this class the app that embeds the
 * SDK. It inits FGIM, prints every callback, queues for the first topic and, once the room is
 * joined, sends the texts of -Dexample.texts (separated by |). It runs until the agent closes the
 * room or -Dexample.seconds (default 300) have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Set by the join and close callbacks and read by the wait loop; volatile so that a write made
     * on another thread is seen by the loop.
     */
    private volatile boolean joined;
    private volatile boolean closed;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        FGIM fgim = FGIM.getInstance();
        fgim.registOnFgImListener(new OnFgImListener() {
            @Override
            public void onTopicResult(List<TopicBean> topics) {
                for (TopicBean topic : topics) {
                    System.out.println("[topic] " + topic.getTopicName());
                }
                // Queues for the first topic only. The list must hold at least one topic, or
                // get(0) throws inside this callback, and the service's doOnError step then
                // reports that failure through onError.
                fgim.toChat(topics.get(0));
            }

            @Override
            public void onJoinRommSuccess(RoomInfo roomInfo) {
                System.out.println("[joined] room " + roomInfo.getRoomId() + ", agent " + roomInfo.getAgent());
                joined = true;
            }

            @Override
            public void onJoinRommFail(Throwable t) {
                System.out.println("[join failed] " + t);
            }

            @Override
            public void onReceiveMessage(MessageTable message) {
                System.out.println("[agent says] " + message.getContent());
            }

            @Override
            public void onMessageHaveRead(MessageTable message) {
                System.out.println("[read by agent] " + message.getContent());
            }

            @Override
            public void onError(Throwable e) {
                System.out.println("[error] " + e);
            }

            @Override
            public void onLineUp(LineUp msg) {
                System.out.println("[queue] position " + msg.getPosition() + ", waited " + msg.getTime() + " s");
            }

            @Override
            public void onOutRomm(String room) {
                System.out.println("[closed] " + room);
                closed = true;
            }
        });

        // Android's part: the service that FGIM.init starts and binds.
        ServiceController<XmppService> service = Robolectric.buildService(XmppService.class);
        // Registers the binder of the same service instance that create() starts below, so the
        // bind made during init is answered by it. Passing null to onBind is enough because
        // XmppService returns its binder whatever the intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppService.class), service.get().onBind(null));
        fgim.init(app, System.getProperty("example.imMark", "demo-site"));
        // Creating the service runs onCreate, which calls connect and starts the login and config
        // chain.
        service.create();

        // Deadline in milliseconds. With the default of 300 seconds it is now plus 300000. A
        // property that is missing or not a number falls back to 300.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("example.seconds", 300);
        boolean sent = false;
        while (!closed && System.currentTimeMillis() < end) {
            // Runs the tasks waiting on the main looper, which is where connect delivers its
            // config and topics. Callbacks posted there run on this thread only when it idles.
            shadowOf(Looper.getMainLooper()).idle();
            // sent is set before sending so the texts go out once, even though joined stays true.
            if (joined && !sent) {
                sent = true;
                // The property is split on a literal bar: a|b|c sends three messages in that
                // order, and a value with no bar is sent as one message.
                for (String text : System.getProperty("example.texts", "你好").split("\\|")) {
                    MessageTable message = fgim.sendTextMessage(text);
                    // A null result means the SDK did not send the text; it is only reported, not
                    // retried.
                    System.out.println("[sent] " + text + (message == null ? " (offline, not sent)" : ""));
                }
            }
            // Keeps the poll from spinning; queued callbacks wait at most about 50 ms for the next
            // idle.
            Thread.sleep(50);
        }
        // Reached when the room closes or the deadline passes.
        fgim.destroy();
    }
}
