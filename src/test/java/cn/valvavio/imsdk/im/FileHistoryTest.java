/*
 * Tests the features that work on top of a joined room: file upload and send, server-side history,
 * agent info, the guest form, website templates, the notice broadcast and the unwrapping of
 * gateway replies. File tests write real files into the app's cache dir and pass them to
 * FGIM.sendFileMessage with a FileRecorder. They then wait until the recorder holds a final row
 * and compare it with what the StandIn backend stored: the object bytes and the agent's inbox.
 * Most tests start from TestHost.joinRoom, and tearDown resets the SDK so no room or login carries
 * into the next test.
 */
package cn.valvavio.imsdk.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.valvavio.apilibrary.base.BaseDataBean;
import cn.valvavio.apilibrary.base.exception.RxException;
import cn.valvavio.apilibrary.base.exception.TokenValidException;
import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.db.dao.MessageTableHelper;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.MsgType;
import cn.valvavio.imsdk.im.message.OnAgentInfoListener;
import cn.valvavio.imsdk.im.message.OnGetOfflineHistoryListener;
import cn.valvavio.imsdk.im.message.OnRequestListener;
import cn.valvavio.imsdk.im.message.OnSendFileListener;
import cn.valvavio.imsdk.im.model.ImViewModel;
import cn.valvavio.imsdk.im.oss.OssService;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Flowable;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class FileHistoryTest {

    @After
    public void tearDown() throws Exception {
        // reset also closes every room still open on StandIn; joinRoom leaves one open.
        TestHost.reset();
    }

    /** Records the callbacks of one file send. */
    static class FileRecorder implements OnSendFileListener {
        /**
         * Callback names in arrival order, in a copy-on-write list because upload callbacks may
         * come from threads other than the test's.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Set only by onSuccess or onFailure, so a non-null value marks the end of a send. It is
         * volatile because send() polls it from the test thread.
         */
        volatile MessageTable row;

        @Override
        public void onStart(MessageTable messageTable) {
            calls.add("start");
        }

        @Override
        public void onProgress(MessageTable messageTable, long progress, long total) {
            calls.add("progress");
        }

        @Override
        public void onSuccess(MessageTable messageTable) {
            row = messageTable;
            calls.add("success");
        }

        @Override
        public void onFailure(MessageTable messageTable) {
            row = messageTable;
            calls.add("failure");
        }
    }

    /**
     * Each byte is i*31 truncated to a byte (for i = 9, 279 is stored as 23), so the content
     * varies and any reordered or dropped byte shows up in the comparison.
     */
    private static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static FileRecorder send(File file, MsgType type) throws Exception {
        FileRecorder recorder = new FileRecorder();
        FGIM.getInstance().sendFileMessage(file, type.getValue(), recorder);
        // Waits for the final callback; start and progress alone leave row null.
        TestHost.await("upload end", () -> recorder.row != null);
        return recorder;
    }

    @Test
    public void filesAreUploadedToOssAndSentToTheRoom() throws Exception {
        TestHost.joinRoom();
        File image = file("photo.png", 20000);
        // The calls must begin with start, include at least one progress and end with success.
        FileRecorder recorder = send(image, MsgType.image);
        assertEquals("start", recorder.calls.get(0));
        assertTrue(recorder.calls.contains("progress"));
        assertEquals("success", recorder.calls.get(recorder.calls.size() - 1));
        String url = recorder.row.getContent();
        // The success row's content is the uploaded object's URL, which keeps the file's
        // extension.
        assertTrue(url, url.startsWith("https://febookpic.oss-cn-hangzhou.aliyuncs.com/") && url.endsWith(".png"));
        // The object key is everything after ".com" in the URL; StandIn returns the bytes stored
        // under it, and they must equal the file's bytes.
        assertArrayEquals(Files.readAllBytes(image.toPath()), TestHost.standIn().object(url.substring(url.indexOf(".com") + 4)));
        // sendStatus 1 marks a sent file here, and 2 a failed one, as in the missing-file case
        // below.
        assertEquals(1, recorder.row.getSendStatus());
        String id = recorder.row.getId();
        // The row id must reach the room's inbox on StandIn, showing the URL was also sent as a
        // chat message, and the same id must be stored locally.
        TestHost.await("agent got the image", () -> TestHost.standIn().inbox(UserCache.getRoom().getRoomId()).toString().contains(id));
        TestHost.await("stored", () -> MessageTableHelper.query_singId(id) != null);

        FileRecorder document = send(file("report.pdf", 3000), MsgType.file);
        // getFileType holds the extension without its dot.
        assertEquals("pdf", document.row.getFileType());
        TestHost.await("agent got the file", () -> TestHost.standIn().inbox(UserCache.getRoom().getRoomId()).toString().contains("report.pdf"));

        // A path that does not exist still ends in onFailure instead of an exception, with
        // sendStatus 2.
        FileRecorder missing = send(new File(image.getParent(), "gone.png"), MsgType.image);
        assertEquals("failure", missing.calls.get(missing.calls.size() - 1));
        assertEquals(2, missing.row.getSendStatus());
    }

    @Test
    public void filesOfFiveMegabytesOrSentOfflineGetOnlyAFailure() throws Exception {
        TestHost.joinRoom();
        FileRecorder large = new FileRecorder();
        // 5 * 1024 * 1024 = 5242880 bytes. This file is refused with a single failure callback,
        // without start or progress.
        FGIM.getInstance().sendFileMessage(file("big.bin", 5 * 1024 * 1024), MsgType.file.getValue(), large);
        // The second file is tiny, but the connection is shut down before it is sent, so it too
        // gets only a failure. The await wants exactly two calls in total across both recorders.
        FGIM.getInstance().getXMPPTcpConnection().instantShutdown();
        FileRecorder offline = new FileRecorder();
        FGIM.getInstance().sendFileMessage(file("small.bin", 10), MsgType.file.getValue(), offline);
        TestHost.await("both refused", () -> large.calls.size() + offline.calls.size() == 2);
        assertEquals("[failure] [failure]", large.calls + " " + offline.calls);
    }

    @Test
    public void ossNamesAreUniqueAndKeepTheExtension() {
        // The name keeps the extension with its case, differs between two calls for the same file,
        // and has no dot when the file has no extension.
        String name = OssService.getOssName(new File("a/b/photo.JPG"));
        assertTrue(name, name.endsWith(".JPG"));
        assertNotEquals(name, OssService.getOssName(new File("a/b/photo.JPG")));
        assertFalse(OssService.getOssName(new File("README")).contains("."));
    }

    @Test
    public void serverHistoryIsParsedOldestFirst() throws Exception {
        TestHost.Recorder recorder = TestHost.joinRoom();
        String room = UserCache.getRoom().getRoomId();
        // The guest's message is sent first, then two agent lines come through StandIn's say call.
        // Waiting for both in received ensures the server holds all three before history is asked
        // for.
        FGIM.getInstance().sendTextMessage("{v1}");
        TestHost.await("agent got it", () -> TestHost.standIn().inbox(room).size() == 1);
        TestHost.agent("say", "room", room, "text", "a1");
        TestHost.agent("say", "room", room, "text", "a2");
        TestHost.await("received", () -> recorder.received.size() == 2);

        List<List<MessageTable>> pages = new CopyOnWriteArrayList<>();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        OnGetOfflineHistoryListener listener = new OnGetOfflineHistoryListener() {
            @Override
            public void onSuccess(List<MessageTable> list) {
                pages.add(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                failures.add(throwable);
            }
        };
        // The time bound is one second in the future, in milliseconds, so all three messages count
        // as older.
        FGIM.getInstance().getMsgListFromServer(room, String.valueOf(System.currentTimeMillis() + 1000), listener);
        TestHost.await("history", () -> !pages.isEmpty());
        List<MessageTable> page = pages.get(0);
        assertEquals(3, page.size());
        // The page comes oldest first: index 0 is the guest's own message (getSend true) and index
        // 2 the last agent line. An agent row's room id may carry a resource after "/", so only
        // the bare part is compared.
        assertEquals("{v1}", page.get(0).getContent());
        assertTrue(page.get(0).getSend());
        assertEquals("a2", page.get(2).getContent());
        assertEquals(room, page.get(2).getRoomId().split("/")[0]);

        // An unknown room reaches onFailure instead of onSuccess.
        FGIM.getInstance().getMsgListFromServer("nosuchroom@conference.imvendor.example", "0", listener);
        TestHost.await("failure", () -> !failures.isEmpty());
    }

    @Test
    public void agentInfoComesForTheRoomsAgentAndNeedsARoom() throws Exception {
        TestHost.joinRoom();
        List<Object> answers = new CopyOnWriteArrayList<>();
        OnAgentInfoListener listener = new OnAgentInfoListener() {
            @Override
            public void onAgentInfo(JSONObject jsonObject) {
                answers.add(jsonObject);
            }

            @Override
            public void onError(Throwable throwable) {
                answers.add(throwable);
            }
        };
        FGIM.getInstance().getAgentInfo(listener);
        TestHost.await("agent info", () -> !answers.isEmpty());
        assertEquals("小王", ((JSONObject) answers.get(0)).getString("nickName"));

        // After UserCache.clear there is no room. The assertion follows without an await, so the
        // RxException reaches onError before getAgentInfo returns.
        UserCache.clear();
        FGIM.getInstance().getAgentInfo(listener);
        assertTrue(answers.get(1) instanceof RxException);
    }

    @Test
    public void guestFormIsStoredAndAFailureReachesOnError() throws Exception {
        TestHost.joinRoom();
        List<Object> answers = new CopyOnWriteArrayList<>();
        OnRequestListener listener = new OnRequestListener() {
            @Override
            public void onSuccess() {
                answers.add("ok");
            }

            @Override
            public void onError(Throwable throwable) {
                answers.add(throwable);
            }
        };
        JSONObject form = new JSONObject();
        form.put("phone", "13800000000");
        FGIM.getInstance().updateGuestCollectionForm(form, listener);
        TestHost.await("form", () -> !answers.isEmpty());
        assertEquals("ok", answers.get(0));
        String im = UserCache.getImJid().split("@")[0];
        // StandIn stores the form's JSON string under the guest JID's local part, the text before
        // "@".
        assertEquals("{\"phone\":\"13800000000\"}", TestHost.standIn().forms.get(im));

        // With the room set to null, the same form update ends in onError.
        FGIM.getInstance().setRoom(null);
        FGIM.getInstance().updateGuestCollectionForm(form, listener);
        TestHost.await("error", () -> answers.size() == 2);
        assertTrue(answers.get(1) instanceof Throwable);
    }

    @Test
    public void websiteTemplatesComeForAKnownWebsiteOnly() throws Exception {
        TestHost.connect();
        ImViewModel viewModel = new ImViewModel();
        // For website 34 StandIn returns two templates. For 99 the unwrap turns the reply into an
        // RxException.
        assertEquals(2, viewModel.unWrapReponseFlowable(ImViewModel.getApiService().templateByWebsiteId(
                viewModel.handlerRequestData(Collections.singletonMap("websiteId", "34")))).blockingFirst().getResult().size());
        ConnectionTest.assertFails(viewModel.unWrapReponseFlowable(ImViewModel.getApiService().templateByWebsiteId(
                viewModel.handlerRequestData(Collections.singletonMap("websiteId", "99")))), RxException.class);
    }

    @Test
    public void noticeBroadcastClearsNotificationsAndLaunchesTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        com.blankj.utilcode.util.Utils.init(app);
        // Robolectric's package manager knows no launcher activity by default, so one is
        // registered with a MAIN/LAUNCHER filter; the broadcast is expected to start it.
        ComponentName launcher = new ComponentName(app, "cn.valvavio.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());

        // An unrelated action leaves the notification in place.
        app.sendBroadcast(new Intent("com.other.action"));
        TestHost.idle();
        assertEquals(1, shadowOf(notifications).size());

        // Only "com.notice.myNotice" cancels the notifications and starts the launcher activity.
        app.sendBroadcast(new Intent("com.notice.myNotice"));
        TestHost.idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void gatewayRepliesAreUnwrappedByTheirCodes() {
        ImViewModel viewModel = new ImViewModel();
        // An HTTP 502 error response has no body bean and becomes an RxException.
        ConnectionTest.assertFails(viewModel.unWrapReponseFlowable(Flowable.just(Response.<BaseDataBean<String>>error(502,
                ResponseBody.create(MediaType.parse("text/plain"), "bad gateway")))), RxException.class);
        // Inside a successful HTTP response, bean code 400 gives RxException and 401 gives
        // TokenValidException, each carrying the bean's message. Code 200 unwraps to the data.
        assertFails(viewModel, 400, "unknown agent", RxException.class);
        assertFails(viewModel, 401, "token invalid", TokenValidException.class);
        BaseDataBean<String> ok = new BaseDataBean<>();
        ok.setCode(200);
        ok.setData("data");
        assertEquals("data", viewModel.unWrapReponseFlowable(Flowable.just(Response.success(ok))).blockingFirst());
    }

    /**
     * Wraps a bean with the given code in a successful HTTP response and checks both the error
     * type and that the message is passed through unchanged.
     */
    private static void assertFails(ImViewModel viewModel, int code, String message, Class<? extends Throwable> type) {
        BaseDataBean<String> bean = new BaseDataBean<>();
        bean.setCode(code);
        bean.setMessage(message);
        try {
            viewModel.unWrapReponseFlowable(Flowable.just(Response.success(bean))).blockingFirst();
        } catch (RuntimeException e) {
            assertTrue(type.isInstance(e));
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("no error");
    }
}
