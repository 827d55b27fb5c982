package cn.valvavio.imsdk.im.message;

/**
 * The room theme carried as JSON in a room-theme IQ.
 */
public class RoomThemeBean {
}
