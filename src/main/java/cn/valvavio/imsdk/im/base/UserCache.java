/*
 * Persists the current service room and its IM JID in the sip_sdk preferences file through
 * SPUtils, storing the room as fastjson text. clear removes both keys together. getRoom catches
 * parse failures and returns null when the stored text cannot be read.
 */
package cn.valvavio.imsdk.im.base;

import cn.valvavio.imsdk.im.message.RoomInfo;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;

public class UserCache {
    public static final String SIPSDK = "sip_sdk";

    public static String getImJid() {
        SPUtils sp = SPUtils.getInstance(SIPSDK);
        return sp.getString("FG_SERVICE_ROOM_IMJID");
    }

    public static void putImJid(String imjid) {
        SPUtils sp = SPUtils.getInstance(SIPSDK);
        sp.put("FG_SERVICE_ROOM_IMJID", imjid);
    }

    /**
     * Removes the room and the JID together, so neither survives without the other.
     */
    public static void clear() {
        SPUtils sp = SPUtils.getInstance(SIPSDK);
        sp.remove("FG_SERVICE_ROOM");
        sp.remove("FG_SERVICE_ROOM_IMJID");
    }


    public static RoomInfo getRoom() {
        SPUtils sp = SPUtils.getInstance(SIPSDK);
        String roomStr = sp.getString("FG_SERVICE_ROOM");
        RoomInfo room = null;
        try {
            room = JSON.parseObject(roomStr, RoomInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return room;
    }

    public static void setRoom(RoomInfo room) {
        SPUtils sp = SPUtils.getInstance(SIPSDK);
        sp.put("FG_SERVICE_ROOM", JSON.toJSONString(room));
    }
}
