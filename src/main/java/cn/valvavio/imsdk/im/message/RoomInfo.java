/*
 * A mutable bean for the room that was joined, holding the room id, agent, IM id and topic. Each
 * field is filled only through its setter and stays null until set.
 */
package cn.valvavio.imsdk.im.message;

public class RoomInfo {
    private String roomId;
    private String agent;
    private String imId;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public TopicBean getTopic() {
        return topic;
    }

    public void setTopic(TopicBean topic) {
        this.topic = topic;
    }

    /**
     * Declared after its accessors but used the same way; it holds the TopicBean chosen for the
     * room.
     */
    private TopicBean topic;

    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }
}
