package cn.valvavio.apilibrary.base.exception;

/**
 * Stand-in for the maker's api library: a failed request or a refused action, with its message.
 */
public class RxException extends RuntimeException {
    public RxException(String message) {
        super(message);
    }
}
