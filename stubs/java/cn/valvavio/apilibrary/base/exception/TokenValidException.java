package cn.valvavio.apilibrary.base.exception;

/**
 * Stand-in for the maker's api library: the gateway refused the API token.
 */
public class TokenValidException extends RxException {
    public TokenValidException(String message) {
        super(message);
    }
}
