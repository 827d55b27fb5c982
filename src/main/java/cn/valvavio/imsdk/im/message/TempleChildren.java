package cn.valvavio.imsdk.im.message;

/**
 * One entry of a website's template list.
 */
public class TempleChildren {
}
