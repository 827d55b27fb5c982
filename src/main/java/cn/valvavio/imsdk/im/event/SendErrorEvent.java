package cn.valvavio.imsdk.im.event;

/**
 * A message the server sent back as an error: its id, where it came from and the error text.
 */
public class SendErrorEvent {
    private final String id;
    private final String from;
    private final String text;

    public SendErrorEvent(String id, String from, String text) {
        this.id = id;
        this.from = from;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return text;
    }
}
