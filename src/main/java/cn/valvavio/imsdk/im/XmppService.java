/*
 * Runs, as soon as the service is created, a chain that logs the visitor in, opens the XMPP
 * connection and loads the session config, then hands the topics to every registered listener.
 * Network steps run on an io thread, and the chain switches to the main thread before it touches
 * listeners. Errors that remain after the retry step reach each listener's onError. The one
 * connection is built lazily and kept in a field that only connectAndLogin and destroy change,
 * both under the instance lock. Bound clients reach this instance through XmppBinder, and destroy
 * undoes what register attached so the next connect starts fresh.
 */
package cn.valvavio.imsdk.im;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.valvavio.apilibrary.base.LoginInfoCache;
import cn.valvavio.apilibrary.base.bean.LoginInfo;
import cn.valvavio.imsdk.im.base.BaseService;
import cn.valvavio.imsdk.im.base.IQRoomThemeProvider;
import cn.valvavio.imsdk.im.base.RetryWithDelayNotLogin;
import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.interfac.OnFgImListener;
import cn.valvavio.imsdk.im.message.TopicBean;
import cn.valvavio.imsdk.im.model.TopicViewModel;
import cn.valvavio.imsdk.im.model.XmppServiceViewModel;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * Keeps the visitor's XMPP connection: logs in through the gateway, connects, registers the
 * listeners and loads the session config.
 */
public class XmppService extends BaseService<XmppServiceViewModel> {
    /**
     * XMPP domain of every connection built here. When imsdk.xmpp is unset, Smack finds the server
     * from this domain alone.
     */
    public static final String DOMAIN = "imvendor.example";

    /**
     * One binder per service. getService returns this instance, so a client bound in the same
     * process calls the service directly.
     */
    private final XmppBinder binder = new XmppBinder();
    /**
     * Null until the first build and again after destroy. It is changed only under the instance
     * lock, while isConnection and the getter read it without that lock.
     */
    private XMPPTCPConnection mXMPPConnection;

    public class XmppBinder extends Binder {
        public XmppService getService() {
            return XmppService.this;
        }
    }

    @Override
    protected XmppServiceViewModel bindModel() {
        return new XmppServiceViewModel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts connecting as soon as the service exists, without waiting for a client to ask.
        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void connect() {
        // Flowable.just seeds one item, so each subscription runs the steps once. retryWhen sits
        // after loginInfo and connectAndLogin, so each retry it allows re-runs both. Failures in
        // the later ip and config steps are not retried. A second call to connect starts a second
        // chain, and because connectAndLogin is synchronized the two chains cannot build two
        // connections.
        addSubscribe(Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .concatMap(o -> loginInfo())
                .map(this::connectAndLogin)
                .retryWhen(new RetryWithDelayNotLogin(3, 3000))
                .concatMap(imId -> {
                    TopicViewModel topicViewModel = new TopicViewModel();
                    return topicViewModel.ipInfo().concatMap(ipInfo -> {
                        FGIM.getInstance().setIpInfo(ipInfo);
                        // imId is the account name that connectAndLogin returns. The config
                        // request is made only after the ip lookup emits, because it needs the ip.
                        return topicViewModel.getConfig(imId, ipInfo.getString("ip"), FGIM.getInstance().getImMark());
                    });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(config -> {
                    FGIM.getInstance().setConfig(config);
                    // setConfig has already run by this point. A config without a topics array, or
                    // a listener that throws, fails this step, and the failure goes to the
                    // doOnError step below rather than to a retry.
                    List<TopicBean> topics = config.getJSONArray("topics").toJavaList(TopicBean.class);
                    for (OnFgImListener onFgImListener : FGIM.getInstance().getOnFgImListeners()) {
                        onFgImListener.onTopicResult(topics);
                    }
                })
                .doOnError(throwable -> {
                    for (OnFgImListener onFgImListener : FGIM.getInstance().getOnFgImListeners()) {
                        onFgImListener.onError(throwable);
                    }
                }));
    }

    /**
     * The cached gateway login, else a new SDKLogin for the host's imMark, which is then cached.
     */
    private Flowable<LoginInfo> loginInfo() {
        LoginInfo cached = LoginInfoCache.getLoginInfoToken();
        // A cached login skips the gateway call, so retries and later connects reuse the same
        // credentials.
        if (cached != null) {
            return Flowable.just(cached);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("imMark", FGIM.getInstance().getImMark());
        // Only a successful response is cached. A failed call leaves the cache empty, so the next
        // retry calls the gateway again.
        return mViewModel.unWrapReponseFlowable(mViewModel.getApiService().sdkLogin(mViewModel.handlerRequestData(map)))
                .doOnNext(LoginInfoCache::putLoginInfoToken);
    }

    /**
     * Connects and logs in, building the connection and registering the listeners the first
     * time. Returns the account name.
     */
    private synchronized String connectAndLogin(LoginInfo loginInfo) throws Exception {
        // Built only once. Retries reuse this object, so it keeps the credentials of the LoginInfo
        // it was built with until destroy clears it.
        if (mXMPPConnection == null) {
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(DOMAIN)
                    .setUsernameAndPassword(loginInfo.getImName(), loginInfo.getImPassword())
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
            String xmpp = System.getProperty("imsdk.xmpp");
            if (xmpp != null && !xmpp.isEmpty()) {
                int colon = xmpp.lastIndexOf(':');
                builder.setHost(xmpp.substring(0, colon)).setPort(Integer.parseInt(xmpp.substring(colon + 1)));
            }
            mXMPPConnection = new XMPPTCPConnection(builder.build());
            // Providers and listeners are attached before connect, so they are in place for the
            // first stanzas after login.
            register(mXMPPConnection);
        }
        // Each step runs only when still needed, so a retry after a failed login does not
        // reconnect a connection that is already open.
        if (!mXMPPConnection.isConnected()) {
            mXMPPConnection.connect();
        }
        if (!mXMPPConnection.isAuthenticated()) {
            mXMPPConnection.login();
        }
        // Stores the bare JID, the account without its resource, in UserCache.
        UserCache.putImJid(mXMPPConnection.getUser().asEntityBareJidString());
        // This name is the imId that the config request receives.
        return loginInfo.getImName();
    }

    private void register(XMPPTCPConnection connection) {
        // ProviderManager is static, so these parsers apply to every connection and stay
        // registered after destroy. Calling register again replaces the entry for the same element
        // and namespace.
        ProviderManager.addExtensionProvider(XMPPGroupTime.ELEMENT, XMPPGroupTime.NAMESPACE, new XMPPGroupTimeExtensionProvider());
        ProviderManager.addIQProvider(IQRoomMember.ELEMENT, IQRoomMember.NAMESPACE, new IQRoomMemberProvider());
        ProviderManager.addIQProvider("message", "jabber:client", new IQRoomThemeProvider());

        // Filtered by stanza type: the group and receipt listeners see only messages, and the
        // presence listener sees only presences.
        connection.addAsyncStanzaListener(XMPPGroupListener.getInstance(), StanzaTypeFilter.MESSAGE);
        connection.addAsyncStanzaListener(XmppReceiptListener.getInstance(), StanzaTypeFilter.MESSAGE);
        connection.addAsyncStanzaListener(XMPPPresenceListener.getInstance(), StanzaTypeFilter.PRESENCE);
        // XmppReceiptListener is also a stanza listener above, so it gets both the raw message and
        // the parsed receipt.
        DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(XmppReceiptListener.getInstance());
        ChatManager chatManager = ChatManager.getInstanceFor(connection);
        chatManager.addIncomingListener(XmppChatListener.getInstance());
        chatManager.addOutgoingListener(XmppChatListener.getInstance());
        // destroy removes these same singletons, so any listener added here needs a matching
        // removal there.
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(XmppChatListener.getInstance());
    }

    public boolean isConnection() {
        // True only when a connection exists and is both connected and logged in; a connected but
        // unauthenticated connection counts as not connected.
        return mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();
    }

    public XMPPTCPConnection getmXMPPConnection() {
        return mXMPPConnection;
    }

    /**
     * Removes the listeners and disconnects; a later connect builds a new connection.
     */
    public synchronized void destroy() {
        // A second call, or a call before any connection exists, does nothing.
        if (mXMPPConnection == null) {
            return;
        }
        mXMPPConnection.removeAsyncStanzaListener(XMPPGroupListener.getInstance());
        mXMPPConnection.removeAsyncStanzaListener(XmppReceiptListener.getInstance());
        mXMPPConnection.removeAsyncStanzaListener(XMPPPresenceListener.getInstance());
        DeliveryReceiptManager.getInstanceFor(mXMPPConnection).removeReceiptReceivedListener(XmppReceiptListener.getInstance());
        ChatManager chatManager = ChatManager.getInstanceFor(mXMPPConnection);
        chatManager.removeIncomingListener(XmppChatListener.getInstance());
        chatManager.removeOutgoingListener(XmppChatListener.getInstance());
        MultiUserChatManager.getInstanceFor(mXMPPConnection).removeInvitationListener(XmppChatListener.getInstance());
        // The listeners come off before disconnect, so the removed listeners see nothing of the
        // shutdown.
        mXMPPConnection.disconnect();
        // Clearing the field makes the next connectAndLogin build a new connection with the
        // credentials loginInfo then supplies.
        mXMPPConnection = null;
    }
}
