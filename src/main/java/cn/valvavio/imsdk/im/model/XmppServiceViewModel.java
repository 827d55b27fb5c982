/*
 * Declares an empty view model that takes all its behaviour from ImViewModel.
 */
package cn.valvavio.imsdk.im.model;

public class XmppServiceViewModel extends ImViewModel {

}
