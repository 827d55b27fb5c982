package cn.valvavio.apilibrary.base;

import cn.valvavio.apilibrary.base.bean.LoginInfo;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;

/**
 * Stand-in for the maker's api library: keeps the gateway login in the app's preferences.
 */
public class LoginInfoCache {
    private static final String KEY = "LOGIN_INFO";

    public static LoginInfo getLoginInfoToken() {
        String json = SPUtils.getInstance().getString(KEY);
        return json.isEmpty() ? null : JSON.parseObject(json, LoginInfo.class);
    }

    public static void putLoginInfoToken(LoginInfo loginInfo) {
        SPUtils.getInstance().put(KEY, JSON.toJSONString(loginInfo));
    }
}
