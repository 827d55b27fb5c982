/*
 * Keeps one process-wide chat session for a customer-service conversation over XMPP. It starts and
 * binds XmppService, holds the config, IP info, topic and room state, and sends events out to the
 * registered listeners. init must run first: it stores the context, sets up the database and the
 * Alibaba OSS upload service, and then starts the service, reconnects it, or checks it with a
 * ping. toChat joins a service queue with a custom IQ, and the send methods build MessageTable
 * rows through MessageSender; file sends upload to OSS before the success message goes out.
 * Several requests run on an RxJava io scheduler and return to the Android main thread, and their
 * disposables are collected so that destroy can cancel them.
 */
package cn.valvavio.imsdk.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cn.valvavio.apilibrary.base.MyResourceSubscriber;
import cn.valvavio.apilibrary.base.exception.RxException;
import cn.valvavio.imsdk.R;
import cn.valvavio.imsdk.im.base.MessageSender;
import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.db.FGDBHelper;
import cn.valvavio.imsdk.im.db.dao.MessageTableConverter;
import cn.valvavio.imsdk.im.db.sync.MessageTableDbHelper;
import cn.valvavio.imsdk.im.interfac.OnFgImListener;
import cn.valvavio.imsdk.im.message.JoinQueueField;
import cn.valvavio.imsdk.im.message.JoinQueueIQ;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.OnAgentInfoListener;
import cn.valvavio.imsdk.im.message.OnGetOfflineHistoryListener;
import cn.valvavio.imsdk.im.message.OnRequestListener;
import cn.valvavio.imsdk.im.message.OnSendFileListener;
import cn.valvavio.imsdk.im.message.PresenceType;
import cn.valvavio.imsdk.im.message.RoomInfo;
import cn.valvavio.imsdk.im.message.SetJoinQueue;
import cn.valvavio.imsdk.im.message.TopicBean;
import cn.valvavio.imsdk.im.model.MainChatViewModel;
import cn.valvavio.imsdk.im.oss.OssService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

/**
 * XmppManager
 *
 */
public class FGIM {
    private static final String TAG = "XmppManager";

    /**
     * Volatile, so that the double-checked locking in getInstance never hands out a partly built
     * object to another thread.
     */
    private static volatile FGIM INSTANCE = null;

    private Context context;

    private String imMark;
    private List<OnFgImListener> onFgImListeners = new CopyOnWriteArrayList<>();

    /**
     * Starts as unavailable and is reset to it by destroy; only setPresenceType changes it in
     * between.
     */
    private String presenceType = PresenceType.unavailable;

    private ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or destroy; isConnection
     * and getXMPPTcpConnection check it for that reason.
     */
    private XmppService xmppService;

    private FGIM() {

    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static FGIM getInstance() {
        if (INSTANCE == null) {
            synchronized (FGIM.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FGIM();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Needs setConfig to have been called first. With config null, the lambda throws before the
     * try block, so that error reaches MyResourceSubscriber and not the listeners. The room comes
     * from UserCache here, not from the room field.
     */
    public void toChat(TopicBean topicBean) {
        Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .doOnNext(o -> {


                    String imJid = UserCache.getImJid();
                    EntityJid connectionUser = JidCreate.entityFrom(imJid);
                    String domain = connectionUser.getDomain().toString();

                    String id = config.getJSONObject("company").getString("id");
                    List<JoinQueueField> fields = new ArrayList<>();
                    String template = config.getString("assignRuleId");
                    fields.add(new JoinQueueField("template", template));

                    EntityJid queue = JidCreate.entityFrom(id + "@workgroup." + domain);
                    String websiteId = config.getJSONObject("website").getString("id");


                    IQ iq;
                    RoomInfo room = UserCache.getRoom();
                    MainChatViewModel mainChatViewModel = new MainChatViewModel();
                    JSONObject jsonObject = mainChatViewModel.getGuestInfo();
                    fields.add(new JoinQueueField("subject", JSON.toJSONString(jsonObject)));
                    // With a cached room, SetJoinQueue sends the room and agent local parts so the
                    // existing room is used again. Without one, JoinQueueIQ is sent, with the
                    // topic name added only when a topic is given.
                    if (room != null) {
                        BareJid roomjid = JidCreate.bareFrom(room.getRoomId());
                        Localpart roomLocalpart = roomjid.getLocalpartOrNull();
                        String roomName = roomLocalpart.asUnescapedString();
                        fields.add(new JoinQueueField("room", roomName));

                        BareJid agent = JidCreate.bareFrom(room.getAgent());
                        Localpart agentLocalpart = agent.getLocalpartOrNull();
                        String agentName = agentLocalpart.asUnescapedString();
                        fields.add(new JoinQueueField("agent", agentName));

                        iq = new SetJoinQueue(queue, connectionUser, websiteId, fields);
                    } else {

                        if (topicBean != null) {
                            fields.add(new JoinQueueField("Topic", String.valueOf(topicBean.getTopicName())));
                        }
                        iq = new JoinQueueIQ(queue, connectionUser, websiteId, true, fields);
                    }




                    // Only the send is caught. If it fails, including with a null connection, each
                    // listener gets onJoinRommFail and topic keeps its old value. topic is set
                    // only after a reply arrives.
                    try {
                        getXMPPTcpConnection().sendIqRequestAndWaitForResponse(iq);
                        topic = topicBean;
                    } catch (Exception e) {
                        for (OnFgImListener onFgImListener : FGIM.this.onFgImListeners) {
                            onFgImListener.onJoinRommFail(e);
                        }
                    }


                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyResourceSubscriber<>());
    }

    /**
     * Created lazily and set back to null by unSubscribe. A disposed CompositeDisposable disposes
     * anything added later right away, so the next addSubscribe needs a fresh one.
     */
    private CompositeDisposable mCompositeDisposable;

    private void addSubscribe(Disposable disposable) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        mCompositeDisposable.add(disposable);
    }

    private void unSubscribe() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
        mCompositeDisposable = null;
    }

    public void init(Context context,String imMark) {
        this.context = context;
        this.imMark = imMark;
        FGDBHelper.init(context.getApplicationContext());
        OssService.getInstance().init(context);
        // On the first call, the service is started so that it outlives the binding, and then it
        // is bound. xmppService stays null until the bind callback runs, so calls made right after
        // init see no connection.
        if (xmppService == null) {
            Intent intent = new Intent(context, XmppService.class);
            context.startService(intent);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    xmppService = ((XmppService.XmppBinder) service).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    xmppService = null;
                    System.out.println("FGIM.onServiceDisconnected");
                }
            };
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (!isConnection()) {
            xmppService.connect();
        } else {
            // It looks connected, so a ping on an io thread checks the link. A null reply or any
            // exception counts as a stale link and triggers a reconnect.
            Flowable.just(new Object())
                    .observeOn(Schedulers.io())
                    .doOnNext(o -> {
                        try {
                            IQ iq = getXMPPTcpConnection().sendIqRequestAndWaitForResponse(new Ping());
                            if (iq == null) {
                                xmppService.connect();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            xmppService.connect();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MyResourceSubscriber<>());
        }
    }

    /**
     * Returns false before binding finishes and after destroy, whatever the state of the server.
     */
    public boolean isConnection() {
        if (xmppService != null) {
            return xmppService.isConnection();
        }
        return false;
    }

    /**
     * Teardown runs in this order: dispose subscriptions, destroy the service, unbind, stop the
     * service, then reset the session state. Listeners, imMark and context are kept; the service
     * and its connection are dropped so that the next init starts and binds it again.
     */
    public void destroy() {
        unSubscribe();
        if (xmppService != null) {
            xmppService.destroy();
        }
        if (serviceConnection != null) {
            try {
                // unbindService throws when the connection is not registered. That exception is
                // swallowed.
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        xmppService = null;
        serviceConnection = null;

        if (context != null) {
            context.stopService(new Intent(context, XmppService.class));
        }

        presenceType = PresenceType.unavailable;

        // currentRoomId is not cleared here, so it keeps its value across destroy.
        config = null;
        ipInfo = null;
        topic = null;
        room = null;
    }

    /**
     * After the teardown, it also clears the cached user and deletes every stored message, so the
     * next login starts with no local history.
     */
    public void logout() {
        destroy();
        UserCache.clear();
        MessageTableDbHelper.getInstance().deleteAll();
    }

    public String getPresenceType() {
        return presenceType;
    }

    public void setPresenceType(String presenceType) {
        this.presenceType = presenceType;
    }

    /**
     * Returns null before binding or after destroy. toChat and the ping in init use the result
     * directly, inside their try blocks.
     */
    public XMPPTCPConnection getXMPPTcpConnection() {
        if (xmppService == null) {
            return null;
        }
        return xmppService.getmXMPPConnection();
    }

    public String getImMark() {
        return imMark;
    }

    /**
     * The list is copied on every change, so it may be changed from any thread, even from inside
     * a listener callback, while callbacks run.
     */
    public void registOnFgImListener(OnFgImListener onFgImListener) {
        onFgImListeners.add(onFgImListener);
    }

    public void unRegistOnFgImListener(OnFgImListener onFgImListener) {
        onFgImListeners.remove(onFgImListener);
    }

    /**
     * Returns the live list and not a copy, so any change made through it also changes who gets
     * events.
     */
    public List<OnFgImListener> getOnFgImListeners() {
        return onFgImListeners;
    }


    private JSONObject config;

    public JSONObject getConfig() {
        return config;
    }


    public void setConfig(JSONObject config) {
        this.config = config;
    }


    /**
     * A non-numeric or missing id string gives 0, because parseInt throws NumberFormatException on
     * null too; "12" gives 12. If config is unset, the call throws instead.
     */
    public int getWebsiteId() {
        try {
            return Integer.parseInt(config.getJSONObject("website").getString("id"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Works like getWebsiteId but returns a boxed Integer, with 0 for an id that does not parse.
     */
    public Integer getCompanyId() {
        try {
            return Integer.parseInt(config.getJSONObject("company").getString("id"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private JSONObject ipInfo;

    public JSONObject getIpInfo() {
        return ipInfo;
    }

    public void setIpInfo(JSONObject ipInfo) {
        this.ipInfo = ipInfo;
    }


    private TopicBean topic;

    public TopicBean getTopic() {
        return topic;
    }

    /**
     * Sends a group-chat message tagged with the website id to the room in UserCache. It throws if
     * no room is cached.
     */
    public MessageTable sendTextMessage(String msg) {
        return MessageSender.sendTextMessage(UserCache.getRoom().getRoomId(), msg, MessageSender.CHAT_TYPE_GROUP_CHAT, getInstance().getWebsiteId());
    }


    /**
     * A row with no attached Message is skipped without any error.
     */
    public void sendAleadyReadMessage(MessageTable messageTable) {
        Message message = messageTable.getMessage();
        if (message == null) {
            return;
        }
        MessageSender.sendReadMessage(message);
    }


    /**
     * The size check and message creation run on an io thread, and onStart and the upload start on
     * the main thread. If the file is too large or the service is offline, the error is printed
     * and the listener's onFailure gets null, as no message row was made; onStart is not called.
     */
    public void sendFileMessage(File file, int msgType, OnSendFileListener onSendFileListener) {
        addSubscribe(Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .map(o -> {
                    long length = FileUtils.getLength(file);
                    // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. A file of exactly that size
                    // is also rejected, because the test is >=.
                    if (length >= 1024 * 1024 * 5) {
                        throw new RxException("文件不能大于5M");
                    }
                    return length;
                })
                .map(length -> {
                    if (getInstance().isConnection()) {
                        MessageTable messageTable = MessageSender.createUploadMessage(UserCache.getRoom().getRoomId(), file.getPath(), String.valueOf(msgType), MessageSender.CHAT_TYPE_GROUP_CHAT, getInstance().getWebsiteId());
                        String size = FileUtils.getSize(file);
                        String name = file.getName();
                        String suffix = FileUtils.getFileExtension(file);
                        // A file with no extension gets the fixed type "weizhiwenjian".
                        if (TextUtils.isEmpty(suffix)) {
                            messageTable.setFileType("weizhiwenjian");
                        } else {
                            messageTable.setFileType(suffix);
                        }
                        messageTable.setFileName(name);
                        messageTable.setFileSize(size);
                        return messageTable;
                    } else {
                        throw new RxException(StringUtils.getString(R.string.customer_service_is_currently_offline));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(messageTable -> {
                    onSendFileListener.onStart(messageTable);
                    //上传图片
                    String object = OssService.getOssName(file);

                    // Progress is passed straight to the caller's listener. On success, the
                    // content is set to the object's URL and only then is the upload-success
                    // message sent. On failure, the row is marked with sendStatus 2.
                    OssService.getInstance().asyncPutImage(object, file.getAbsolutePath(), new OssService.OnOssUploadListener() {

                        @Override
                        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                            onSendFileListener.onProgress(messageTable, currentSize, totalSize);
                        }

                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                            if (messageTable != null) {
                                messageTable.setContent(OssService.getOssUrl(object));
                                MessageSender.sendUploadSuccessMessage(messageTable, getInstance().getWebsiteId());
                                onSendFileListener.onSuccess(messageTable);
                            }
                        }

                        @Override
                        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                            if (messageTable != null) {
                                messageTable.setSendStatus(2);
                                onSendFileListener.onFailure(messageTable);
                            }

                        }
                    });
                })
                .subscribe(messageTable -> {
                }, throwable -> {
                    throwable.printStackTrace();
                    onSendFileListener.onFailure(null);
                }));
    }

    /**
     * The room check runs at once on the calling thread. No scheduler is set on this chain, so its
     * work runs on whatever thread MainChatViewModel's request uses. An agent address with no
     * local part ends in onError, because getLocalpartOrThrow throws.
     */
    public void getAgentInfo(OnAgentInfoListener onAgentInfoListener) {
        RoomInfo room = UserCache.getRoom();
        if (room == null) {
            onAgentInfoListener.onError(new RxException("没有加入房间"));
            return;
        }
        addSubscribe(Flowable.just(room)
                .map(roomInfo -> {
                    BareJid agent = JidCreate.bareFrom(roomInfo.getAgent());
                    Localpart agentLocalPart = agent.getLocalpartOrThrow();
                    return agentLocalPart.asUnescapedString();
                })
                .concatMap(agent -> {
                    MainChatViewModel mainChatViewModel = new MainChatViewModel();
                    return mainChatViewModel.getAgentInfo(agent);
                })
                .subscribe(response -> onAgentInfoListener.onAgentInfo(response), throwable -> {
                    onAgentInfoListener.onError(throwable);
                    throwable.printStackTrace();
                }));
    }


    private RoomInfo room;

    public RoomInfo getRoom() {
        return room;
    }

    public void setRoom(RoomInfo room) {
        this.room = room;
    }


    /**
     * There is no caller callback here: errors, including a missing cached room, go to every
     * registered listener's onError.
     */
    public void allRead() {
        addSubscribe(Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .concatMap(o -> {
                    MainChatViewModel mainChatViewModel = new MainChatViewModel();
                    return mainChatViewModel.allRead(UserCache.getRoom().getRoomId());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                }, throwable -> {
                    throwable.printStackTrace();
                    for (OnFgImListener onFgImListener : onFgImListeners) {
                        onFgImListener.onError(throwable);
                    }
                }));
    }

    /**
     * The helper's order is reversed before the list is returned, and a null result becomes an
     * empty list rather than null.
     */
    public List<MessageTable> getMsgListFromLocal(String jid, long time, int pageSize) {
        List<MessageTable> msgList = MessageTableDbHelper.getInstance().getMsgList(jid, time, pageSize);
        if (msgList == null) {
            return new ArrayList<>();
        }
        Collections.reverse(msgList);
        return msgList;
    }

    /**
     * The response strings are read from last to first, so the result is in the reverse of the
     * server's order. Entries that parse to null are dropped, and a request that completes with no
     * item gives the listener an empty list.
     */
    public void getMsgListFromServer(String jid, String startTime, OnGetOfflineHistoryListener onGetOfflineHistoryListener) {
        addSubscribe(Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .concatMap(o -> {
                    MainChatViewModel mainChatViewModel = new MainChatViewModel();
                    return mainChatViewModel.visitorOfflineChatMessage(jid, startTime, 1);
                })
                .map(response -> {
                    List<String> strings = response;
                    ArrayList<MessageTable> tables = new ArrayList<>();
                    for (int i = strings.size() - 1; i >= 0; i--) {
                        String string = strings.get(i);
                        MessageTable messageTable = MessageTableConverter.parseGroupChatMessageTable(string);
                        if (messageTable != null) {
                            tables.add(messageTable);
                        }
                    }
                    return tables;
                })
                .defaultIfEmpty(new ArrayList<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onGetOfflineHistoryListener.onSuccess(response), throwable -> {
                    throwable.printStackTrace();
                    onGetOfflineHistoryListener.onFailure(throwable);
                }));
    }

    public void updateGuestCollectionForm(JSONObject collectionFormJson, OnRequestListener onRequestListener) {
        addSubscribe(Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .concatMap(o -> {
                    MainChatViewModel mainChatViewModel = new MainChatViewModel();
                    BareJid roomJid = JidCreate.bareFrom(getInstance().getRoom().getImId());
                    Localpart roomLocalpart = roomJid.getLocalpartOrThrow();
                    String roomName = roomLocalpart.asUnescapedString();


                    BareJid imIdJid = JidCreate.bareFrom(MessageTableConverter.getConnectionUser());
                    Localpart imIdLocalpart = imIdJid.getLocalpartOrThrow();
                    String imId = imIdLocalpart.asUnescapedString();

                    return mainChatViewModel.updateGuestCollectionForm(collectionFormJson, roomName, imId);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onRequestListener.onSuccess(), throwable -> {
                    throwable.printStackTrace();
                    onRequestListener.onError(throwable);
                }));
    }

    /**
     * It is only set and read here; neither destroy nor logout resets it.
     */
    private String currentRoomId;

    public void setCurrentRoomId(String currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    public String getCurrentRoomId() {
        return this.currentRoomId;
    }

}
