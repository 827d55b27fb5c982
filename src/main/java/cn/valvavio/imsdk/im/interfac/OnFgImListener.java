/*
 * Callbacks for topic lists, room join success or failure, received and read messages, errors,
 * LineUp queue updates, and leaving a room, given the agent string.
 */
package cn.valvavio.imsdk.im.interfac;

import cn.valvavio.imsdk.im.message.LineUp;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.RoomInfo;
import cn.valvavio.imsdk.im.message.TopicBean;

import java.util.List;

public interface OnFgImListener {


    void onTopicResult(List<TopicBean> topics);

    void onJoinRommSuccess(RoomInfo roomInfo);

    void onJoinRommFail(Throwable t);

    void onReceiveMessage(MessageTable message);


    void onMessageHaveRead(MessageTable message);

    void onError(Throwable e);

    void onLineUp(LineUp msg);

    void onOutRomm(String agent);
}
