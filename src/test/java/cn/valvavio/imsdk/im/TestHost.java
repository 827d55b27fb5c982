/*
 * Sets up the shared test environment. It starts one StandIn backend on free ports and points the
 * SDK at it through the imsdk.gateway and imsdk.xmpp system properties. It also builds XmppService
 * with Robolectric and binds it through the shadow application, so FGIM.init can connect. Tests go
 * init, then connect, then joinRoom, each step waiting for the previous callback via a Recorder,
 * and they end with reset. await is the waiting tool throughout: callbacks posted to the main
 * thread run only when the looper is idled.
 */
package cn.valvavio.imsdk.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.interfac.OnFgImListener;
import cn.valvavio.imsdk.im.message.LineUp;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.RoomInfo;
import cn.valvavio.imsdk.im.message.TopicBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/**
 * The host's part in tests: the stand-in backend on free ports, and Android's part for
 * XmppService (built by Robolectric, bound through the shadow application).
 */
public class TestHost {
    public static final String SITE = "demo-site";
    /**
     * Created lazily and never cleared, so every test in the run shares one server, its ports and
     * its stored data.
     */
    private static StandIn standIn;

    public static synchronized StandIn standIn() throws Exception {
        if (standIn == null) {
            standIn = new StandIn();
            // Port 0 lets the system choose free ports, which are read back through getHttpPort
            // and getXmppPort.
            standIn.start(0, 0);
            // These properties must be set before the SDK first reads them, which is why init and
            // agent call standIn() first.
            System.setProperty("imsdk.gateway", "http://127.0.0.1:" + standIn.getHttpPort());
            System.setProperty("imsdk.xmpp", "127.0.0.1:" + standIn.getXmppPort());
        }
        return standIn;
    }

    /** Plays Android's part: FGIM.init starts and binds the service, which then connects. */
    public static XmppService init(String imMark) throws Exception {
        standIn();
        Application app = RuntimeEnvironment.getApplication();
        // On a device utilcodex's own provider, merged into the host's manifest, does this.
        Utils.init(app);
        ServiceController<XmppService> controller = Robolectric.buildService(XmppService.class);
        // The binder is wired before FGIM.init so the bind inside init finds the service.
        // controller.create then runs the service's onCreate, and idle runs the callbacks it
        // posted.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppService.class), controller.get().onBind(null));
        FGIM.getInstance().init(app, imMark);
        controller.create();
        idle();
        return controller.get();
    }

    /** init with the demo site, waiting until connected and the topics have arrived. */
    public static Recorder connect() throws Exception {
        Recorder recorder = new Recorder();
        init(SITE);
        await("topics", () -> !recorder.topics.isEmpty());
        return recorder;
    }

    /** connect, then queue for the first topic until the room is joined. */
    public static Recorder joinRoom() throws Exception {
        Recorder recorder = connect();
        FGIM.getInstance().toChat(recorder.topics.get(0).get(0));
        await("room", () -> !recorder.joined.isEmpty() && UserCache.getRoom() != null);
        return recorder;
    }

    /** One of the stand-in's agent calls (say, revoke, close, inbox), as a person would make it. */
    public static Object agent(String call, String... params) throws Exception {
        JSONObject body = new JSONObject();
        // params are read as key/value pairs, so agent("say", "room", r, "text", "a1") posts
        // {"room":r,"text":"a1"}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            body.put(params[i], params[i + 1]);
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn().getHttpPort() + "/agent/" + call).openConnection();
        // setDoOutput turns the request into a POST carrying the JSON body. The reply is parsed
        // with fastjson into a JSONObject or JSONArray.
        http.setDoOutput(true);
        http.getOutputStream().write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return JSON.parse(new String(StandIn.readAll(in), StandardCharsets.UTF_8));
        }
    }

    public static void idle() {
        // Runs every task currently queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void await(String what, Condition condition) throws Exception {
        // Each pass checks the 10000 ms deadline first, then idles and sleeps 20 ms so background
        // threads can progress. The final idle flushes callbacks queued after the condition first
        // held.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Ends the session and drops the SDK's singleton, as if the app's process ended. */
    public static void reset() throws Exception {
        // The rooms call lists every room with an open flag; each open one is closed so no session
        // carries into the next test.
        for (Object room : (JSONArray) agent("rooms")) {
            if (((JSONObject) room).getBooleanValue("open")) {
                agent("close", "room", ((JSONObject) room).getString("room"));
            }
        }
        FGIM.getInstance().logout();
        SPUtils.getInstance().clear();
        // logout must run before this: once INSTANCE is nulled the old FGIM is unreachable, and
        // the next getInstance creates a fresh one.
        Field instance = FGIM.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Each list holds the arguments of one callback kind in arrival order. Lists are copy-on-write
     * because callbacks may arrive from other threads while the test reads them.
     */
    public static class Recorder implements OnFgImListener {
        public final List<List<TopicBean>> topics = new CopyOnWriteArrayList<>();
        public final List<RoomInfo> joined = new CopyOnWriteArrayList<>();
        public final List<Throwable> joinFailures = new CopyOnWriteArrayList<>();
        public final List<MessageTable> received = new CopyOnWriteArrayList<>();
        public final List<MessageTable> read = new CopyOnWriteArrayList<>();
        public final List<Throwable> errors = new CopyOnWriteArrayList<>();
        public final List<LineUp> lineUps = new CopyOnWriteArrayList<>();
        public final List<String> leftRooms = new CopyOnWriteArrayList<>();

        public Recorder() {
            // Registers with whatever FGIM instance exists now, so it sees only callbacks raised
            // after construction and is lost when reset drops that instance.
            FGIM.getInstance().registOnFgImListener(this);
        }

        @Override
        public void onTopicResult(List<TopicBean> topics) {
            this.topics.add(topics);
        }

        @Override
        public void onJoinRommSuccess(RoomInfo roomInfo) {
            joined.add(roomInfo);
        }

        @Override
        public void onJoinRommFail(Throwable t) {
            joinFailures.add(t);
        }

        @Override
        public void onReceiveMessage(MessageTable message) {
            received.add(message);
        }

        @Override
        public void onMessageHaveRead(MessageTable message) {
            read.add(message);
        }

        @Override
        public void onError(Throwable e) {
            errors.add(e);
        }

        @Override
        public void onLineUp(LineUp msg) {
            lineUps.add(msg);
        }

        @Override
        public void onOutRomm(String agent) {
            leftRooms.add(agent);
        }
    }
}
