/*
 * Gives the chat screen its XMPP and HTTP calls. Stanza work (presence, all-read and template IQs)
 * runs on an RxJava io thread against the shared connection held by FGIM. It is skipped when that
 * connection is down, and its results arrive on the Android main thread. HTTP calls build a
 * parameter map, pass it through handlerRequestData to the inherited API service, and unwrap the
 * reply with unWrapReponseFlowable. getGuestInfo gathers visitor details from the cached room, the
 * IP info and the SDK config, and supplies the presence payload.
 */
package cn.valvavio.imsdk.im.model;

import androidx.annotation.NonNull;

import cn.valvavio.imsdk.im.FGIM;
import cn.valvavio.imsdk.im.base.UserCache;
import cn.valvavio.imsdk.im.db.dao.MessageTableConverter;
import cn.valvavio.imsdk.im.event.OnlineStatusEvent;
import cn.valvavio.imsdk.im.iq.IQAllReadSend;
import cn.valvavio.imsdk.im.iq.IQHelpTemplate;
import cn.valvavio.imsdk.im.message.RoomInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MainChatViewModel extends ImViewModel {

    /**
     * Emits one Boolean: true only when the connection accepted the presence stanza, and false
     * when offline or when trySendStanza refuses it. A failure to build a JID surfaces as onError.
     */
    public Flowable<Boolean> sendPresenceFlowable(Presence.Type type) {
        return Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .map(o -> {
                    if (FGIM.getInstance().isConnection()) {
                        XMPPTCPConnection xmppTcp = FGIM.getInstance().getXMPPTcpConnection();
                        Presence presence = new Presence(type);
                        // The guest-info extension carries the site id and the company's workgroup
                        // JID as attributes, and the guest JSON from getGuestInfo as its text.
                        StandardExtensionElement.Builder builder = StandardExtensionElement.builder("guest-info", "valvavio:guest:info");
                        int websiteId = FGIM.getInstance().getWebsiteId();
                        builder.addAttribute("site", String.valueOf(websiteId));
                        EntityBareJid jid = JidCreate.entityBareFrom(FGIM.getInstance().getCompanyId() + "@workgroup.imvendor.example");
                        builder.addAttribute("workgroup", jid.asUnescapedString());
                        JSONObject jsonObject = getGuestInfo();
                        builder.setText(jsonObject.toJSONString());
                        presence.addExtension(builder.build());
                        boolean sent = xmppTcp.trySendStanza(presence);
                        // Only a sent presence updates the stored presence type and notifies
                        // OnlineStatusEvent listeners, so a failed send keeps the previous status.
                        if (sent) {
                            FGIM.getInstance().setPresenceType(type.name());
                            EventBus.getDefault().post(new OnlineStatusEvent());
                        }
                        return sent;
                    }
                    return false;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Uses the room's IM id, or the connection user when that id is null, empty or whitespace, and
     * reduces it to the local part of its bare JID. For example, name@host/res gives name. That
     * value fills userjid, im and imid. A malformed id is rethrown unchecked.
     */
    @NonNull
    public JSONObject getGuestInfo() {
        int websiteId = FGIM.getInstance().getWebsiteId();
        JSONObject jsonObject = new JSONObject();
        RoomInfo room = UserCache.getRoom();
        String userJid = null;
        if (room != null) {
            userJid = room.getImId();
        }

        try {
            userJid = JidCreate.bareFrom(StringUtils.isTrimEmpty(userJid) ? MessageTableConverter.getConnectionUser() : userJid).getLocalpartOrThrow().asUnescapedString();
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
        jsonObject.put("userjid", userJid);
        JSONObject ipInfo = FGIM.getInstance().getIpInfo();
        // cityRegion and province both take the region field of the IP info.
        jsonObject.put("cityRegion", ipInfo.getString("region"));
        jsonObject.put("im", userJid);
        jsonObject.put("imid", userJid);

        jsonObject.put("websiteId", websiteId);
        jsonObject.put("country", ipInfo.getString("country"));
        jsonObject.put("province", ipInfo.getString("region"));
        jsonObject.put("city", ipInfo.getString("city"));
        jsonObject.put("area", ipInfo.getString("area"));
        jsonObject.put("ip", ipInfo.getString("ip"));


        JSONObject config = FGIM.getInstance().getConfig();
        // Requires the config to hold company and website objects for these names.
        jsonObject.put("companyName", config.getJSONObject("company").getString("nickName"));
        jsonObject.put("websiteName", config.getJSONObject("website").getString("websiteName"));
        jsonObject.put("deviceType", 3);
        jsonObject.put("visitTimes", 1);
        return jsonObject;
    }

    /**
     * Looks up an agent's seat info by sending its id as the id parameter.
     */
    public Flowable<JSONObject> getAgentInfo(String agent) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", agent);
        return unWrapReponseFlowable(getApiService().getSeatInfo(handlerRequestData(map)));
    }

    /**
     * Emits the single placeholder object after the server has answered the all-read IQ for jid,
     * or at once when disconnected.
     */
    public Flowable<Object> allRead(String jid) {
        return Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .doOnNext(o -> {
                    if (FGIM.getInstance().isConnection()) {
                        XMPPTCPConnection mConnection = FGIM.getInstance().getXMPPTcpConnection();
                        Jid toJid = JidCreate.entityBareFrom(FGIM.getInstance().getCompanyId() + "@workgroup.imvendor.example");
                        IQAllReadSend simpleIQ = new IQAllReadSend(jid);
                        simpleIQ.setTo(toJid);
                        simpleIQ.setFrom(mConnection.getUser());
                        // Blocks the io thread until the reply arrives. Smack throws on an error
                        // reply or a timeout, which ends the stream with onError.
                        mConnection.sendIqRequestAndWaitForResponse(simpleIQ);
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Follows the same flow as allRead, but sends an IQHelpTemplate built from jid and body.
     */
    public Flowable<Object> sendTempletaIq(String jid, String body) {
        return Flowable.just(new Object())
                .observeOn(Schedulers.io())
                .doOnNext(o -> {
                    if (FGIM.getInstance().isConnection()) {
                        XMPPTCPConnection mConnection = FGIM.getInstance().getXMPPTcpConnection();
                        Jid toJid = JidCreate.entityBareFrom(FGIM.getInstance().getCompanyId() + "@workgroup.imvendor.example");
                        IQHelpTemplate simpleIQ = new IQHelpTemplate(jid, body);
                        simpleIQ.setTo(toJid);
                        simpleIQ.setFrom(mConnection.getUser());
                        mConnection.sendIqRequestAndWaitForResponse(simpleIQ);
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The endTime argument is sent under the beginTime key, and clientType is fixed at 1.
     */
    public Flowable<List<String>> visitorOfflineChatMessage(String from, String endTime, int type) {
        Map<String, Object> map = new HashMap<>();
        map.put("roomId", from);
        map.put("beginTime", endTime);
        map.put("clientType", 1);
        map.put("type", type);
        return unWrapReponseFlowable(getApiService().visitorOfflineChatMessage(handlerRequestData(map)));
    }

    public Flowable<String> updateGuestCollectionForm(JSONObject collectionFormJson, String im, String imId) {
        Map<String, Object> map = new HashMap<>();
        map.put("im", im);
        map.put("imId", imId);
        // The form is serialised to a JSON string and nested as a single string field.
        map.put("collectionForm", JSON.toJSONString(collectionFormJson));
        return unWrapReponseFlowable(getApiService().updateGuestCollectionForm(handlerRequestData(map)));
    }
}
