package cn.valvavio.imsdk.im.message;

/**
 * A topic of the site's config that the visitor can queue for.
 */
public class TopicBean {
    private String topicName;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
