/*
 * Exercises the SDK's connection lifecycle against the StandIn backend that TestHost starts. It
 * covers login and topic loading through FGIM.init, reconnection after a dropped socket, the error
 * path for an unknown site, presence with guest data, destroy then init then logout, the retry
 * rule, token errors and site id parsing. Most tests drive the FGIM singleton through
 * TestHost.init or TestHost.connect, then poll state with TestHost.await, which idles the
 * Robolectric main looper while background work finishes. tearDown runs TestHost.reset after every
 * test, so each test starts with a fresh FGIM and no login.
 */
package cn.valvavio.imsdk.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.valvavio.apilibrary.base.LoginInfoCache;
import cn.valvavio.apilibrary.base.bean.LoginInfo;
import cn.valvavio.apilibrary.base.exception.RxException;
import cn.valvavio.apilibrary.base.exception.TokenValidException;
import cn.valvavio.imsdk.im.base.IQRoomThemeProvider;
import cn.valvavio.imsdk.im.base.RetryWithDelayNotLogin;
import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.db.sync.MessageTableDbHelper;
import cn.valvavio.imsdk.im.event.OnlineStatusEvent;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.RoomInfo;
import cn.valvavio.imsdk.im.model.MainChatViewModel;
import cn.valvavio.imsdk.im.model.TopicViewModel;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.Utils;

import io.reactivex.Flowable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Collects the OnlineStatusEvent objects posted while this test is registered. It is a
     * copy-on-write list because EventBus may deliver from a thread other than the test's.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(OnlineStatusEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // reset nulls FGIM's INSTANCE field, so the next test's getInstance builds a new object
        // instead of reusing this one's connection.
        TestHost.reset();
    }

    @Test
    public void initLogsInConnectsAndLoadsTheTopics() throws Exception {
        // connect returns only after the topic callback has fired, so the assertions below can
        // read the topics, config and IP info without waiting.
        TestHost.Recorder recorder = TestHost.connect();
        assertTrue(FGIM.getInstance().isConnection());
        assertTrue(UserCache.getImJid().endsWith("@imvendor.example"));
        assertEquals("售前咨询", recorder.topics.get(0).get(0).getTopicName());
        assertEquals("12", FGIM.getInstance().getConfig().getJSONObject("company").getString("id"));
        assertEquals("127.0.0.1", FGIM.getInstance().getIpInfo().getString("ip"));
        // The three provider checks show that connecting registered Smack parsers for the
        // group-time extension, the room-member IQ and the room-theme IQ, which is keyed on
        // message and jabber:client.
        assertEquals(XMPPGroupTimeExtensionProvider.class, ProviderManager.getExtensionProvider(XMPPGroupTime.ELEMENT, XMPPGroupTime.NAMESPACE).getClass());
        assertEquals(IQRoomMemberProvider.class, ProviderManager.getIQProvider(IQRoomMember.ELEMENT, IQRoomMember.NAMESPACE).getClass());
        assertEquals(IQRoomThemeProvider.class, ProviderManager.getIQProvider("message", "jabber:client").getClass());

        // init again while connected pings and stays connected
        FGIM.getInstance().init(RuntimeEnvironment.getApplication(), TestHost.SITE);
        // The fixed sleep gives the ping from the second init time to finish; the connection must
        // still be up afterwards.
        Thread.sleep(300);
        assertTrue(FGIM.getInstance().isConnection());

        // after the connection is lost, init makes it again
        FGIM.getInstance().getXMPPTcpConnection().instantShutdown();
        assertFalse(FGIM.getInstance().isConnection());
        FGIM.getInstance().init(RuntimeEnvironment.getApplication(), TestHost.SITE);
        // Reconnecting is asynchronous, so the test polls for it instead of asserting right after
        // init.
        TestHost.await("reconnection", () -> FGIM.getInstance().isConnection());
    }

    @Test
    public void unknownSiteReachesOnErrorWithoutRetrying() throws Exception {
        // The Recorder registers itself in its constructor, so it must exist before init to catch
        // the error.
        TestHost.Recorder recorder = new TestHost.Recorder();
        TestHost.init("no-such-site");
        TestHost.await("error", () -> !recorder.errors.isEmpty());
        assertTrue(recorder.errors.get(0) instanceof RxException);
        // After the first error the test waits and drains the looper; a second entry in errors
        // would mean a retry reached onError again. Exactly one RxException and no cached token
        // show that the failed login left nothing behind.
        Thread.sleep(500);
        TestHost.idle();
        assertEquals(1, recorder.errors.size());
        assertFalse(FGIM.getInstance().isConnection());
        assertNull(LoginInfoCache.getLoginInfoToken());
    }

    @Test
    public void presenceIsSentWithGuestInfo() throws Exception {
        // Registering before connect lets the test count every OnlineStatusEvent of the session;
        // only the available presence should post one.
        EventBus.getDefault().register(this);
        TestHost.connect();
        List<Boolean> results = new CopyOnWriteArrayList<>();
        new MainChatViewModel().sendPresenceFlowable(Presence.Type.available).subscribe(results::add);
        TestHost.await("presence sent", () -> !results.isEmpty());
        assertTrue(results.get(0));
        assertEquals("available", FGIM.getInstance().getPresenceType());
        assertEquals(1, events.size());
        // StandIn keeps the raw presence stanza per sender JID. The guest info is JSON inside an
        // XML attribute, so its quotes appear as &quot;.
        String presence = TestHost.standIn().presences.get(UserCache.getImJid());
        assertTrue(presence, presence.contains("site='34'") && presence.contains("workgroup='12@workgroup.imvendor.example'"));
        assertTrue(presence, presence.contains("&quot;websiteName&quot;:&quot;示例网站&quot;"));

        // After destroy there is no connection, so the unavailable presence emits false and posts
        // no event, leaving the count at 1.
        FGIM.getInstance().destroy();
        new MainChatViewModel().sendPresenceFlowable(Presence.Type.unavailable).subscribe(results::add);
        TestHost.await("offline answer", () -> results.size() == 2);
        assertFalse(results.get(1));
        assertEquals(1, events.size());
    }

    @Test
    public void destroyThenInitConnectsAgainAndLogoutClearsTheUser() throws Exception {
        TestHost.connect();
        FGIM.getInstance().destroy();
        assertFalse(FGIM.getInstance().isConnection());
        // destroy also drops the loaded config, so getConfig stays null until the next init.
        assertNull(FGIM.getInstance().getConfig());
        // On a device unbinding calls no onServiceDisconnected, so init comes straight after.
        TestHost.init(TestHost.SITE);
        TestHost.await("connection after destroy", () -> FGIM.getInstance().isConnection());

        RoomInfo room = new RoomInfo();
        room.setRoomId("room9@conference.imvendor.example");
        UserCache.setRoom(room);
        MessageTable message = new MessageTable();
        message.setId("m1");
        message.setRoomId(room.getRoomId());
        message.setContent("hi");
        message.setTime("1000");
        // sync writes asynchronously, hence the await before logout.
        MessageTableDbHelper.getInstance().sync(message);
        TestHost.await("stored", () -> MessageTableDbHelper.getInstance().getMsgListAll(room.getRoomId()).size() == 1);

        // logout must close the connection, clear the cached room, leave getImJid returning an
        // empty string and delete the room's stored messages.
        FGIM.getInstance().logout();
        assertFalse(FGIM.getInstance().isConnection());
        assertNull(UserCache.getRoom());
        assertEquals("", UserCache.getImJid());
        assertTrue(MessageTableDbHelper.getInstance().getMsgListAll(room.getRoomId()).isEmpty());
    }

    @Test
    public void retryRuleRetriesOnlyLoggedInNonTokenErrors() {
        Utils.init(RuntimeEnvironment.getApplication());
        AtomicInteger subscriptions = new AtomicInteger();
        // Every subscription, including each one retryWhen makes again, increments the counter, so
        // its value counts attempts.
        Flowable<Object> failing = Flowable.error(new RxException("down")).doOnSubscribe(s -> subscriptions.incrementAndGet());

        // not logged in: no retry
        assertFails(failing.retryWhen(new RetryWithDelayNotLogin(2, 1)), RxException.class);
        assertEquals(1, subscriptions.get());

        LoginInfoCache.putLoginInfoToken(new LoginInfo());
        subscriptions.set(0);
        assertFails(failing.retryWhen(new RetryWithDelayNotLogin(2, 1)), RxException.class);
        assertEquals(3, subscriptions.get());

        subscriptions.set(0);
        Flowable<Object> tokenError = Flowable.error(new TokenValidException("token")).doOnSubscribe(s -> subscriptions.incrementAndGet());
        // A TokenValidException passes through even while logged in, so there is only one attempt.
        assertFails(tokenError.retryWhen(new RetryWithDelayNotLogin(2, 1)), TokenValidException.class);
        assertEquals(1, subscriptions.get());
    }

    @Test
    public void wrongTokenBecomesTokenValidException() throws Exception {
        // standIn() is called only to start the server and set the gateway system property before
        // TopicViewModel builds its request.
        TestHost.standIn();
        Utils.init(RuntimeEnvironment.getApplication());
        LoginInfo wrong = new LoginInfo();
        wrong.setToken("not-a-token");
        LoginInfoCache.putLoginInfoToken(wrong);
        // The gateway rejects the unknown token, and the reply surfaces as TokenValidException
        // rather than a plain RxException.
        assertFails(new TopicViewModel().ipInfo(), TokenValidException.class);
    }

    @Test
    public void badSiteIdsGiveZero() {
        // fastjson accepts the single-quoted JSON. A non-numeric website id and a missing company
        // id both read as 0, while the strings '34' and '12' parse to 34 and 12.
        FGIM.getInstance().setConfig(JSON.parseObject("{'website':{'id':'abc'},'company':{}}"));
        assertEquals(0, FGIM.getInstance().getWebsiteId());
        assertEquals(Integer.valueOf(0), FGIM.getInstance().getCompanyId());
        FGIM.getInstance().setConfig(JSON.parseObject("{'website':{'id':'34'},'company':{'id':'12'}}"));
        assertEquals(34, FGIM.getInstance().getWebsiteId());
        assertEquals(Integer.valueOf(12), FGIM.getInstance().getCompanyId());
    }

    /**
     * blockingFirst rethrows the stream's error. Only RuntimeException is caught and checked
     * directly, so the expected type must itself be unchecked: a checked error arrives wrapped,
     * and the instance check on the wrapper fails. A stream that emits instead of failing ends in
     * AssertionError.
     */
    static void assertFails(Flowable<?> flowable, Class<? extends Throwable> type) {
        try {
            flowable.blockingFirst();
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), type.isInstance(e));
            return;
        }
        throw new AssertionError("no error");
    }
}
