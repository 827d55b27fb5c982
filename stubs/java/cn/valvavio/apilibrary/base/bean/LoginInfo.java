package cn.valvavio.apilibrary.base.bean;

/**
 * Stand-in for the maker's api library: what SDKLogin returns, the API token and the visitor's
 * XMPP account.
 */
public class LoginInfo {
    private String token;
    private String imName;
    private String imPassword;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getImName() {
        return imName;
    }

    public void setImName(String imName) {
        this.imName = imName;
    }

    public String getImPassword() {
        return imPassword;
    }

    public void setImPassword(String imPassword) {
        this.imPassword = imPassword;
    }
}
