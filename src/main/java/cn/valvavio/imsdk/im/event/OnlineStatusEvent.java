/*
 * An empty event type: the event's class is the whole signal.
 */
package cn.valvavio.imsdk.im.event;

public class OnlineStatusEvent {
}
