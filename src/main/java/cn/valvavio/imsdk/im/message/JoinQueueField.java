/*
 * Immutable pair of a form field's var and its value, both set once in the constructor.
 */
package cn.valvavio.imsdk.im.message;

/**
 * One var/value pair of the join-queue form.
 */
public class JoinQueueField {
    private final String var;
    private final String value;

    public JoinQueueField(String var, String value) {
        this.var = var;
        this.value = value;
    }

    public String getVar() {
        return var;
    }

    public String getValue() {
        return value;
    }
}
