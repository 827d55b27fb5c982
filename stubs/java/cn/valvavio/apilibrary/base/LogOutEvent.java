package cn.valvavio.apilibrary.base;

/**
 * Stand-in for the maker's api library: posted when the account has to log in again.
 */
public class LogOutEvent {
}
