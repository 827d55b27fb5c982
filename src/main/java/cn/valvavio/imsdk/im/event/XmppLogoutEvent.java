package cn.valvavio.imsdk.im.event;

/**
 * 注销事件
 */
public class XmppLogoutEvent {
}
