/*
 * Drives the chat SDK end to end under Robolectric against an XMPP server that the second-login
 * test reaches on 127.0.0.1. Each test connects or joins an agent's room through TestHost, then
 * acts through FGIM, MessageSender, the view models, raw stanzas or scripted agent actions
 * (TestHost.agent). It then waits with TestHost.await for recorder callbacks, EventBus events,
 * stored rows or what the server got. The class itself subscribes to EventBus in setUp and
 * collects revoke, logout and send-error events in events. tearDown unregisters it and calls
 * TestHost.reset after every test.
 */
package cn.valvavio.imsdk.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import cn.valvavio.apilibrary.base.LogOutEvent;
import cn.valvavio.apilibrary.base.LoginInfoCache;
import cn.valvavio.apilibrary.base.bean.LoginInfo;
import cn.valvavio.imsdk.im.base.BaseXmppViewModel;
import cn.valvavio.imsdk.im.base.IQRoomThemeReceive;
import cn.valvavio.imsdk.im.base.MessageSender;
import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.db.dao.MessageTableConverter;
import cn.valvavio.imsdk.im.db.dao.MessageTableHelper;
import cn.valvavio.imsdk.im.event.ReceiveRemoteChehuiEvent;
import cn.valvavio.imsdk.im.event.SendErrorEvent;
import cn.valvavio.imsdk.im.iq.IQChehuiMessage;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.RoomInfo;
import cn.valvavio.imsdk.im.message.SetJoinQueue;
import cn.valvavio.imsdk.im.model.MainChatViewModel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String WORKGROUP = "12@workgroup.imvendor.example";
    /**
     * EventBus delivers on the posting thread, which can be a background thread while the test
     * thread polls this list, so the list has to be safe for concurrent use.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onRevoke(ReceiveRemoteChehuiEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onLogOut(LogOutEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onSendError(SendErrorEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        TestHost.reset();
    }

    private static String room() {
        // Reads UserCache on each call, so it follows a room that a test sets with
        // UserCache.setRoom.
        return UserCache.getRoom().getRoomId();
    }

    private static XMPPTCPConnection connection() {
        return FGIM.getInstance().getXMPPTcpConnection();
    }

    private static boolean agentGot(String text) throws Exception {
        // Matches the text anywhere in the string form of the server's inbox for the current room,
        // so it can also find message ids and raw XML such as a receipt element.
        return TestHost.standIn().inbox(room()).toString().contains(text);
    }

    @Test
    public void toChatQueuesAndJoinsTheAgentsRoom() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        // The recorder saw queue position 1 before the join. The joined room must be a conference
        // room and must be the room that both FGIM and UserCache report.
        assertEquals(1, recorder.lineUps.get(0).getPosition());
        RoomInfo roomInfo = recorder.joined.get(0);
        assertTrue(roomInfo.getRoomId().endsWith("@conference.imvendor.example"));
        assertEquals("agent1@imvendor.example", roomInfo.getAgent());
        assertEquals(roomInfo.getRoomId(), FGIM.getInstance().getRoom().getRoomId());
        assertEquals(roomInfo.getRoomId(), room());

        List<Stanza> sent = new CopyOnWriteArrayList<>();
        // The listener catches only SetJoinQueue stanzas sent from now on. The second toChat call
        // must carry the local part of the room id; for example, room7 inside
        // <value>room7</value>.
        connection().addStanzaSendingListener(sent::add, stanza -> stanza instanceof SetJoinQueue);
        FGIM.getInstance().toChat(null);
        TestHost.await("SetJoinQueue", () -> !sent.isEmpty());
        assertTrue(sent.get(0).toXML().toString().contains("<value>" + roomInfo.getRoomId().split("@")[0] + "</value>"));
        // The pause gives a late join failure from the second toChat time to reach the recorder
        // before the check that none came.
        Thread.sleep(300);
        assertTrue(recorder.joinFailures.isEmpty());

        // A room that hides its occupants' JIDs sends items without one.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection()).getMultiUserChat(JidCreate.entityBareFrom(room()));
        XMPPJoinSuccess joinSuccess = new XMPPJoinSuccess(connection(), null, muc.getRoom(), muc);
        muc.addParticipantListener(joinSuccess);
        joinSuccess.processPresence(presence(room() + "/agent1", "", "<x xmlns='http://jabber.org/protocol/muc#user'><item affiliation='none' role='participant'/></x>"));
        // Removing returns false because processPresence had already removed this listener itself
        // after the presence that carried no jid.
        assertFalse(muc.removeParticipantListener(joinSuccess));

        // Once the connection is shut down, toChat can no longer join, so it must report a join
        // failure to the recorder.
        connection().instantShutdown();
        FGIM.getInstance().toChat(null);
        TestHost.await("join failure", () -> !recorder.joinFailures.isEmpty());
    }

    @Test
    public void sentTextReachesTheAgentAndIsStored() throws Exception {
        TestHost.joinRoom();
        MessageTable row = FGIM.getInstance().sendTextMessage("你好");
        // The row comes back at once with send status 1. The stored row and its sent flag appear
        // later, which is why the checks below wait.
        assertEquals(1, row.getSendStatus());
        TestHost.await("agent got it", () -> agentGot("你好"));
        TestHost.await("stored", () -> MessageTableHelper.query_singId(row.getId()) != null);
        assertTrue(MessageTableHelper.query_singId(row.getId()).getSend());

        // a resend goes out under a new id
        String firstId = row.getId();
        // The resend changes the id on the same row object, so the next wait looks for the new id
        // at the agent.
        MessageSender.sendResendMessage(row);
        assertNotEquals(firstId, row.getId());
        TestHost.await("resent", () -> agentGot(row.getId()));

        connection().instantShutdown();
        // With no connection, sendTextMessage returns null instead of a row.
        assertNull(FGIM.getInstance().sendTextMessage("离线"));
    }

    @Test
    public void agentTextsAreStoredAndReportedButOwnTextsAreNot() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        // The visitor's own text goes first, so the count of exactly two received messages shows
        // that it is not reported as received.
        FGIM.getInstance().sendTextMessage("mine");
        // The received message's time must fall between this moment and the check.
        long before = System.currentTimeMillis();
        TestHost.agent("say", "room", room(), "text", "一");
        TestHost.agent("say", "room", room(), "text", "二");
        TestHost.await("two messages", () -> recorder.received.size() == 2);
        // each message is handled on its own io thread, so the two may arrive in either order
        assertEquals(new HashSet<>(Arrays.asList("一", "二")), recorder.received.stream().map(MessageTable::getContent).collect(Collectors.toSet()));
        // get(1) is whichever message arrived second; the check holds for either order.
        long time = Long.parseLong(recorder.received.get(1).getTime());
        assertTrue(time >= before && time <= System.currentTimeMillis());
        TestHost.await("stored", () -> MessageTableHelper.query_singId(recorder.received.get(1).getId()) != null);
        // getSend false marks the stored row as received, not sent by the visitor.
        assertFalse(MessageTableHelper.query_singId(recorder.received.get(1).getId()).getSend());
    }

    @Test
    public void receiptsMarkMessagesReadBothWays() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        MessageTable row = FGIM.getInstance().sendTextMessage("read me");
        TestHost.await("receipt", () -> !recorder.read.isEmpty());
        // The server's read receipt reaches the recorder with the sent row's id, and the stored
        // row then moves to send status 4.
        assertEquals(row.getId(), recorder.read.get(0).getId());
        TestHost.await("status 4", () -> MessageTableHelper.query_singId(row.getId()).getSendStatus() == 4);

        TestHost.agent("say", "room", room(), "text", "hi");
        TestHost.await("message", () -> !recorder.received.isEmpty());
        String id = recorder.received.get(0).getId();
        FGIM.getInstance().sendAleadyReadMessage(recorder.received.get(0));
        // The receipt sent for the agent's message must reach the agent as a receipts element that
        // carries that message's id.
        TestHost.await("agent got the receipt", () -> agentGot("<received xmlns='urn:xmpp:receipts' id='" + id + "'"));
    }

    @Test
    public void allReadIsAnsweredAndAnErrorReachesEveryListener() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        TestHost.agent("say", "room", room(), "text", "hi");
        FGIM.getInstance().allRead();
        // TestHost.agent("rooms") returns the server's rooms as JSON; the wait ends once the
        // current room shows read 1.
        TestHost.await("read", () -> ((JSONArray) TestHost.agent("rooms")).stream()
                .anyMatch(r -> ((JSONObject) r).getString("room").equals(room()) && ((JSONObject) r).getIntValue("read") == 1));
        assertTrue(recorder.errors.isEmpty());

        // This recorder never joins a room, yet it must still get the error that allRead raises
        // for a room unknown to the server, as the first recorder does.
        TestHost.Recorder second = new TestHost.Recorder();
        RoomInfo unknown = new RoomInfo();
        unknown.setRoomId("nosuchroom@conference.imvendor.example");
        UserCache.setRoom(unknown);
        FGIM.getInstance().allRead();
        TestHost.await("errors", () -> !recorder.errors.isEmpty() && !second.errors.isEmpty());
    }

    @Test
    public void revokedMessagesAreDeleted() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        TestHost.agent("say", "room", room(), "text", "oops");
        TestHost.await("message", () -> !recorder.received.isEmpty());
        String id = recorder.received.get(0).getId();
        TestHost.await("stored", () -> MessageTableHelper.query_singId(id) != null);
        TestHost.agent("revoke", "room", room(), "id", id);
        // Revoking the stored agent message must give exactly one revoke event with its id and
        // delete the stored row.
        TestHost.await("revoke event", () -> events.size() == 1);
        assertEquals(id, ((ReceiveRemoteChehuiEvent) events.get(0)).getId());
        assertNull(MessageTableHelper.query_singId(id));

        MessageTable row = FGIM.getInstance().sendTextMessage("mine");
        TestHost.await("stored", () -> MessageTableHelper.query_singId(row.getId()) != null);
        // The revoke IQ for the visitor's own message goes to the workgroup address. It must
        // likewise give a second event and remove that row.
        IQChehuiMessage revoke = new IQChehuiMessage(room(), row.getId());
        revoke.setTo(JidCreate.from(WORKGROUP));
        connection().sendIqRequestAndWaitForResponse(revoke);
        TestHost.await("own revoke", () -> events.size() == 2 && MessageTableHelper.query_singId(row.getId()) == null);
    }

    @Test
    public void closedSessionReachesOnOutRomm() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        TestHost.agent("close", "room", room());
        // A close by the agent must report the current room through the recorder's leftRooms.
        TestHost.await("left", () -> !recorder.leftRooms.isEmpty());
        assertEquals(room(), recorder.leftRooms.get(0));
    }

    @Test
    public void secondLoginOfTheAccountKicksTheFirstOff() throws Exception {
        TestHost.connect();
        LoginInfo login = LoginInfoCache.getLoginInfoToken();
        // A second connection logs in with the IM name and password from the cached login. The
        // first session must then post a LogOutEvent through EventBus.
        XMPPTCPConnection second = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("imvendor.example").setHost("127.0.0.1").setPort(TestHost.standIn().getXmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(login.getImName(), login.getImPassword()).build());
        second.connect().login();
        TestHost.await("kickoff", () -> events.stream().anyMatch(e -> e instanceof LogOutEvent));
        // Only the second connection is closed here; the first one is left to tearDown.
        second.disconnect();
    }

    @Test
    public void messageToARoomTheVisitorIsNotInComesBackAsAnError() throws Exception {
        TestHost.connect();
        RoomInfo other = new RoomInfo();
        other.setRoomId("room999@conference.imvendor.example");
        // The cached room is one the visitor never joined. The send must come back as a
        // SendErrorEvent carrying the row's id, that room as the sender and a non-empty error
        // text.
        UserCache.setRoom(other);
        MessageTable row = FGIM.getInstance().sendTextMessage("lost");
        TestHost.await("error event", () -> !events.isEmpty());
        SendErrorEvent error = (SendErrorEvent) events.get(0);
        assertEquals(row.getId(), error.getId());
        assertEquals(other.getRoomId(), error.getFrom());
        assertFalse(error.getText().isEmpty());
    }

    @Test
    public void systemMessageIsAnsweredAndArrivesInTheRoom() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        List<Object> results = new CopyOnWriteArrayList<>();
        // The JSON body has status system. The test waits for both the IQ answer and the message
        // arriving in the room, then checks that the server's room history holds the text.
        new MainChatViewModel().sendTempletaIq(room(), "{\"msgType\":\"1\",\"content\":\"系统\",\"status\":\"system\"}").subscribe(results::add);
        TestHost.await("answer", () -> !results.isEmpty());
        TestHost.await("message", () -> !recorder.received.isEmpty());
        assertEquals("系统", recorder.received.get(0).getContent());
        assertTrue(TestHost.standIn().roomMessages(room()).get(0).contains("系统"));
    }

    @Test
    public void hostViewModelGetsIqRepliesUntilCleared() throws Exception {
        TestHost.joinRoom();
        ViewModelStore store = new ViewModelStore();
        // Getting the view model from a ViewModelProvider over a fresh store lets store.clear()
        // call its onCleared later.
        BaseXmppViewModel viewModel = new ViewModelProvider(store, new ViewModelProvider.NewInstanceFactory()).get(BaseXmppViewModel.class);
        List<Stanza> replies = new CopyOnWriteArrayList<>();
        Ping ping = new Ping(JidCreate.domainBareFrom("imvendor.example"));
        // Both replies, the ping answer and the room-member list, must reach the callbacks given
        // to sendStanze.
        viewModel.sendStanze(ping, replies::add);
        IQ query = new IQRoomMember();
        query.setTo(JidCreate.from(UserCache.getRoom().getRoomId()));
        viewModel.sendStanze(query, replies::add);
        connection().sendStanza(ping);
        connection().sendStanza(query);
        TestHost.await("replies", () -> replies.size() == 2);
        IQRoomMember members = (IQRoomMember) replies.stream().filter(r -> r instanceof IQRoomMember).findFirst().get();
        // The member list has two entries, and one of them is the agent with its nickname.
        assertEquals(2, members.list.size());
        assertTrue(members.list.stream().anyMatch(m -> "agent1@imvendor.example".equals(m.getJid()) && "小王".equals(m.getNickname())));

        // Clearing the store clears the view model, so the reply to a later ping must not reach
        // its callback and the count stays at 2.
        store.clear();
        Ping later = new Ping(JidCreate.domainBareFrom("imvendor.example"));
        connection().sendIqRequestAndWaitForResponse(later);
        assertEquals(2, replies.size());
    }

    @Test
    public void registeredProviderParsesRoomThemes() throws Exception {
        TestHost.connect();
        // The raw IQ is parsed through the provider registered once connected. The JSON text
        // inside the message child must give a non-null theme bean.
        IQRoomThemeReceive theme = PacketParserUtils.parseStanza("<iq type='set' id='2'><message xmlns='jabber:client'>{\"theme\":\"blue\"}</message></iq>");
        assertNotNull(theme.getRoomThemeBean());
    }

    @Test
    public void presenceListenerJoinsAndLeavesOnlyForItsOwnCases() throws Exception {
        TestHost.Recorder recorder = TestHost.connect();
        String self = MessageTableConverter.getConnectionUser();
        XMPPPresenceListener listener = XMPPPresenceListener.getInstance();
        // Presence extension template; the three placeholders are the role, the anonymous flag and
        // the occupant jid.
        String x = "<x xmlns='valvavio:muc:user'><item role='%s' anonymous='%s' jid='%s'/></x>";
        // None of these may join or leave: a moderator, an anonymous participant, and an
        // unavailable presence for a jid other than the visitor's.
        listener.processStanza(presence("room5@conference.imvendor.example/a", "", String.format(x, "moderator", "false", "agent1@imvendor.example")));
        listener.processStanza(presence("room5@conference.imvendor.example/a", "", String.format(x, "participant", "true", "agent1@imvendor.example")));
        listener.processStanza(presence("room5@conference.imvendor.example/a", " type='unavailable'", String.format(x, "participant", "false", "other@imvendor.example")));
        TestHost.idle();
        assertTrue(recorder.joined.isEmpty() && recorder.leftRooms.isEmpty());

        // A non-anonymous participant presence from the agent joins the room once, even when it is
        // repeated. The cached room takes the visitor's own connection user as imId.
        listener.processStanza(presence("room5@conference.imvendor.example/a", "", String.format(x, "participant", "false", "agent1@imvendor.example")));
        listener.processStanza(presence("room5@conference.imvendor.example/a", "", String.format(x, "participant", "false", "agent1@imvendor.example")));
        TestHost.idle();
        assertEquals(1, recorder.joined.size());
        assertEquals("room5@conference.imvendor.example", UserCache.getRoom().getRoomId());
        assertEquals(self, UserCache.getRoom().getImId());

        // An unavailable presence with the visitor's own jid leaves the room. The check runs at
        // once, without TestHost.idle.
        listener.processStanza(presence("room5@conference.imvendor.example/v", " type='unavailable'", String.format(x, "participant", "false", self)));
        assertEquals("room5@conference.imvendor.example", recorder.leftRooms.get(0));
    }

    private static Presence presence(String from, String type, String x) throws Exception {
        // type is either empty or an attribute with a leading space, such as type='unavailable'.
        return PacketParserUtils.parseStanza("<presence from='" + from + "'" + type + ">" + x + "</presence>");
    }

    @Test
    public void resultFilterAcceptsErrorRepliesToTheSentIq() throws Exception {
        TestHost.connect();
        Ping ping = new Ping(JidCreate.domainBareFrom("imvendor.example"));
        // The filter accepts an error reply with the ping's stanza id even when it comes from
        // another host. It rejects an error reply with a different id.
        SessionsResultFilter filter = new SessionsResultFilter(ping, connection());
        IQ error = PacketParserUtils.parseStanza("<iq type='error' id='" + ping.getStanzaId() + "' from='other.example'><ping xmlns='urn:xmpp:ping'/>"
                + "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        assertTrue(filter.accept(error));
        IQ otherId = PacketParserUtils.parseStanza("<iq type='error' id='x1' from='imvendor.example'>"
                + "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        assertFalse(filter.accept(otherId));
    }

    @Test
    public void serverMessageXmlIsParsedIntoARow() throws Exception {
        // The row takes its id, its full from address with the resource, and its time from the
        // XML, and its file name from the JSON body. It is marked as not sent.
        MessageTable row = MessageTableConverter.parseGroupChatMessageTable("<message from='room1@conference.imvendor.example/agent1' id='m7' type='groupchat'>"
                + "<body>{\"msgType\":\"3\",\"content\":\"http://x/f.pdf\",\"status\":\"agent\",\"fileName\":\"f.pdf\"}</body>"
                + "<addresses xmlns='http://jabber.org/protocol/address'><address type='ofrom' jid='agent1@imvendor.example'/></addresses>"
                + "<time xmlns='valvavio:message:time'>1700000000000</time></message>");
        assertEquals("m7", row.getId());
        assertEquals("room1@conference.imvendor.example/agent1", row.getRoomId());
        assertEquals("1700000000000", row.getTime());
        assertEquals("f.pdf", row.getFileName());
        assertFalse(row.getSend());
        // A stanza that is not a message gives null instead of a row.
        assertNull(MessageTableConverter.parseGroupChatMessageTable("<presence from='a@b'/>"));

        String noType = "{\"content\":\"hi\",\"status\":\"agent\"}";
        // A body without msgType gives msgType 0.
        assertEquals(0, MessageTableConverter.parseGroupChatMessageTable("<message from='room1@conference.imvendor.example/agent1' id='m8' type='groupchat'><body>" + noType
                + "</body><addresses xmlns='http://jabber.org/protocol/address'><address type='ofrom' jid='agent1@imvendor.example'/></addresses>"
                + "<time xmlns='valvavio:message:time'>1700000000000</time></message>").getMsgType());
        // The stanza has no body, so the content comes from the JSON string passed in.
        assertEquals("hi", MessageTableConverter.getGroupChatReceiveMessage(PacketParserUtils.parseStanza("<message from='room1@conference.imvendor.example/agent1' id='m9'/>"), noType, "x", null).getContent());
    }
}
