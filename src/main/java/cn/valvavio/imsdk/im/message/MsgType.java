package cn.valvavio.imsdk.im.message;

/**
 * Message kinds and the number each travels under in the message body.
 */
public enum MsgType {
    text(1), image(2), file(3), template(4), hint(5);

    private final int value;

    MsgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
