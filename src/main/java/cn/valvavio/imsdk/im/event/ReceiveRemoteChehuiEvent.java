/*
 * An event holding one message id, fixed at construction and never changed.
 */
package cn.valvavio.imsdk.im.event;

public class ReceiveRemoteChehuiEvent {

    public String getId() {
        return id;
    }

    //消息Id
    private final String id;

    public ReceiveRemoteChehuiEvent(String id) {
        this.id = id;
    }
}
