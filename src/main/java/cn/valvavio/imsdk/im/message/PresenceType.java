package cn.valvavio.imsdk.im.message;

/**
 * The visitor's presence, as the name of Smack's Presence.Type.
 */
public class PresenceType {
    public static final String unavailable = "unavailable";
}
