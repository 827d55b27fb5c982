package cn.valvavio.imsdk.im.utils;

import java.util.UUID;

public class ToolUtils {

    /**
     * A random id of 32 hex characters, used for stanza ids.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * When the setting imsdk.gateway (an origin such as http://127.0.0.1:8080) is set, the URL's
     * origin is replaced with it and its path kept; otherwise the URL is returned as it is.
     */
    public static String toGateway(String url) {
        String gateway = System.getProperty("imsdk.gateway");
        if (gateway == null || gateway.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return gateway + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
